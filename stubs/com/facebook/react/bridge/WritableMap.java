// Stand-in for React Native's WritableMap (see com.facebook.react.ReactApplication): an event's
// data, in the order it was put.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableMap extends LinkedHashMap<String, Object> {
    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }
}
