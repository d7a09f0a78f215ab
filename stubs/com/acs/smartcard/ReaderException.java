// Stand-in for the ACS smart-card reader library (see Reader).
package com.acs.smartcard;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
