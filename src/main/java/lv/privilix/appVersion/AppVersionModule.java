/*
 * A React Native module that gives JavaScript, as constants, the app's version name, its build
 * number and a device description.
 */
package lv.privilix.appVersion;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class AppVersionModule extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;

    public AppVersionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        PackageManager packageManager = reactContext.getPackageManager();
        String packageName = reactContext.getPackageName();
        // Manufacturer, model and Android release, for example "maker model (13)".
        String deviceInfo = String.format("%s %s (%s)", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
        try {
            String thisAppsVersion = packageManager.getPackageInfo(packageName, 0).versionName;
            // Repeats the package lookup above to read the numeric version code.
            int buildNumber = packageManager.getPackageInfo(packageName, 0).versionCode;
            constants.put("appVersion", thisAppsVersion);
            constants.put("buildNumber", buildNumber);
            constants.put("deviceInfo", deviceInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the map is returned empty, so deviceInfo is missing too, even
            // though it was built before the lookup.
            e.printStackTrace();
        }
        return constants;

    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return "AppVersionModule";
    }

}
