package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Set;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

/**
 * The object for X.509 Name: a SEQUENCE of RelativeDistinguishedName.<p>
 */
public class Name extends Sequence {

    public Name(Sequence seq) throws Asn1ExtException {
        super(seq);
        for (int i = 0; i < size(); i++) {
            if (!(super.get(i) instanceof Set)) {
                throw new Asn1ExtException("Неверная структура имени%1.", "");
            }
            set(i, new RelativeDistinguishedName((Set) super.get(i)));
        }
    }

    @Override
    public RelativeDistinguishedName get(int index) {
        return (RelativeDistinguishedName) super.get(index);
    }

/**
 * Finds the first RDN with the specified OID.
 * @param oid the dotted OID.
 * @return the found RDN, or null.
 */
    public RelativeDistinguishedName find(String oid) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getOID().equals(oid)) {
                return get(i);
            }
        }
        return null;
    }

}
