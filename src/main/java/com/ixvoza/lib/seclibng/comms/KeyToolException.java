/*
 * IOException subtype whose constructor logs each error, with its cause, as it is created.
 */
package com.ixvoza.lib.seclibng.comms;

import java.io.IOException;

public class KeyToolException extends IOException {

    public KeyToolException(final String message, final Throwable cause) {
        super(message, cause);
        // The cause must not be null, because its message is read for the log entry.
        Logger.errorWithThrowable(message, cause.getMessage(), cause);
    }

}
