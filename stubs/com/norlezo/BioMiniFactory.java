// Stand-in for the fingerprint scanner SDK, which drives a USB device: the factory reports the
// attach and detach of its vendor's scanners through onDeviceChange and gives them by index; a
// scanner captures the finger laid on it. layFinger is the device's side: a finger put on it.
package com.norlezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BioMiniFactory implements IUsbEventHandler {
    /** The USB vendor id that this stand-in takes as the scanners' maker. */
    public static final int VENDOR_ID = 0x0B1E;

    private static final Map<String, IBioMiniDevice.TemplateData> FINGERS = new HashMap<>();

    private final UsbManager usbManager;

    public BioMiniFactory(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && device.getVendorId() == VENDOR_ID) {
                    onDeviceChange(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())
                            ? DeviceChangeEvent.DEVICE_ATTACHED : DeviceChangeEvent.DEVICE_DETACHED, device);
                }
            }
        }, filter);
    }

    /** The attached scanner at this index, or null. */
    public IBioMiniDevice getDevice(int index) {
        List<UsbDevice> scanners = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID) {
                scanners.add(device);
            }
        }
        return index < scanners.size() ? new Scanner(scanners.get(index).getDeviceName()) : null;
    }

    /** The device's side: a finger with this template and quality laid on the scanner. */
    public static void layFinger(UsbDevice scanner, byte[] template, int quality) {
        synchronized (FINGERS) {
            FINGERS.put(scanner.getDeviceName(), new IBioMiniDevice.TemplateData(template, quality));
            FINGERS.notifyAll();
        }
    }

    private static class Scanner implements IBioMiniDevice {
        private final String deviceName;
        private final Map<ParameterType, Parameter> parameters = new EnumMap<>(ParameterType.class);
        private boolean aborted;

        Scanner(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public boolean setParameter(Parameter parameter) {
            parameters.put(parameter.type, parameter);
            return true;
        }

        @Override
        public Parameter getParameter(ParameterType type) {
            return parameters.get(type);
        }

        @Override
        public boolean captureSingle(CaptureOption option, CaptureResponder responder, boolean async) {
            Parameter timeout = parameters.get(ParameterType.TIMEOUT);
            long deadline = System.currentTimeMillis() + (timeout == null ? 0 : timeout.value);
            TemplateData finger;
            synchronized (FINGERS) {
                aborted = false;
                try {
                    while ((finger = FINGERS.remove(deviceName)) == null && !aborted
                            && System.currentTimeMillis() < deadline) {
                        FINGERS.wait(Math.max(1, deadline - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    return false;
                }
            }
            if (finger == null) {
                return false;
            }
            // This stand-in makes no image of the finger.
            responder.onCaptureEx(this, null, finger, new FingerState());
            return true;
        }

        @Override
        public boolean abortCapturing() {
            synchronized (FINGERS) {
                aborted = true;
                FINGERS.notifyAll();
            }
            return true;
        }
    }
}
