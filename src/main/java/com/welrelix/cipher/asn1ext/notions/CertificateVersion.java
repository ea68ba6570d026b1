package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.ContextSpecific;

import java.math.BigInteger;

/**
 * The object for X.509 certificate versions.<p>
 * See {@linkplain com.welrelix.cipher.asn1ext.notions.CertificateInfo}.<p>
 */
public class CertificateVersion extends ContextSpecific {
    private com.welrelix.asn1.Integer version = null;

    /**
     * version stays null when cs is empty or its first element is not an Integer. Both getters
     * then return "unknown".
     */
    public CertificateVersion(ContextSpecific cs) {
        super(cs);
        if (cs.size() > 0 && cs.get(0) instanceof com.welrelix.asn1.Integer) {
            version = (com.welrelix.asn1.Integer) cs.get(0);
        }
    }

/**
 * Retrieves the certificate version string.
 * @return the certificate version string.
 */
    public String getVersion() {
        String v = "unknown";
        if (version != null) {
            // BigInteger.intValue keeps only the low 32 bits, so very large encoded values wrap.
            BigInteger bi = version.intValue();
            if (bi != null) {
                v = "" + bi.intValue();
            }
        }
        return v;
    }

/**
 * Retrieves the certificate readable version name.
 * @return the certificate version name.
 */
    @Override
    public String toPrintableString() {
        String v = "unknown";
        if (version != null) {
            BigInteger bi = version.intValue();
            if (bi != null) {
                int iv = bi.intValue();
                // X.509 stores the version minus one, so 2 prints "V3". Values above 2 stay
                // "unknown" here, while getVersion still returns the raw number.
                switch (iv) {
                    case 0:
                        v = "V1";
                        break;
                    case 1:
                        v = "V2";
                        break;
                    case 2:
                        v = "V3";
                        break;
                }
            }
        }
        return v;
    }

}
