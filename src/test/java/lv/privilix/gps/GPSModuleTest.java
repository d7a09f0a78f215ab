/*
 * Drives GPSModule through the shadow LocationManager and reads what it sends to JavaScript
 * through JsSide. Each fix or provider switch idles the main looper, so listeners run before the
 * queue is read. One test follows a granted session: a provider status comes before the first
 * position, switching GPS gives status 0 or 2, and stopping ends both kinds of event. The other
 * test shows that without the fine location permission nothing is emitted until the activity's
 * request, code 1, gets a grant.
 */
package lv.privilix.gps;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import lv.lmt.edlus.JsSide;
import lv.lmt.edlus.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GPSModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  private final JsSide js = new JsSide(false);
  private final GPSModule gps = js.module("GPSModule");

  private void fix(double latitude, double longitude, float accuracy) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    shadowOf(locationManager).simulateLocation(location);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void setGpsEnabled(boolean enabled) {
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void grantedObservingEmitsEachFixAndProviderStatusUntilStopped() throws Exception {
    // The permission is already held, so the test expects updates to start right away.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    gps.requestPermissionsAndObserveLocation();
    shadowOf(Looper.getMainLooper()).idle();

    fix(56.9496, 24.1052, 5);
    assertEquals("GPS_PROVIDER_STATUS 2", js.next(1000));
    // Position data is a map with latitude, longitude and accuracy; accuracy prints as a float, so
    // 5 becomes 5.0.
    assertEquals("Updated_GPS {latitude=56.9496, longitude=24.1052, accuracy=5.0}", js.next(1000));
    fix(57.5, 25.25, 12);
    // Each fix is again preceded by a provider status line, which is skipped here.
    js.next(1000);
    assertEquals("Updated_GPS {latitude=57.5, longitude=25.25, accuracy=12.0}", js.next(1000));
    setGpsEnabled(false);
    assertEquals("GPS_PROVIDER_STATUS 0", js.next(1000));
    setGpsEnabled(true);
    assertEquals("GPS_PROVIDER_STATUS 2", js.next(1000));

    gps.stopObservingLocation();
    fix(56.9496, 24.1052, 5);
    setGpsEnabled(false);
    // 300 ms of silence after both a fix and a provider change shows that stopping removed both
    // listeners.
    assertNull(js.next(300));
  }

  @Test
  public void withoutPermissionTheActivityAsksAndOnlyAGrantStartsUpdates() throws Exception {
    // Started without the permission, so the fix that follows must produce nothing.
    gps.startObservingLocation();
    shadowOf(Looper.getMainLooper()).idle();
    fix(56.9496, 24.1052, 5);
    assertNull(js.next(300));

    MainActivity activity = js.controller.get();
    gps.requestPermissionsAndObserveLocation();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
    activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    gps.requestPermissionsAndObserveLocation();
    // Empty arrays, as Android sends when a request is interrupted, must not start updates either.
    activity.onRequestPermissionsResult(1, new String[0], new int[0]);
    shadowOf(Looper.getMainLooper()).idle();
    fix(56.9496, 24.1052, 5);
    assertNull(js.next(300));

    gps.requestPermissionsAndObserveLocation();
    // The permission is granted in the shadow before the callback, so it is held when the result
    // arrives, as it is on a device after the user accepts.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    shadowOf(Looper.getMainLooper()).idle();
    fix(56.9496, 24.1052, 5);
    // The fix after the grant brings the provider status, which shows that updates are running.
    assertEquals("GPS_PROVIDER_STATUS 2", js.next(1000));
  }
}
