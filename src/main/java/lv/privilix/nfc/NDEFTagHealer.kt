/*
 * Writes a payload to an NFC tag as one external-type NDEF record, taking the tag from an NFC
 * intent. healNFCTag builds the message, and writeMessageToTag connects, writes only when the tag
 * is writable and large enough, and closes it in a finally once connected. Any exception goes to
 * Crashlytics and is not rethrown.
 */
package lv.privilix.nfc

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.google.firebase.crashlytics.FirebaseCrashlytics

class NDEFTagHealer {
    fun healNFCTag(payload: String, intent: Intent?) {
        val binaryRecord =
            NdefRecord(
                NdefRecord.TNF_EXTERNAL_TYPE,
                "lv.privilix:nfchealer".toByteArray(),
                ByteArray(0),
                payload.toByteArray()
            )

        val message = NdefMessage(
            arrayOf(binaryRecord)
        )

        // A null intent means no write at all.
        if (intent != null) {
            this.writeMessageToTag(
                nfcMessage = message,
                tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            )
        }
    }

    private fun writeMessageToTag(nfcMessage: NdefMessage?, tag: Tag?) {
        try {
            val ndef = Ndef.get(tag)
            ndef?.let {
                it.connect()
                try {
                    // A tag that is too small or read-only is skipped silently, with nothing
                    // recorded.
                    if (it.maxSize >= nfcMessage!!.toByteArray().size && it.isWritable) {
                        it.writeNdefMessage(nfcMessage)
                    }
                } finally {
                    it.close()
                }
            }
        } catch (ex: Exception) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(ex);
        }
    }
}
