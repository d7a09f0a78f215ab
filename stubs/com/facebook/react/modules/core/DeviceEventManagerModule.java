// Stand-in for React Native's DeviceEventManagerModule (see com.facebook.react.ReactApplication):
// RCTDeviceEventEmitter is the JavaScript side's event channel.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
