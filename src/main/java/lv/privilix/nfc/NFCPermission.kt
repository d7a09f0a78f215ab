/*
 * Three permission states, each with an integer code; PENDING is -1.
 */
package lv.privilix.nfc

enum class NFCPermission(val value: Int) {
    GRANTED(1),
    PENDING(-1),
    REJECTED(0)
}
