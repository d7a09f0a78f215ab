/*
 * Connects a USB smart-card reader to the app. On construction it finds the first attached device
 * the Reader supports, asks for USB permission through a broadcast, and opens that device once
 * permission is granted. Permission results go out on a subject that starts at PENDING. Each
 * card-present state change sends a fixed control command and publishes the reply as an uppercase
 * hex string. The receiver, the listener, getDevice and restart all share the reader and the
 * initial-scan flag.
 */
package lv.privilix.nfc

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Parcelable
import com.acs.smartcard.Reader
import com.acs.smartcard.ReaderException
import com.facebook.react.bridge.ReactApplicationContext
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class AcsModule(private val reactContext: ReactApplicationContext): NFCProvider {
    private var mReader: Reader?
    private val mManager: UsbManager
    /**
     * While false, the next card-present event is skipped. getDevice sets it false only for one
     * vendor/product pair; the listener and restart set it back to true.
     */
    var hasPerformedInitialScan: Boolean = true

    private val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"

    /**
     * Only the permission action gets past the first check, so other actions the filter admits do
     * nothing. A reply without a device extra emits no permission state.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ACTION_USB_PERMISSION == action) {
                synchronized(this) {
                    val device = intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
                    if (device != null) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            permissionObserver.onNext(NFCPermission.GRANTED)
                            // GRANTED is emitted before the reader opens the device.
                            mReader?.open(device)
                        } else {
                            permissionObserver.onNext(NFCPermission.REJECTED)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only subscribers attached at the time of a read receive its hex string; earlier reads are
     * not replayed.
     */
    private val nfcObserver = PublishSubject.create<String>()
    /**
     * Each new subscriber gets the latest permission state, beginning with PENDING.
     */
    private val permissionObserver = BehaviorSubject.createDefault(NFCPermission.PENDING)

    private val nfcListener = Reader.OnStateChangeListener { slotNum, prevState, currState ->
        if (currState == Reader.CARD_PRESENT) {
            if (!hasPerformedInitialScan) {
                // Skip the first card-present event after the reader has been detected.
                hasPerformedInitialScan = true;
                return@OnStateChangeListener
            }
            val command: ByteArray = byteArrayOf(0xFF.toByte(), 0xCA.toByte(), 0x00, 0x00, 0x00)
            val retData = ByteArray(16)
            var outputLength = 0
            try {
                mReader?.let { reader ->
                    outputLength = reader.control(
                            slotNum,
                            3500,
                            command,
                            command.size,
                            retData,
                            retData.size
                    )
                    val sb = StringBuffer()
                    // The last two bytes of the reply are left out. For example, a 9-byte reply
                    // gives 7 bytes, which is 14 hex characters.
                    for (i in 0 until (outputLength-2)) {
                        val s = String.format("%02X", retData[i])
                        sb.append(s)
                    }
                    nfcObserver.onNext(sb.toString())
                }
            } catch (e: ReaderException) {
                // A failed read is only printed, and nothing is emitted for that card.
                e.printStackTrace()
            }
        }
    }

    /**
     * The init block runs after the property initializers above, so the receiver, subjects and
     * listener already exist when it registers and requests permission. mManager and mReader must
     * be set first because getDevice reads both.
     */
    init {
        mManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
        mReader = Reader(mManager)

        setupIntentFilter()
        initDevice()
        mReader?.setOnStateChangeListener(nfcListener)
    }

    private fun getDevice(): UsbDevice? {
        val deviceList = mManager.deviceList
        // Returns the first device in the manager's map that the reader reports as supported, or
        // null when there is none.
        val device: UsbDevice? = deviceList?.values?.firstOrNull {
            mReader != null && mReader?.isSupported(it) == true
        }
        val vendorId = device?.vendorId;
        val productId = device?.productId;
        if (vendorId != null && vendorId == 0x72F && productId == 0x2200) {
            hasPerformedInitialScan = false;
        }

        return device
    }

    override fun getObserver(): Observable<String>  {
        return nfcObserver
    }

    override fun getPermissionsObserver(): BehaviorSubject<NFCPermission> {
        return permissionObserver
    }

    override fun isAvailable(): Boolean {
        // Because this calls getDevice, an availability check can also clear
        // hasPerformedInitialScan.
        return getDevice() != null
    }

    override fun toggleHealing(enabled: Boolean) {
        // NOOP
    }

    private fun initDevice() {
        val permissionIntent = PendingIntent.getBroadcast(
                reactContext,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(reactContext.packageName),
                PendingIntent.FLAG_MUTABLE,
        )
        val device = getDevice()
        // With no supported device attached, no request is made and the permission state stays as
        // it was.
        if (device != null) {
            mManager.requestPermission(
                    device,
                    permissionIntent
            )
        }
    }

    private fun setupIntentFilter() {
        // Register receiver for USB permission
        val filter = IntentFilter()
        filter.addAction(ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            reactContext.registerReceiver(mReceiver, filter)
        }
    }

    fun restart() {
        mReader?.close()
        // PENDING is emitted again before the new request, so subscribers see the reset before any
        // grant or rejection.
        permissionObserver.onNext(NFCPermission.PENDING)
        hasPerformedInitialScan = true
        initDevice();
    }
}
