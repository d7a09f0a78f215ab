/*
 * Robolectric tests drive the Norlezo module through a JsSide bridge, whose events, resolves and
 * rejects are read back as text lines with next(timeout). Each test first calls start, which
 * optionally plugs in a fake USB scanner and checks the connection event that init emits. The
 * tests then exercise saveTemplate, abortCapturing and attach/detach, with fake fingers laid on
 * the scanner as template bytes plus a quality score.
 */
package lv.privilix.norlezo;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbDevice;

import com.norlezo.BioMiniFactory;
import com.norlezo.IBioMiniDevice;
import com.norlezo.IBioMiniDevice.ParameterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lv.lmt.edlus.JsSide;
import lv.lmt.edlus.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class NorlezoModuleTest {
  private UsbDevice scanner;
  private JsSide js;
  private NorlezoModule norlezo;

  private void start(boolean withScanner) throws InterruptedException {
    if (withScanner) {
      scanner = UsbDevices.plugIn("/dev/bus/usb/002/001", BioMiniFactory.VENDOR_ID, 1);
    }
    js = new JsSide(false);
    norlezo = js.module("Norlezo");
    norlezo.init();
    // init must report the starting state first, so the first line ends in true or false to match
    // withScanner.
    assertEquals("NORLEZO_CONNECTION_CHANGED " + withScanner, js.next(1000));
  }

  /** The next connection event; NFCModule's answers to the same USB broadcasts are passed over. */
  private String nextConnectionChange() throws InterruptedException {
    String line;
    do {
      line = js.next(2000);
    } while (line != null && !line.startsWith("NORLEZO_CONNECTION_CHANGED"));
    return line;
  }

  /** The attached scanner, as the SDK hands it to the app. */
  private IBioMiniDevice attachedScanner() {
    // Only getDevice(0) is used, so onDeviceChange can stay empty.
    return new BioMiniFactory(RuntimeEnvironment.getApplication()) {
      @Override
      public void onDeviceChange(DeviceChangeEvent event, Object dev) {
      }
    }.getDevice(0);
  }

  @Test
  public void saveTemplateResolvesTheCapturedTemplateAsUrlSafeBase64() throws Exception {
    start(true);
    IBioMiniDevice device = attachedScanner();
    // These values are the capture settings the module applied during init.
    assertEquals(7, device.getParameter(ParameterType.SENSITIVITY).value);
    assertEquals(10000, device.getParameter(ParameterType.TIMEOUT).value);
    assertEquals(4, device.getParameter(ParameterType.SECURITY_LEVEL).value);
    assertEquals(1, device.getParameter(ParameterType.FAST_MODE).value);
    assertEquals(IBioMiniDevice.TemplateType.ISO19794_2.value(), device.getParameter(ParameterType.TEMPLATE_TYPE).value);

    BioMiniFactory.layFinger(scanner, JsSide.bytes("FBEF0010"), 95);
    norlezo.saveTemplate(js);
    // Bytes FB EF 00 10 encode to "++8AEA==", and each '+' becomes '-' in the URL-safe alphabet,
    // with padding kept.
    assertEquals("resolve --8AEA==", js.next(2000));

    BioMiniFactory.layFinger(scanner, JsSide.bytes("0102FF"), 90);
    norlezo.saveTemplate(js);
    // Bytes 01 02 FF split into the 6-bit values 0, 16, 11 and 63, giving "AQL/", where the '/'
    // becomes '_'.
    assertEquals("resolve AQL_", js.next(2000));
  }

  @Test
  public void lowQualityAndAbortedCapturesAreRejected() throws Exception {
    start(true);

    // Quality 89 is rejected while 90 and 95 pass, so the cut-off lies at 90.
    BioMiniFactory.layFinger(scanner, JsSide.bytes("FBEF0010"), 89);
    norlezo.saveTemplate(js);
    assertEquals("reject Quality0", js.next(2000));

    norlezo.saveTemplate(js);
    // The pause lets the capture start, so the abort ends a running scan with Scan0.
    Thread.sleep(300);
    norlezo.abortCapturing();
    assertEquals("reject Scan0", js.next(2000));
  }

  @Test
  public void connectionFollowsAttachAndDetach_noScannerRejectsTech0() throws Exception {
    start(false);
    // An abort with no capture running emits nothing, so the next line is the Tech0 reject.
    norlezo.abortCapturing();
    norlezo.saveTemplate(js);
    assertEquals("reject Tech0", js.next(2000));

    UsbDevice attached = UsbDevices.plugIn("/dev/bus/usb/002/003", BioMiniFactory.VENDOR_ID, 1);
    assertEquals("NORLEZO_CONNECTION_CHANGED true", nextConnectionChange());
    UsbDevices.unplug(attached);
    assertEquals("NORLEZO_CONNECTION_CHANGED false", nextConnectionChange());
  }
}
