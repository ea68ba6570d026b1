package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.BitString;

/**
 * The object for an RSA public key BIT STRING. It is not a {@link PublicKey}, so
 * {@link CertificateInfo#getPublicKey()} gives null for it.<p>
 */
public class RSAPublicKey extends BitString {

    public RSAPublicKey(BitString bitString) {
        super(bitString);
    }

}
