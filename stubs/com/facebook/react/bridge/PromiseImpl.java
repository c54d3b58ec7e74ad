// Stand-in for React Native's PromiseImpl: prints and keeps what JS receives.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
  public volatile String result;

  @Override
  public void resolve(Object value) {
    settle("resolve " + value);
  }

  @Override
  public void reject(String code, String message) {
    settle("reject " + code + " " + message);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, throwable.getMessage());
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    // The throwable is dropped here; React Native's PromiseImpl also sends its stack to JS.
    reject(code, message);
  }

  private void settle(String text) {
    result = text;
    System.out.println(text);
  }
}
