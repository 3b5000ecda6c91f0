/*
 * The RSKSWException subtype that KSNet throws when it cannot open or close a connection, carrying
 * the error code and text.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

/** A connection to a server could not be made or closed. */
public class KSNetException extends RSKSWException {
    public KSNetException(int errorCode, String message) {
        super(errorCode, message);
    }
}
