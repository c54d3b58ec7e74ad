// Stand-in for React Native's ReactApplicationContext: holds the native modules and the current
// activity, runs the UI queue on the main looper, and delivers events to "JS": each is printed as
// `JS event <name> <payload as JSON>` and kept in jsEvents.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
  public final List<String> jsEvents = Collections.synchronizedList(new ArrayList<>());
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
    String line = eventName + " " + (data == null ? "null" : data.toString());
    System.out.println("JS event " + line);
    jsEvents.add(line);
  };
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> modules) {
    nativeModules.addAll(modules);
  }

  public NativeModule getNativeModule(String name) {
    for (NativeModule module : nativeModules) {
      if (module.getName().equals(name)) return module;
    }
    return null;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) currentActivity = null;
  }

  public void runOnUiQueueThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  public <T> T getJSModule(Class<T> type) {
    return type.cast(emitter);
  }
}
