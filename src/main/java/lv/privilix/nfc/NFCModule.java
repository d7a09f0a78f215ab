/*
 * Picks one NFC reader source among an ACS reader, an optional Sibo module and the current
 * activity, and relays its permission state and tag reads to React Native JS. Selection runs on
 * init from JS and again on each USB attach, detach or NFC adapter state broadcast; each run
 * disposes earlier subscriptions and takes the first available provider in that fixed order. When
 * the chosen provider reports GRANTED, a debounced subscription to its read stream emits
 * "Discovered_NFC" events with the tag id.
 */
package lv.privilix.nfc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NFCModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    private AcsModule acsModule;
    /**
     * Stays null when construction throws or its native library fails to load; later code checks
     * for null before using it.
     */
    private SiboModule siboModule;

    private CompositeDisposable nfcDisposables = new CompositeDisposable();

    private NFCProvider nfcProvider;

    public NFCModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.acsModule = new AcsModule(reactContext);

        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to keep
        // module creation alive when the native library is absent; both failures are recorded in
        // Crashlytics.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        try {
            this.siboModule = new SiboModule();
        } catch (Exception e) {
            crashlytics.recordException(e);
        } catch (UnsatisfiedLinkError e) {
            crashlytics.recordException(e);
        }

        // Registered in the constructor, so a broadcast can trigger provider selection before JS
        // ever calls init.
        this.initUsbListener();
    }

    private void initUsbListener () {
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any of the three filtered actions triggers the same full re-selection; the
                // action is only printed.
                System.out.println(intent.getAction());
                initializeNfcModules();
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("android.nfc.action.ADAPTER_STATE_CHANGED");
        this.reactContext.registerReceiver(usbReceiver, filter);
    }

    /**
     * Resolves true when a provider was selected; permission state reaches JS separately through
     * NFC_STATUS_CHANGED events.
     */
    @ReactMethod
    public void init(Promise promise) {
        initializeNfcModules();
        promise.resolve(isNfcAvailable());
    }

    // Runs on the native modules thread for init and on the main thread for broadcasts.
    private synchronized void initializeNfcModules() {
        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one is
        // needed or the new subscriptions would end at once.
        this.nfcDisposables.dispose();
        this.nfcDisposables = new CompositeDisposable();
        List<NFCProvider> availabeProviders = new ArrayList<NFCProvider>();

        // Cleared first so that when nothing is available, init resolves false and
        // toggleHealFunctionality does nothing.
        this.nfcProvider = null;

        // Try to start ACS
        this.acsModule.restart();
        availabeProviders.add(this.acsModule);

        // If Sibo work then send it for checks
        if(this.siboModule != null) {
            availabeProviders.add(this.siboModule);
        }

        // Try Android NFC
        final Activity currentActivity = this.getCurrentActivity();
        if(currentActivity instanceof NFCProvider) {
            availabeProviders.add((NFCProvider) currentActivity);
        }

        // List order sets priority: if ACS is unavailable but Sibo is, Sibo wins even when the
        // activity also supports NFC.
        for (NFCProvider moduleProvider: availabeProviders) {
            if(moduleProvider.isAvailable()) {
                this.nfcProvider = moduleProvider;
                break;
            }
        }

        if(this.nfcProvider != null) {
            Disposable disp =  this.nfcProvider.getPermissionsObserver().subscribe(new Consumer<NFCPermission>() {
                @Override
                public void accept(NFCPermission permission) throws Exception {
                    // Every permission value is forwarded to JS; only GRANTED also starts
                    // forwarding tag reads.
                    emitNfcStateChange(permission.getValue());

                    if(permission == NFCPermission.GRANTED) {
                        startEventEmition();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(throwable);
                }
            });
            this.nfcDisposables.add(disp);
        } else {
            // State 0 tells JS that no provider is available.
            emitNfcStateChange(0);
        }
    }

    /**
     * Forwards to the selected provider and is ignored when none is selected.
     */
    @ReactMethod
    public void toggleHealFunctionality(boolean enabled) {
        if(this.nfcProvider != null) {
            this.nfcProvider.toggleHealing(enabled);
        }
    }

    private Boolean isNfcAvailable() {
        return this.nfcProvider != null;
    }

    private void emitNfcStateChange(Integer newState) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("NFC_STATUS_CHANGED", newState);
    }

    private void emit(String id) {
        WritableMap params = Arguments.createMap();
        params.putString("id", id);

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("Discovered_NFC", params);

    }

    /**
     * Synchronized with selection, so it reads nfcProvider only after a running re-selection has
     * finished.
     */
    private synchronized void startEventEmition() {
        if(this.nfcProvider == null) {
            return;
        }

        // Only the last of several reads within 500 ms is emitted
        Disposable disp = this.nfcProvider.getObserver().debounce(500, TimeUnit.MILLISECONDS).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                emit(s);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // An error ends this read subscription, so no further reads are emitted until the
                // next selection subscribes again.
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(throwable);
            }
        });
        // Kept in the same composite so the next selection cancels the read stream together with
        // the permission subscription.
        this.nfcDisposables.add(disp);
    }

    /**
     * JS looks the module up by this name under NativeModules.
     */
    @NonNull
    @Override
    public String getName() {
        return "NFCModule";
    }
}
