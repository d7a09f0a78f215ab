// Stand-in for the fingerprint scanner SDK (see BioMiniFactory).
package com.norlezo;

public interface IUsbEventHandler {
    enum DeviceChangeEvent {
        DEVICE_ATTACHED,
        DEVICE_DETACHED
    }

    void onDeviceChange(DeviceChangeEvent event, Object dev);
}
