package com.seltavel.javarose.standard.asn1.oiw;

/** OIW's object identifiers (SpongyCastle's). */
public interface OIWObjectIdentifiers extends org.spongycastle.asn1.oiw.OIWObjectIdentifiers {
}
