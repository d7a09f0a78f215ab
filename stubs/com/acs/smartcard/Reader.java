// Stand-in for the ACS smart-card reader library, which drives a USB device: it supports the
// devices of vendor 0x72F, opens one, tells its listener when a card is laid on it and answers
// control() from that card. layCard is the device's side: a card put on the reader.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reader {
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    private static final int VENDOR_ID = 0x72F;
    private static final byte[] GET_DATA_UID = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
    private static final byte[] SUCCESS = {(byte) 0x90, 0x00};
    private static final byte[] INSTRUCTION_NOT_SUPPORTED = {0x6D, 0x00};
    private static final List<Reader> OPEN_READERS = new CopyOnWriteArrayList<>();

    private OnStateChangeListener listener;
    private UsbDevice device;
    private byte[] cardUid;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    public Reader(UsbManager manager) {
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID;
    }

    public void open(UsbDevice device) {
        this.device = device;
        OPEN_READERS.add(this);
    }

    public void close() {
        OPEN_READERS.remove(this);
        device = null;
        cardUid = null;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength,
                       byte[] outBuffer, int outBufferLength) throws ReaderException {
        if (device == null || cardUid == null) {
            throw new ReaderException(device == null ? "The reader is not opened" : "No card");
        }
        byte[] command = Arrays.copyOf(inBuffer, inBufferLength);
        byte[] answer = Arrays.equals(command, GET_DATA_UID) ? concat(cardUid, SUCCESS) : INSTRUCTION_NOT_SUPPORTED;
        if (answer.length > outBufferLength) {
            throw new ReaderException("The answer does not fit the buffer");
        }
        System.arraycopy(answer, 0, outBuffer, 0, answer.length);
        return answer.length;
    }

    /** The device's side: a card with this UID laid on the reader opened for the device. */
    public static void layCard(UsbDevice device, byte[] uid) {
        for (Reader reader : OPEN_READERS) {
            if (device.equals(reader.device)) {
                reader.cardUid = uid;
                if (reader.listener != null) {
                    reader.listener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
                }
            }
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
