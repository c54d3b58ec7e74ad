// Stand-in for React Native's host: builds the native modules from the application's packages once.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext context;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /**
   * Builds the context and modules synchronously on first call; React Native's host creates its
   * context in the background through ReactInstanceManager.
   */
  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (context == null) {
      context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        context.addNativeModules(reactPackage.createNativeModules(context));
      }
    }
    return context;
  }
}
