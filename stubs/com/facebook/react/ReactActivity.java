// Stand-in for React Native's ReactActivity (React Native can't run on the JVM here): on the real
// FragmentActivity, it sets no content view (no JS UI) and lets its delegate do the host's part.
package com.facebook.react;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

public abstract class ReactActivity extends FragmentActivity {
  private ReactActivityDelegate delegate;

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
    delegate.getReactNativeHost().getReactApplicationContext();
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.getReactNativeHost().getReactApplicationContext().onHostResume(this);
  }

  @Override
  protected void onDestroy() {
    delegate.getReactNativeHost().getReactApplicationContext().onHostDestroy(this);
    super.onDestroy();
  }
}
