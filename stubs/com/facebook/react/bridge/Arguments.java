// Stand-in for React Native's Arguments: makes the maps sent to JS.
package com.facebook.react.bridge;

import java.util.Map;
import org.json.JSONObject;

public final class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap(new JSONObject());
  }

  public static WritableMap makeNativeMap(Map<String, Object> map) {
    return new JavaOnlyMap(new JSONObject(map));
  }
}
