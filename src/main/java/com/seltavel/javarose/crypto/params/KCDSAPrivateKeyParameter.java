package com.seltavel.javarose.crypto.params;

import java.security.PrivateKey;

/** A KCDSA private key. */
public abstract class KCDSAPrivateKeyParameter implements PrivateKey {
}
