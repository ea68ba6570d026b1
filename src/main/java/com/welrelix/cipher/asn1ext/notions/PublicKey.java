package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.BitString;
import com.welrelix.asn1.OctetString;

/**
 * The object for a GOST public key: a BIT STRING holding the DER OCTET STRING of the key.<p>
 */
public class PublicKey extends BitString {

    public PublicKey(BitString bitString) {
        super(bitString);
    }

/**
 * Retrieves the key held in the bits.
 * @return the octets of the OCTET STRING (64 bytes for GOST R 34.10-2001), or null when the bits
 * hold none.
 */
    public byte[] getKey() {
        byte[] key = null;
        byte[] bits = getBitString();
        if (bits != null && bits.length > 0 && bits[0] == 0x04) {
            try {
                key = new OctetString(bits, 0).getOctetString();
            } catch (Asn1Exception x) {
            }
        }
        return key;
    }

}
