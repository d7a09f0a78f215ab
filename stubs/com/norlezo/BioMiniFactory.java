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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BioMiniFactory implements IUsbEventHandler {
    /** The USB vendor id that this stand-in takes as the scanners' maker. */
    public static final int VENDOR_ID = 0x0B1E;

    /** One scanner object a USB device, as it is one device. */
    private static final Map<String, Scanner> SCANNERS = new ConcurrentHashMap<>();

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
        return index < scanners.size() ? scanner(scanners.get(index)) : null;
    }

    /** The device's side: a finger with this template and quality laid on the scanner. */
    public static void layFinger(UsbDevice device, byte[] template, int quality) {
        Scanner scanner = scanner(device);
        synchronized (scanner) {
            scanner.finger = new IBioMiniDevice.TemplateData(template, quality);
            scanner.notifyAll();
        }
    }

    private static Scanner scanner(UsbDevice device) {
        return SCANNERS.computeIfAbsent(device.getDeviceName(), name -> new Scanner());
    }

    private static class Scanner implements IBioMiniDevice {
        private final Map<ParameterType, Parameter> parameters = new EnumMap<>(ParameterType.class);
        private TemplateData finger;
        private boolean aborted;

        @Override
        public synchronized boolean setParameter(Parameter parameter) {
            parameters.put(parameter.type, parameter);
            return true;
        }

        @Override
        public synchronized Parameter getParameter(ParameterType type) {
            return parameters.get(type);
        }

        @Override
        public boolean captureSingle(CaptureOption option, CaptureResponder responder, boolean async) {
            Parameter timeout = getParameter(ParameterType.TIMEOUT);
            long deadline = System.currentTimeMillis() + (timeout == null ? 0 : timeout.value);
            TemplateData captured;
            synchronized (this) {
                aborted = false;
                try {
                    while (finger == null && !aborted && System.currentTimeMillis() < deadline) {
                        wait(Math.max(1, deadline - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    return false;
                }
                captured = finger;
                finger = null;
            }
            if (captured == null) {
                return false;
            }
            // This stand-in makes no image of the finger.
            responder.onCaptureEx(this, null, captured, new FingerState());
            return true;
        }

        @Override
        public synchronized boolean abortCapturing() {
            aborted = true;
            notifyAll();
            return true;
        }
    }
}
