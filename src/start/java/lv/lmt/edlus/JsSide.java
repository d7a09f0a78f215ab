package lv.lmt.edlus;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app's JavaScript side under Robolectric: starts MainActivity as Android does, then
 * receives the app's events and promise answers, in order, as "name data" lines.
 */
public class JsSide implements RCTDeviceEventEmitter, Promise {
  public final ActivityController<MainActivity> controller;
  public final Map<String, NativeModule> modules;
  private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
  private final boolean print;

  public JsSide(boolean print) {
    this.print = print;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ReactApplicationContext reactContext = ((ReactApplication) RuntimeEnvironment.getApplication())
            .getReactNativeHost().getCurrentReactContext();
    reactContext.setJSEventEmitter(this);
    modules = reactContext.getNativeModules();
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    return (T) modules.get(name);
  }

  /** A tag with this id (hex) read by the phone's own NFC while the activity is in front. */
  public void readTag(String hexId, String action) {
    controller.newIntent(new Intent(action).putExtra(NfcAdapter.EXTRA_ID, bytes(hexId)));
  }

  /** The next event or answer, or null when none comes within the time. */
  public String next(long millis) throws InterruptedException {
    return received.poll(millis, TimeUnit.MILLISECONDS);
  }

  @Override
  public void emit(String eventName, Object data) {
    receive(eventName + " " + data);
  }

  @Override
  public void resolve(Object value) {
    receive("resolve " + value);
  }

  @Override
  public void reject(String code, String message) {
    receive("reject " + code);
  }

  private synchronized void receive(String line) {
    if (print) {
      System.out.println(line);
    }
    received.add(line);
  }

  public static byte[] bytes(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
