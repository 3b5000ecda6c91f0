package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

/** A connection of KSNet that cannot be opened or closed. */
public class KSNetException extends RSKSWException {

    public static final int ERR_NET = -8714;

    public KSNetException(String message) {
        super(ERR_NET, message);
    }
}
