package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.BitString;

/**
 * The object for a signature BIT STRING.<p>
 */
public class Signature extends BitString {

    public Signature(BitString bitString) {
        super(bitString);
    }

    /**
     * Wraps the signature bytes with 0 unused bits.
     */
    public Signature(byte[] signature) {
        super(signature, (byte) 0);
    }

}
