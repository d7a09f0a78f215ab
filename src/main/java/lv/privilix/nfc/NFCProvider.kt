/*
 * Common contract for reader sources: tag ID stream, permission state, availability and a healing
 * switch.
 */
package lv.privilix.nfc

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

interface NFCProvider {
    fun getObserver(): Observable<String>
    fun getPermissionsObserver(): BehaviorSubject<NFCPermission>
    fun isAvailable(): Boolean
    fun toggleHealing(enabled: Boolean)
}
