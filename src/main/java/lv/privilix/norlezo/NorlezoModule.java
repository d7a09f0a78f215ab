/*
 * Connects a USB fingerprint reader to React Native JavaScript. init builds a factory whose attach
 * and detach callback reruns device discovery on a new thread. Each discovery takes device 0,
 * configures it and emits NORLEZO_CONNECTION_CHANGED with whether a device was found. saveTemplate
 * runs a blocking capture off the calling thread and settles the promise with a Base64 template or
 * a coded rejection, and abortCapturing stops a capture on the current device. Nothing is found
 * before init, since discovery does nothing while the factory is null.
 */
package lv.privilix.norlezo;

import android.graphics.Bitmap;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.norlezo.BioMiniFactory;
import com.norlezo.CaptureResponder;
import com.norlezo.IBioMiniDevice;
import com.norlezo.IUsbEventHandler;

public class NorlezoModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext mApplicationContext;

    /**
     * Stays null until init, and discovery checks it before use.
     */
    private BioMiniFactory mBioMiniFactory = null;
    /**
     * Written by each rescan, including from callback threads, so the bridge methods copy it into
     * a local before using it.
     */
    private IBioMiniDevice mCurrentDevice = null;

  public NorlezoModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mApplicationContext = reactContext;
  }

    /**
     * The payload is true when discovery found a device and false when it did not.
     */
    private void emitReaderConnectionChange(Boolean isConnected) {
        this.mApplicationContext.
                getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
                emit("NORLEZO_CONNECTION_CHANGED", isConnected);
    }

    private void initScannerAttachedListener() {
        // Calling init again replaces the factory, and with it this listener.
        this.mBioMiniFactory = new BioMiniFactory(this.mApplicationContext) {
            @Override
            public void onDeviceChange(IUsbEventHandler.DeviceChangeEvent event, Object dev) {
                Boolean isAttached = (event == IUsbEventHandler.DeviceChangeEvent.DEVICE_ATTACHED);
                Boolean isDetached = (event == IUsbEventHandler.DeviceChangeEvent.DEVICE_DETACHED);
                // Other event kinds are ignored, and the rescan runs on its own thread so this
                // callback returns without waiting for discovery and configuration.
                if (isAttached || isDetached) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NorlezoModule.this.findAndInitDevice();
                        }
                    }).start();
                }
            }
        };
    }

    private void setScanningSettings() {
        final IBioMiniDevice device = this.mCurrentDevice;
        if (device == null) return;

        // The settings are reapplied to every newly found device, with each value passed as a
        // long.
        device.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.SENSITIVITY, 7L));
        device.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.TIMEOUT, 10000L));
        device.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.SECURITY_LEVEL, 4L));
        device.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.FAST_MODE, 1L));
        device.setParameter(new IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.TEMPLATE_TYPE, IBioMiniDevice.TemplateType.ISO19794_2.value()));
    }

    private void findAndInitDevice() {
        if (this.mBioMiniFactory != null) {
            // Only the first device is used, and a null result leaves the module with no current
            // device.
            this.mCurrentDevice = this.mBioMiniFactory.getDevice(0);
            if (this.mCurrentDevice != null) this.setScanningSettings();

            // The event is sent whether or not a device was found, so JavaScript also learns of a
            // detach.
            Boolean isOk = (this.mCurrentDevice != null);
            this.emitReaderConnectionChange(isOk);
        }
    }

    private void scan(final Promise promise) {
        // A detach's rescan may set the field to null at any time, so it is read once.
        final IBioMiniDevice device = this.mCurrentDevice;
        if (device == null) {
            promise.reject("Tech0", "Device not connected");
            return;
        }

        IBioMiniDevice.CaptureOption captureOption = new IBioMiniDevice.CaptureOption();
        captureOption.captureImage = true;
        CaptureResponder captureResponder = new CaptureResponder() {

            @Override
            public boolean onCaptureEx(final Object context, final Bitmap capturedImage, final IBioMiniDevice.TemplateData capturedTemplate, final IBioMiniDevice.FingerState fingerState) {
                if (capturedTemplate != null) {

                    // A quality of 89 rejects with Quality0, while 90 or above goes on to resolve.
                    if (capturedTemplate.quality < 90) {
                        promise.reject("Quality0", "Fingerprint quality is too low");
                        return true;
                    }

                    // URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the result on
                    // one line.
                    String result = Base64.encodeToString(capturedTemplate.data, Base64.URL_SAFE|Base64.NO_WRAP);
                    promise.resolve(result);
                } else {
                    return false;
                }

                return true;
            }

        };
        // When this returns false, the promise is rejected with Scan0.
        Boolean isNoError = device.captureSingle(captureOption, captureResponder, false);
        if (!isNoError) {
            promise.reject("Scan0", "Fingerprint not detected");
        }
    }

    @ReactMethod
    public void init() {
        // The listener is installed before the first discovery, so later attach and detach events
        // also trigger a rescan.
        this.initScannerAttachedListener();
        this.findAndInitDevice();
    }

    @ReactMethod
    public void saveTemplate(final Promise promise) {
        // Capturing blocks, so it runs on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                NorlezoModule.this.scan(promise);
            }
        }).start();
    }

    @ReactMethod
    public void abortCapturing() {
        // Reading the field once means a rescan that clears it cannot cause a null dereference
        // between the check and the call.
        final IBioMiniDevice device = this.mCurrentDevice;
        if (device != null) {
            device.abortCapturing();
        }
    }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "Norlezo";
  }
}
