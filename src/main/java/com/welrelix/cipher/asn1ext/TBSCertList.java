package com.welrelix.cipher.asn1ext;

import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Types;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.welrelix.cipher.asn1ext.notions.Name;

/**
 * The signed part of a CRL: version (optional), signature, issuer, thisUpdate, nextUpdate
 * (optional), revokedCertificates (optional), crlExtensions [0] (optional).
 */
public class TBSCertList extends Sequence {

    public TBSCertList(Sequence seq) throws Asn1ExtException {
        super(seq);

        // The version INTEGER is optional.
        int index = (size() > 0 && get(0).getType() == Types.INTEGER) ? 1 : 0;
        if (size() < index + 3 || get(index).getType() != Types.SEQUENCE || get(index + 1).getType() != Types.SEQUENCE) {
            throw new Asn1ExtException("Неверная структура CRL.");
        }
        set(index, new AlgorithmIdentifier((Sequence) get(index)));
        set(index + 1, new Name((Sequence) get(index + 1)));
    }

}
