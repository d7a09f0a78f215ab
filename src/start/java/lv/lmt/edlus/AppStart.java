package lv.lmt.edlus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import lv.privilix.appVersion.AppVersionModule;
import lv.privilix.nfc.NFCModule;

/**
 * The start: the app on a phone with NFC switched on, under Robolectric. It lists the registered
 * modules and AppVersionModule's constants, calls NFCModule.init and reads each tag id given in
 * the property "ids", printing every event that the app emits.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

    JsSide js = new JsSide(true);
    for (Map.Entry<String, NativeModule> module : js.modules.entrySet()) {
      System.out.println("module " + module.getKey() + ": " + module.getValue().getClass().getName());
    }
    System.out.println("AppVersionModule constants " + js.<AppVersionModule>module("AppVersionModule").getConstants());

    js.<NFCModule>module("NFCModule").init(js);
    shadowOf(Looper.getMainLooper()).idle();
    for (String id : System.getProperty("ids", "").trim().split("[\\s,]+")) {
      if (!id.isEmpty()) {
        System.out.println("tag " + id);
        js.readTag(id, NfcAdapter.ACTION_TAG_DISCOVERED);
        // Reads within 500 ms of each other give only the last one.
        Thread.sleep(700);
      }
    }
  }
}
