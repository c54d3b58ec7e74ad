// Stand-in for React Native's JavaOnlyMap: a map over a JSONObject that prints as JSON.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaOnlyMap implements WritableMap {
  private final JSONObject json;

  public JavaOnlyMap(JSONObject json) {
    this.json = json;
  }

  @Override
  public boolean hasKey(String name) {
    return json.has(name);
  }

  @Override
  public boolean isNull(String name) {
    return json.isNull(name);
  }

  @Override
  public String getString(String name) {
    // Non-string values come back as text here, whereas React Native's JavaOnlyMap casts and
    // throws.
    return json.isNull(name) ? null : json.optString(name);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    put(key, ((JavaOnlyMap) value).json);
  }

  private void put(String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
