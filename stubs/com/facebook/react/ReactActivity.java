// Stand-in for React Native's ReactActivity (React Native can't run on the JVM here): on the real
// FragmentActivity, it sets no content view (no JS UI); when created it has the host build the
// native modules, and it is the current activity from its resume to its destruction.
package com.facebook.react;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends FragmentActivity {
  private ReactActivityDelegate delegate;
  private ReactApplicationContext reactContext;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    reactContext = delegate.getReactNativeHost().getReactApplicationContext();
  }

  @Override
  protected void onResume() {
    super.onResume();
    reactContext.onHostResume(this);
  }

  @Override
  protected void onDestroy() {
    reactContext.onHostDestroy(this);
    super.onDestroy();
  }
}
