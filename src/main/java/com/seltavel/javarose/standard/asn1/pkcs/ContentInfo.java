/*
 * ContentInfo under this package's type, built from a content type OID and any ASN.1 content, so
 * that SignedData can return it from getContentInfo.
 */
package com.seltavel.javarose.standard.asn1.pkcs;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;

/** A PKCS#7 ContentInfo (SpongyCastle's). */
public class ContentInfo extends org.spongycastle.asn1.pkcs.ContentInfo {
    public ContentInfo(ASN1ObjectIdentifier contentType, ASN1Encodable content) {
        super(contentType, content);
    }
}
