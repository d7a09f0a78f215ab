package lv.privilix.nfc

import android.serialport.SerialPort
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.io.InputStream
import java.math.BigInteger
import java.util.concurrent.TimeUnit

/**
 * Construction opens the serial port and fails if the port or the native library cannot be loaded.
 */
class SiboModule @Throws(Exception::class, UnsatisfiedLinkError::class) constructor(): NFCProvider {
    private val device: File = File("/dev/ttyS3")
    private val serialPort: SerialPort = SerialPort(device, 9600)
    private var inputStream: InputStream? = serialPort.inputStream
    /**
     * Never changes from GRANTED in this class.
     */
    private val permissionObserver = BehaviorSubject.createDefault(NFCPermission.GRANTED)

    override fun getObserver(): Observable<String> {
        return Observable
                .interval(50, TimeUnit.MILLISECONDS, Schedulers.io())
                .toFlowable(BackpressureStrategy.DROP)
                .map {
                    // Each tick does one blocking read, on the I/O scheduler so that it never holds
                    // a computation thread that the debounce downstream needs. DROP discards the
                    // ticks that arrive while a read is still running.
                    pollInputStream()
                }.retry()
                .toObservable()
    }

    override fun getPermissionsObserver(): BehaviorSubject<NFCPermission> {
        return permissionObserver
    }

    override fun isAvailable(): Boolean {
        return device.canRead() && device.canWrite()
    }

    override fun toggleHealing(enabled: Boolean) {
        // NOOP
    }

    private fun pollInputStream(): String {
        val buffer = ByteArray(64)
        // The buffer is fresh on every call, so bytes past the read count are zero.
        if ((inputStream?.read(buffer) ?: 0) >= 17) {
            // 64 bytes give 128 hex chars. Chars 16 to 29 are bytes 8 to 14, which is 14 hex
            // digits.
            val uid = this.bytesToHexString(buffer).substring(16, 30)
            return uid.replace(" ", "")
        } else {
            throw Exception("Unable to poll inputStream");
        }
    }

    // Zero-padded uppercase hex of the whole buffer
    private fun bytesToHexString(data: ByteArray): String {
        // Signum 1 keeps a set high bit from being read as negative. The padding keeps each byte
        // at a fixed hex offset, which the substring indices rely on.
        return String.format("%0" + data.size * 2 + "X", BigInteger(1, data))
    }
}
