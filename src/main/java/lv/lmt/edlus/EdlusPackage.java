/*
 * Supplies the app's four native modules to React Native, each built with the same application
 * context. The host asks for them through createNativeModules when it creates its React context.
 */
package lv.lmt.edlus;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

import lv.privilix.appVersion.AppVersionModule;
import lv.privilix.gps.GPSModule;
import lv.privilix.nfc.NFCModule;
import lv.privilix.norlezo.NorlezoModule;

/**
 * The app's own native modules, handed to the React host by MainApplication.
 */
public class EdlusPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // AppTest expects the registry to give the module names back in this same order.
    return Arrays.<NativeModule>asList(
            new AppVersionModule(reactContext),
            new GPSModule(reactContext),
            new NFCModule(reactContext),
            new NorlezoModule(reactContext));
  }
}
