package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.BitString;
import com.welrelix.asn1.OctetString;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Types;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

/**
 * The object for X.509 SubjectPublicKeyInfo: the key algorithm and a BIT STRING that holds the
 * DER OCTET STRING of a GOST public key (RFC 4491).<p>
 */
public class SubjectPublicKeyInfo extends Sequence {
    private AlgorithmIdentifier algorithm;
    private PublicKey publicKey;

    public SubjectPublicKeyInfo(AlgorithmIdentifier algorithm, byte[] key) {
        super(2);
        set(0, this.algorithm = algorithm);
        set(1, publicKey = new PublicKey(new BitString(new OctetString(key).serialize(), (byte) 0)));
    }

    public SubjectPublicKeyInfo(Sequence seq) throws Asn1ExtException {
        super(seq);
        if (size() < 2 || get(0).getType() != Types.SEQUENCE || get(1).getType() != Types.BITSTRING) {
            throw new Asn1ExtException("Неверная структура информации об открытом ключе.");
        }
        set(0, algorithm = new AlgorithmIdentifier((Sequence) get(0)));
        set(1, publicKey = new PublicKey((BitString) get(1)));
    }

    public AlgorithmIdentifier getAlgorithm() {
        return algorithm;
    }

/**
 * Retrieves the public key bytes.
 * @return the octets of the key, or null when the BIT STRING holds no OCTET STRING.
 */
    public byte[] getKey() {
        return publicKey.getKey();
    }

}
