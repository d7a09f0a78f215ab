/*
 * Exposes GPS location to React Native JavaScript: a JS call checks or requests fine-location
 * permission, then registers a listener with the system LocationManager on the main thread, and
 * that listener turns each fix and provider change into device events. Fixes go out as
 * "Updated_GPS" maps with latitude, longitude and accuracy, while provider status goes out as a
 * bare integer under "GPS_PROVIDER_STATUS". Start and stop share one listener instance, so
 * stopObservingLocation removes exactly what observeLocation registered.
 */
package lv.privilix.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.reactivex.functions.Consumer;

import lv.lmt.edlus.MainActivity;

public class GPSModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    /**
     * Status codes sent to JS; 0 and 2 line up with Android's LocationProvider OUT_OF_SERVICE and
     * AVAILABLE values, which onStatusChanged passes through unchanged, so JS sees one numbering
     * for both.
     */
    private final int GPS_OUT_OF_SERVICE = 0;
    private final int GPS_AVAILABLE = 2;
    private final String gpsPermission = Manifest.permission.ACCESS_FINE_LOCATION;

    public GPSModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * When permission is missing, the request goes through the current activity, which must be a
     * MainActivity for the cast to succeed; with no activity, or on a denied answer, location
     * stays off and no event is sent.
     */
    @ReactMethod
    public void requestPermissionsAndObserveLocation() {
        if (!hasLocationPermission()) {
            MainActivity activity = (MainActivity) reactContext.getCurrentActivity();

            if (activity != null) {
                // Only the answer to this request is taken; the subscription then ends.
                activity.requestGPSPermission().take(1).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted)
                            startObservingLocation();
                    }
                });
            }
        } else {
            startObservingLocation();
        }
    }

    @ReactMethod
    public void startObservingLocation() {
        if (hasLocationPermission()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    observeLocation();
                }
            };

            // requestLocationUpdates delivers callbacks through a Looper, and React methods run on
            // a thread without one, so registration is posted to the main looper; without
            // permission nothing is registered.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    @ReactMethod
    public void stopObservingLocation() {
        LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
        // Needs the same listener instance that observeLocation registered, which the final field
        // guarantees.
        locationManager.removeUpdates(mLocationListener);
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(reactContext,
                gpsPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Created once per module, so repeated starts register this same listener again instead of
     * adding a second one.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            // Every fix counts as proof that GPS is available, so JS gets a status event just
            // before each location event.
            emitProviderChange(GPS_AVAILABLE);
            emit(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            emitProviderChange(status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            emitProviderChange(GPS_AVAILABLE);
        }

        @Override
        public void onProviderDisabled(String provider) {
            emitProviderChange(GPS_OUT_OF_SERVICE);
        }
    };

    private void observeLocation() {
        LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
        // Zero minimum time and zero minimum distance ask for every fix the GPS provider produces;
        // network-based location is not requested.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, mLocationListener);
    }

    private void emitProviderChange(int providerStatus) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("GPS_PROVIDER_STATUS", providerStatus);
    }

    private void emit(Location location) {
        WritableMap params = Arguments.createMap();
        params.putDouble("latitude", location.getLatitude());
        params.putDouble("longitude", location.getLongitude());
        // Accuracy is a float radius in metres, widened to double for the map.
        params.putDouble("accuracy", location.getAccuracy());

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("Updated_GPS", params);
    }

    /**
     * JS looks the module up by this name under NativeModules.
     */
    @NonNull
    @Override
    public String getName() {
        return "GPSModule";
    }
}
