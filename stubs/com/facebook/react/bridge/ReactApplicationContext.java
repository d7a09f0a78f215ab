// Stand-in for React Native's ReactApplicationContext (see com.facebook.react.ReactApplication):
// the app's context with its native modules, the current activity and the JavaScript side that
// receives the events.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private Activity currentActivity;
    private RCTDeviceEventEmitter jsEventEmitter = (eventName, data) -> { };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** The native modules by the name that JavaScript knows them under. */
    public Map<String, NativeModule> getNativeModules() {
        return Collections.unmodifiableMap(nativeModules);
    }

    public void addNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    /** Whoever plays the JavaScript side receives every event emitted from here on. */
    public void setJSEventEmitter(RCTDeviceEventEmitter emitter) {
        jsEventEmitter = emitter;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsEventEmitter);
    }
}
