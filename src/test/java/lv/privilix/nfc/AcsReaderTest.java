package lv.privilix.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.acs.smartcard.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import lv.lmt.edlus.JsSide;
import lv.lmt.edlus.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class AcsReaderTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private JsSide js;

  /**
   * The device is added before JsSide, so the module finds it during init rather than through an
   * attach broadcast.
   */
  private UsbDevice startWithReader(int productId) throws InterruptedException {
    UsbDevice reader = UsbDevices.plugIn("/dev/bus/usb/001/002", 0x72F, productId);
    js = new JsSide(false);
    js.<NFCModule>module("NFCModule").init(js);
    assertEquals("NFC_STATUS_CHANGED -1", js.next(1000));
    assertEquals("resolve true", js.next(1000));
    return reader;
  }

  /** The system's part: the user's answer to the app's USB permission request. */
  private void answerPermission(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
    // FLAG_NO_CREATE returns the pending intent the app already made for this action and package,
    // or null when none exists, in which case send would fail.
    PendingIntent request = PendingIntent.getBroadcast(app, 0,
            new Intent("com.android.example.USB_PERMISSION").setPackage(app.getPackageName()),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
    // The fill-in intent supplies the device and the granted flag, as the system adds them to the
    // app's permission broadcast.
    request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void grantedReaderReadsTheCardUidWithoutStatusBytes() throws Exception {
    UsbDevice reader = startWithReader(0x2219);
    // No serial device here: the Sibo reader failed and went to the crash reporter.
    assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());

    answerPermission(reader, true);
    assertEquals("NFC_STATUS_CHANGED 1", js.next(1000));

    // The stub answers the UID command with the UID followed by status bytes 90 00; the event
    // shows only 04112233.
    Reader.layCard(reader, JsSide.bytes("04112233"));
    assertEquals("Discovered_NFC {id=04112233}", js.next(2000));
  }

  @Test
  public void deniedPermissionGivesZeroAndUnpluggingChoosesAgain() throws Exception {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    // The reader wins over the phone's own NFC.
    UsbDevice reader = startWithReader(0x2219);

    answerPermission(reader, false);
    assertEquals("NFC_STATUS_CHANGED 0", js.next(1000));

    UsbDevices.unplug(reader);
    // Unplugging makes the module choose again. With the phone's NFC on, it picks the built-in NFC
    // and reports 1.
    assertEquals("NFC_STATUS_CHANGED 1", js.next(1000));
    js.readTag("0A0B0C0D", NfcAdapter.ACTION_TAG_DISCOVERED);
    assertEquals("Discovered_NFC {id=0A0B0C0D}", js.next(2000));
  }

  @Test
  public void product2200SkipsTheFirstCardAfterDetection() throws Exception {
    UsbDevice reader = startWithReader(0x2200);
    answerPermission(reader, true);
    // Discards the status 1 line that follows the grant.
    js.next(1000);

    // With product 0x2200 the first card is dropped and only the second is reported; 0x2219 in the
    // other tests reports the first card.
    Reader.layCard(reader, JsSide.bytes("01010101"));
    assertNull(js.next(800));
    Reader.layCard(reader, JsSide.bytes("02020202"));
    assertEquals("Discovered_NFC {id=02020202}", js.next(2000));
  }
}
