/*
 * Checks app start under Robolectric through JsSide: the application class, the resumed activity,
 * and the module names and classes in registration order. It also checks the back button and the
 * constants AppVersionModule reports.
 */
package lv.lmt.edlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Map;

import lv.privilix.appVersion.AppVersionModule;
import lv.privilix.gps.GPSModule;
import lv.privilix.nfc.NFCModule;
import lv.privilix.norlezo.NorlezoModule;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void startRegistersTheFourModulesUnderTheirNames() {
    JsSide js = new JsSide(false);

    assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    assertTrue(js.controller.get().isResumed());
    // Order matters here: the names must come back in the order EdlusPackage lists them, and
    // NorlezoModule is registered as "Norlezo", not under its class name.
    assertEquals(Arrays.asList("AppVersionModule", "GPSModule", "NFCModule", "Norlezo"),
            new ArrayList<>(js.modules.keySet()));
    assertTrue(js.modules.get("AppVersionModule") instanceof AppVersionModule);
    assertTrue(js.modules.get("GPSModule") instanceof GPSModule);
    assertTrue(js.modules.get("NFCModule") instanceof NFCModule);
    assertTrue(js.modules.get("Norlezo") instanceof NorlezoModule);
  }

  @Test
  public void backButtonMovesTheTaskBackInsteadOfFinishing() {
    MainActivity activity = new JsSide(false).controller.get();

    activity.onBackPressed();

    assertFalse(activity.isFinishing());
  }

  @Test
  public void appVersionGivesTheManifestVersionsAndTheDevice() {
    // These are set before JsSide starts the app; deviceInfo joins them as maker, model, then the
    // release in brackets.
    ShadowBuild.setManufacturer("Google");
    ShadowBuild.setModel("Pixel 6");
    ShadowBuild.setVersionRelease("13");

    Map<String, Object> constants = new JsSide(false).<AppVersionModule>module("AppVersionModule").getConstants();

    assertEquals("1.0.0", constants.get("appVersion"));
    // buildNumber is compared as the Integer 1, not as a string.
    assertEquals(1, constants.get("buildNumber"));
    assertEquals("Google Pixel 6 (13)", constants.get("deviceInfo"));
  }
}
