/*
 * Simulates USB hot-plug for Robolectric tests. Each helper changes the shadow UsbManager's device
 * list and then broadcasts the matching system intent. It then idles the main looper, so every
 * registered receiver has handled the intent before the call returns.
 */
package lv.lmt.edlus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/** USB devices plugged into the phone and out again, with the system's broadcasts. */
public class UsbDevices {

  public static UsbDevice plugIn(String name, int vendorId, int productId) {
    // Builds a device with the given path name and ids, no configurations, and a serial reader
    // that always reports "1".
    UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "device", "1.00",
            new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
              @Override
              public String getSerial(String packageName) {
                return "1";
              }
            });
    // The device is listed before the attach broadcast, so a receiver that queries UsbManager
    // already sees it.
    shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
    broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    return device;
  }

  public static void unplug(UsbDevice device) {
    // The device is removed first, so receivers of the detach broadcast no longer find it in the
    // device list.
    shadowOf(usbManager()).removeUsbDevice(device);
    broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  public static void broadcast(Intent intent) {
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static UsbManager usbManager() {
    return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }
}
