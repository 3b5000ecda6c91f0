/*
 * UTCTime built from a Date through SpongyCastle's constructor.
 */
package com.seltavel.javarose.standard.asn1;

import java.util.Date;

/** An ASN.1 UTCTime (SpongyCastle's). */
public class DERUTCTime extends org.spongycastle.asn1.DERUTCTime {
    public DERUTCTime(Date time) {
        super(time);
    }
}
