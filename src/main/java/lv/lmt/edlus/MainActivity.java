/*
 * Hosts the React Native app and also serves as the phone's built-in NFC source for the NFC
 * bridge. While the activity is resumed, foreground dispatch sends every tag intent back to this
 * instance. onNewIntent turns the tag id into an uppercase hex string, optionally passes the
 * intent to the healer, and pushes the id into nfcObserver. isAvailable reports whether an NFC
 * adapter exists and is switched on. A GPS permission request is answered through
 * gpsPermissionObserver, which onRequestPermissionsResult fills for request code 1.
 */
package lv.lmt.edlus;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import androidx.core.app.ActivityCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.zoontek.rnbootsplash.RNBootSplash;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.math.BigInteger;

import lv.privilix.nfc.NDEFTagHealer;
import lv.privilix.nfc.NFCPermission;
import lv.privilix.nfc.NFCProvider;

public class MainActivity extends ReactActivity implements NFCProvider {

  /**
   * True between onStart and onStop.
   */
  private boolean isRunning = false;

  /**
   * Set in onStart, so onResume and onPause see it; it is null on devices without NFC hardware.
   */
  private NfcAdapter mAdapter;
  public PublishSubject<String> nfcObserver = PublishSubject.create();
  public PublishSubject<Boolean> gpsPermissionObserver = PublishSubject.create();
  /**
   * A BehaviorSubject replays its latest value, so every subscriber gets GRANTED at once; nothing
   * in this class emits another value.
   */
  private BehaviorSubject<NFCPermission> permissionObserver = BehaviorSubject.createDefault(NFCPermission.GRANTED);

  private NDEFTagHealer tagHealer = new NDEFTagHealer();
  /**
   * Off by default and switched only through toggleHealing.
   */
  private boolean tagHealerEnabled = false;

  @Override
  protected String getMainComponentName() {
    return "EDLUS";
  }
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
       return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }

      @Override
      protected void loadApp(String appKey) {
        RNBootSplash.init(MainActivity.this);
        super.loadApp(appKey);

      }

    };
  }

  @Override
  protected void onStart() {
    super.onStart();
    // When this is null, onResume and onPause skip foreground dispatch.
    mAdapter = NfcAdapter.getDefaultAdapter (this);
    isRunning = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    isRunning = false;
  }

  @Override
  protected void onResume() {
    super.onResume();

    /**
     * It's important, that the activity is in the foreground (resumed). Otherwise
     * an IllegalStateException is thrown.
     */
    final Intent intent = new Intent(this, getClass());
    // SINGLE_TOP delivers the tag intent to onNewIntent of this running instance instead of
    // starting a new activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // The intent must be mutable because the system adds the tag extras to it when it fires.
    final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);

    final NfcAdapter adapter = mAdapter;
    if (adapter != null) {
      // Null filters and tech lists make every discovered tag come to this activity while it is in
      // the foreground.
      adapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    final NfcAdapter adapter = mAdapter;
    if (adapter != null) {
      // Android requires foreground dispatch to be disabled before the activity leaves the
      // foreground.
      adapter.disableForegroundDispatch(this);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    if (intent == null) {
      return;
    }

    if ("android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction()) ||
            "android.nfc.action.TAG_DISCOVERED".equals(intent.getAction())) {

      // If EXTRA_ID is missing, the id becomes the empty string, and that empty string is still
      // emitted.
      String id = bytesToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));

      // if tagHealer is enabled then try to heal tag and then emit it
      if(tagHealerEnabled) {
        // Healing runs before the emission, so subscribers get the id only after the heal attempt.
        tagHealer.healNFCTag(id, intent);
      }

      nfcObserver.onNext(id);
    }
  }

  private String bytesToHexString(byte[] array) {
    if (array == null) {
      return "";
    }

    // The width keeps leading zero bytes: for {0x04, 0xA1} the format is "%04X" and the number
    // 1185 prints as "04A1", not "4A1".
    final String formatString = "%0" + (array.length * 2) + "X";

    // Signum 1 reads the bytes as unsigned, so a leading byte such as 0xFF does not give a
    // negative number.
    return String.format(formatString, new BigInteger(1, array));
  }

  public PublishSubject<Boolean> requestGPSPermission() {
    // Request code 1 must match the case handled in onRequestPermissionsResult.
    ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            1);
    // The subject replays nothing, so the caller must subscribe before the user answers the
    // dialog.
    return gpsPermissionObserver;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // An empty result array, as when the request is cancelled, counts as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          gpsPermissionObserver.onNext(true);

        } else {
          gpsPermissionObserver.onNext(false);
        }
        return;
      }
    }
  }


  @Override
  public boolean isAvailable() {
    // Asks the system service afresh instead of using mAdapter, so it also works before onStart.
    final NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);

    if(manager == null) {
      return false;
    }

    final NfcAdapter adapter = manager.getDefaultAdapter();

    if(adapter != null && adapter.isEnabled()) {
      return true;
    }

    return false;
  }

  @Override
  public Observable<String> getObserver() {
    return nfcObserver;
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // Sends the task to the background instead of finishing the activity.
    moveTaskToBack(true);
  }

  @Override
  public void toggleHealing(boolean enabled) {
    tagHealerEnabled = enabled;
  }

  @Override
  public BehaviorSubject<NFCPermission> getPermissionsObserver() {
    return permissionObserver;
  }
}
