package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.ObjectIdentifier;
import com.welrelix.asn1.OctetString;
import com.welrelix.asn1.Sequence;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

/**
 * The object for "microsoft certificate template" extension.<p>
 * The extension consists of the template OID and version numbers.<p>
 * See {@linkplain com.welrelix.cipher.asn1ext.X509certificate} and 
 * {@linkplain com.welrelix.cipher.asn1ext.notions.Extension}.<p>
 */
public class CertificateTemplate extends Extension {

    /**
     * Default OID for user certificate template.
     */
    public static final String DEFAULT_USER_TEMPLATE = "1.2.643.2.2.46.0.8";

    /**
     * Wraps an extension that was already parsed.
     */
    public CertificateTemplate(Sequence seq) throws Asn1ExtException {
        super(seq);
    }

/**
 * Create "microsoft certificate template" extension with specified template OID.
 * The template version numbers are fixed: major = 1, minor = 0.
 * @param userTemplate the template OID to encode to extension.
 * @throws com.welrelix.asn1.Asn1Exception if any errors were encountered.
 */
    public CertificateTemplate(String userTemplate) throws Asn1Exception {
        // The OID is fixed and the extension is marked non-critical. The value is the serialized
        // template SEQUENCE placed in an OCTET STRING.
        super("1.3.6.1.4.1.311.21.7", false, new OctetString(createTemplate(userTemplate).serialize()));
    }

    /**
     * Builds SEQUENCE { template OID, major 1, minor 0 }. userTemplate must be a dotted OID string
     * such as DEFAULT_USER_TEMPLATE.
     */
    private static Sequence createTemplate(String userTemplate) {
        Sequence seq = new Sequence(3);
        seq.set(0, new ObjectIdentifier(userTemplate)); // user template
        seq.set(1, new com.welrelix.asn1.Integer(1)); // major
        seq.set(2, new com.welrelix.asn1.Integer(0)); // minor
        return seq;
    }

}
