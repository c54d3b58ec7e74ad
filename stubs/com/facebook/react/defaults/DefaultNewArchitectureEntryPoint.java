// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture's flag.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = false;
}
