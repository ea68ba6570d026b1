package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.Sequence;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

/**
 * The object for PKCS#10 CertificationRequestInfo: version, subject, subjectPKInfo and
 * attributes [0].<p>
 */
public class CertificationRequestInfo extends Sequence {
    private SubjectPublicKeyInfo subjectPKInfo = null;

    /**
     * An empty request info, held by a new PKCS10 until it is set.
     */
    public CertificationRequestInfo() {
    }

    public CertificationRequestInfo(Sequence seq) throws Asn1ExtException {
        super(seq);
        if (size() < 3 || !(get(0) instanceof com.welrelix.asn1.Integer) || !(get(1) instanceof Sequence)
                || !(get(2) instanceof Sequence)) {
            throw new Asn1ExtException("Неверная структура PKCS#10 данных.");
        }
        set(1, new Name((Sequence) get(1)));
        set(2, subjectPKInfo = new SubjectPublicKeyInfo((Sequence) get(2)));
    }

    public CertificationRequestInfo(byte[] der) throws Asn1Exception {
        this(new Sequence(der, 0));
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return subjectPKInfo;
    }

}
