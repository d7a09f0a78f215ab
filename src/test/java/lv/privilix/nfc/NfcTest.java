/*
 * Tests NFCModule with the phone's built-in NFC under Robolectric. start sets the NFC feature and
 * adapter state, runs init, and consumes its status and resolve lines. Tags reach the activity as
 * new intents through JsSide.readTag or readNdefTag, and the module emits Discovered_NFC with the
 * id as upper-case hex. Broadcasts about the adapter or USB make the module choose its provider
 * again. Heal mode writes the tag id back onto writable NDEF tags.
 */
package lv.privilix.nfc;

import static android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED;
import static android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import lv.lmt.edlus.JsSide;
import lv.lmt.edlus.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private JsSide js;
  private NFCModule nfc;

  private void start(boolean nfcOn) throws InterruptedException {
    // Both are set before JsSide starts the app, since the status init reports follows the adapter
    // state.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn);
    js = new JsSide(false);
    nfc = js.module("NFCModule");
    nfc.init(js);
    assertEquals("NFC_STATUS_CHANGED " + (nfcOn ? 1 : 0), js.next(1000));
    // init answers JS whether a provider was found.
    assertEquals("resolve " + nfcOn, js.next(1000));
  }

  @Test
  public void initPicksTheBuiltInNfcWhenOnAndChoosesAgainOnBroadcasts() throws Exception {
    start(false);
    js.readTag("04A1B2C3", ACTION_TAG_DISCOVERED);
    assertNull(js.next(800));

    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    // Each of these three broadcasts makes the module choose again, and each emits status 1 now
    // that the adapter is on.
    for (String action : new String[] {NfcAdapter.ACTION_ADAPTER_STATE_CHANGED,
            UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED}) {
      UsbDevices.broadcast(new Intent(action));
      assertEquals("NFC_STATUS_CHANGED 1", js.next(1000));
    }
    // The earlier choices' subscriptions have ended: one read, one event.
    js.readTag("04A1B2C3", ACTION_TAG_DISCOVERED);
    assertEquals("Discovered_NFC {id=04A1B2C3}", js.next(2000));
    assertNull(js.next(800));
  }

  @Test
  public void builtInReadEmitsTheHexIdAndOnlyTheLastOfQuickReads() throws Exception {
    start(true);

    js.readTag("04a1b2c3", ACTION_TAG_DISCOVERED);
    // Lower-case hex in gives upper-case hex out: 04a1b2c3 becomes 04A1B2C3.
    assertEquals("Discovered_NFC {id=04A1B2C3}", js.next(2000));

    js.readTag("0A0B0C0D", ACTION_NDEF_DISCOVERED);
    js.readTag("0A0B0C0E", ACTION_NDEF_DISCOVERED);
    // Two reads are sent back to back; only the later id is emitted, and nothing follows within
    // 800 ms.
    assertEquals("Discovered_NFC {id=0A0B0C0E}", js.next(2000));
    assertNull(js.next(800));
  }

  @Test
  public void healingWritesTheIdToTheTagAsOneExternalRecord() throws Exception {
    start(true);
    nfc.toggleHealFunctionality(true);

    List<NdefMessage> written = readNdefTag("04A1B2C3", 64, Ndef.NDEF_MODE_READ_WRITE, 0);

    assertEquals("Discovered_NFC {id=04A1B2C3}", js.next(2000));
    assertEquals(1, written.size());
    NdefRecord[] records = written.get(0).getRecords();
    assertEquals(1, records.length);
    assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, records[0].getTnf());
    assertEquals("lv.privilix:nfchealer", new String(records[0].getType()));
    // The payload is the id as upper-case hex text: the 8 characters "04A1B2C3" rather than 4 raw
    // bytes.
    assertEquals("04A1B2C3", new String(records[0].getPayload()));
  }

  @Test
  public void healingWritesOnlyWhenOnAndTheTagAllowsIt_failuresAreReported() throws Exception {
    start(true);

    // Heal mode is off at start, so nothing is written even though the tag is writable; the read
    // event still comes.
    assertTrue(readNdefTag("01", 64, Ndef.NDEF_MODE_READ_WRITE, 0).isEmpty());
    assertEquals("Discovered_NFC {id=01}", js.next(2000));

    nfc.toggleHealFunctionality(true);
    assertTrue(readNdefTag("02", 64, Ndef.NDEF_MODE_READ_ONLY, 0).isEmpty());
    assertEquals("Discovered_NFC {id=02}", js.next(2000));
    // A maximum size of 8 bytes cannot hold the record, whose type alone is 21 bytes, so no write
    // happens.
    assertTrue(readNdefTag("03", 8, Ndef.NDEF_MODE_READ_WRITE, 0).isEmpty());
    assertEquals("Discovered_NFC {id=03}", js.next(2000));

    ShadowLog.clear();
    // Write status -1 makes the write fail. The id is still emitted, and the failure is logged
    // once to the crash reporter.
    readNdefTag("04", 64, Ndef.NDEF_MODE_READ_WRITE, -1);
    assertEquals("Discovered_NFC {id=04}", js.next(2000));
    assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());
  }

  /** An NDEF tag read by the phone: a device, stood in by a tag service that keeps what is written. */
  private List<NdefMessage> readNdefTag(String id, int maxSize, int cardState, int writeResult) {
    List<NdefMessage> written = new ArrayList<>();
    // Proxy for the tag service: the checks made by the Ndef class all pass, and ndefWrite records
    // the message and returns the chosen status.
    INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
            new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
              switch (method.getName()) {
                case "isNdef": case "isPresent": case "ndefIsWritable": case "isTagUpToDate":
                  return true;
                case "ndefWrite":
                  written.add((NdefMessage) args[1]);
                  return writeResult;
                default:
                  // Other calls get zero or false for primitive returns, since a null returned for
                  // an int or boolean would fail when unboxed.
                  return method.getReturnType() == int.class ? 0
                          : method.getReturnType() == boolean.class ? false : null;
              }
            });
    Bundle extras = new Bundle();
    extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
    extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
    extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
    Tag tag = new Tag(JsSide.bytes(id), new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 1, 0, service);
    tag.setConnectedTechnology(TagTechnology.NDEF);
    // The intent carries the Tag itself as well as the id, which lets the module reach the tag for
    // writing.
    js.controller.newIntent(new Intent(ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, JsSide.bytes(id)).putExtra(NfcAdapter.EXTRA_TAG, tag));
    return written;
  }
}
