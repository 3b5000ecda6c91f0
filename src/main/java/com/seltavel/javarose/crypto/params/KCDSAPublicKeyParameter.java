package com.seltavel.javarose.crypto.params;

import java.security.PublicKey;

/** A KCDSA public key. */
public abstract class KCDSAPublicKeyParameter implements PublicKey {
}
