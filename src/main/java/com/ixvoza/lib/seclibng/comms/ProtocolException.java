package com.ixvoza.lib.seclibng.comms;

/**
 * A failed send. Not an IOException, so CommonUtils' own I/O catch does not take it.
 */
public class ProtocolException extends Exception {

    public ProtocolException(final String message) {
        super(message);
    }
}
