/*
 * Wraps a decoded CMS KeyTransRecipientInfo SEQUENCE and checks its shape. It then replaces the
 * issuer Name and the key encryption AlgorithmIdentifier elements in place with their typed
 * notions, so later callers of get(2) and rid.get(0) see those classes. The issuer serial number
 * is kept in a field for its getter.
 */
package com.welrelix.cipher.asn1ext;

import com.welrelix.asn1.Sequence;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.welrelix.cipher.asn1ext.notions.Name;

/**
 * CMS KeyTransRecipientInfo: version, rid IssuerAndSerialNumber { issuer, serialNumber },
 * keyEncryptionAlgorithm and encryptedKey.
 */
public class RecipientInfo extends Sequence {

    private com.welrelix.asn1.Integer issuerSerialNumber = null;

    public RecipientInfo(Sequence seq) throws Asn1ExtException {
        super(seq);

        // At least four elements are needed: version, rid, algorithm and encryptedKey. Elements 0
        // and 3 are not type checked.
        if (size() < 4 || !(get(1) instanceof Sequence) || !(get(2) instanceof Sequence)) {
            throw new Asn1ExtException("Неверная структура получателя%1.", "");
        }
        Sequence rid = (Sequence) get(1);
        if (rid.size() < 2 || !(rid.get(0) instanceof Sequence) || !(rid.get(1) instanceof com.welrelix.asn1.Integer)) {
            throw new Asn1ExtException("Неверная структура получателя%1.", ", издатель и серийный номер");
        }
        rid.set(0, new Name((Sequence) rid.get(0)));
        issuerSerialNumber = (com.welrelix.asn1.Integer) rid.get(1);
        set(2, new AlgorithmIdentifier((Sequence) get(2)));
    }

    public com.welrelix.asn1.Integer getIssuerSerialNumber() {
        return issuerSerialNumber;
    }

}
