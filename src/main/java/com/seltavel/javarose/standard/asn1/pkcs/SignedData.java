/*
 * SignedData whose getInstance and getContentInfo return this package's types. getInstance lets
 * SpongyCastle parse the input and then rebuilds the structure field by field.
 */
package com.seltavel.javarose.standard.asn1.pkcs;

import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Set;

/** A PKCS#7 SignedData (SpongyCastle's). */
public class SignedData extends org.spongycastle.asn1.pkcs.SignedData {
    public SignedData(ASN1Integer version, ASN1Set digestAlgorithms, org.spongycastle.asn1.pkcs.ContentInfo contentInfo,
            ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
        super(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);
    }

    public static SignedData getInstance(Object obj) {
        // An object already of this class is returned as it is, with no parse.
        if (obj instanceof SignedData)
            return (SignedData) obj;
        org.spongycastle.asn1.pkcs.SignedData s = org.spongycastle.asn1.pkcs.SignedData.getInstance(obj);
        // All six fields pass on as SpongyCastle returned them, absent optional sets included.
        return new SignedData(s.getVersion(), s.getDigestAlgorithms(), s.getContentInfo(), s.getCertificates(),
                s.getCRLs(), s.getSignerInfos());
    }

    @Override
    public ContentInfo getContentInfo() {
        org.spongycastle.asn1.pkcs.ContentInfo info = super.getContentInfo();
        // Rewrapped on every call, so callers get this package's ContentInfo with the same type
        // and content.
        return new ContentInfo(info.getContentType(), info.getContent());
    }
}
