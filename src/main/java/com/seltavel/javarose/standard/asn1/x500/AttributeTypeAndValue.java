/*
 * Wraps SpongyCastle's attribute type-and-value pair so that callers get this package's subclass,
 * whatever form the input arrives in.
 */
package com.seltavel.javarose.standard.asn1.x500;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;

/** A type and its value, here a PKCS#9 attribute (SpongyCastle's AttributeTypeAndValue). */
public class AttributeTypeAndValue extends org.spongycastle.asn1.x500.AttributeTypeAndValue {
    public AttributeTypeAndValue(ASN1ObjectIdentifier type, ASN1Encodable value) {
        super(type, value);
    }

    /**
     * An instance of this class comes back unchanged; anything else is parsed by SpongyCastle and
     * rebuilt from its type and value.
     */
    public static AttributeTypeAndValue getInstance(Object obj) {
        if (obj instanceof AttributeTypeAndValue)
            return (AttributeTypeAndValue) obj;
        org.spongycastle.asn1.x500.AttributeTypeAndValue a = org.spongycastle.asn1.x500.AttributeTypeAndValue.getInstance(obj);
        return new AttributeTypeAndValue(a.getType(), a.getValue());
    }
}
