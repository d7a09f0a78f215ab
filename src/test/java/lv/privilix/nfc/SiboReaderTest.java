/*
 * Checks how NFCModule reads ids from a serial reader at /dev/ttyS3. The 7 bytes at positions 8 to
 * 14 of a frame form the id, and a short frame is dropped without ending reading. An ACS reader
 * plugged in later takes over from the serial reader.
 */
package lv.privilix.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lv.lmt.edlus.JsSide;
import lv.lmt.edlus.UsbDevices;

/** The serial reader is a device: a FIFO at /dev/ttyS3 stands in for it, made for each test. */
@RunWith(RobolectricTestRunner.class)
public class SiboReaderTest {
  private final File port = new File("/dev/ttyS3");
  private FileOutputStream reader;
  private JsSide js;

  @Before
  public void startWithSerialReader() throws Exception {
    // mkfifo must exit with 0. The port must exist before the app starts, so that init finds the
    // serial reader and reports status 1.
    assertEquals(0, new ProcessBuilder("mkfifo", port.getPath()).inheritIO().start().waitFor());
    js = new JsSide(false);
    // Opening a FIFO for writing waits until it is open for reading, so this step comes after the
    // app has started.
    reader = new FileOutputStream(port);
    js.<NFCModule>module("NFCModule").init(js);
    assertEquals("NFC_STATUS_CHANGED 1", js.next(1000));
    assertEquals("resolve true", js.next(1000));
  }

  @After
  public void removeSerialReader() throws IOException {
    port.delete();
    if (reader != null) {
      reader.close();
    }
  }

  @Test
  public void frameGivesTheIdFromBytes8To14() throws Exception {
    reader.write(JsSide.bytes("AA00000000000000" + "01020304050607" + "BBCCDDEEFF00"));
    assertEquals("Discovered_NFC {id=01020304050607}", js.next(2000));
  }

  @Test
  public void shortFrameGivesNothingAndReadingGoesOn() throws Exception {
    reader.write(new byte[16]);
    assertNull(js.next(800));

    // 18 bytes, 8 + 7 + 3, is long enough, so the trailing part need not be 6 bytes long.
    reader.write(JsSide.bytes("0000000000000000" + "0A0B0C0D0E0F10" + "000000"));
    assertEquals("Discovered_NFC {id=0A0B0C0D0E0F10}", js.next(2000));
  }

  @Test
  public void acsReaderWinsOverSibo() throws Exception {
    UsbDevices.plugIn("/dev/bus/usb/001/002", 0x72F, 0x2219);
    assertEquals("NFC_STATUS_CHANGED -1", js.next(1000));
  }
}
