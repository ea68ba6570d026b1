/*
 * Wraps a decoded RDN SET but reads only its first AttributeTypeAndValue, keeping the attribute
 * OID and the raw value. Further attributes of a multi-valued RDN stay in the set, but no getter
 * reads them. The getters give the dotted OID, the value's type byte and Java class name, the
 * OIDLib name and printable text.
 */
package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.ObjectIdentifier;
import com.welrelix.asn1.OIDLib;
import com.welrelix.asn1.Quantum;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Set;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

/**
 * The object for X.509 RelativeDistinguishedName: a SET of AttributeTypeAndValue { OID, value },
 * read from its first attribute.<p>
 */
public class RelativeDistinguishedName extends Set {
    private ObjectIdentifier type;
    private Quantum value;

    public RelativeDistinguishedName(Set set) throws Asn1ExtException {
        super(set);
        if (size() < 1 || !(get(0) instanceof Sequence)) {
            throw new Asn1ExtException("Неверная структура имени%1.", ", атрибут");
        }
        Sequence attribute = (Sequence) get(0);
        // Elements after the value are ignored, and the value itself may be of any ASN.1 type.
        if (attribute.size() < 2 || !(attribute.get(0) instanceof ObjectIdentifier)) {
            throw new Asn1ExtException("Неверная структура имени%1.", ", атрибут");
        }
        type = (ObjectIdentifier) attribute.get(0);
        value = attribute.get(1);
    }

    public String getOID() {
        return type.toPrintableString();
    }

    public byte getValueType() {
        return value.getType();
    }

    public String getTypeName() {
        return value.getClass().getSimpleName();
    }

    public String getName() {
        return OIDLib.getOIDName(getOID());
    }

    public String getAttributeValue() throws Asn1Exception {
        return value.toPrintableString();
    }

}
