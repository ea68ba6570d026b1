/*
 * Parses DER bytes from offset 0 into a certificate SEQUENCE and checks that it starts with two
 * SEQUENCEs followed by a BIT STRING. It then swaps the first two for CertificateInfo and
 * AlgorithmIdentifier notions, and keeps the CertificateInfo for getCertificateInfo.
 */
package com.welrelix.cipher.asn1ext;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Types;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.welrelix.cipher.asn1ext.notions.CertificateInfo;

/**
 * X.509 certificate: a SEQUENCE of tbsCertificate, signatureAlgorithm and signatureValue.
 */
public class X509certificate extends Sequence {

    private CertificateInfo certificateInfo = null;

    public X509certificate(byte[] der) throws Asn1Exception {
        super(der, 0);

        // Extra trailing elements are accepted, since only the first three are checked.
        if (size() < 3 || get(0).getType() != Types.SEQUENCE || get(1).getType() != Types.SEQUENCE || get(2).getType() != Types.BITSTRING) {
            throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", "");
        }
        set(0, certificateInfo = new CertificateInfo((Sequence) get(0)));
        set(1, new AlgorithmIdentifier((Sequence) get(1)));
    }

    public CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

}
