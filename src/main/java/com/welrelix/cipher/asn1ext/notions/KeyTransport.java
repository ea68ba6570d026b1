/*
 * Holds a GOST key transport structure, either decoded from DER or built from its parts. Both
 * constructors end in parse, which checks the shape and copies five items into fields that the
 * getters return: the encrypted key, its MAC, the parameter OID, the ephemeral public key info and
 * the UKM. The build path therefore validates its own output exactly as it validates decoded
 * input.
 */
package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.ContextSpecific;
import com.welrelix.asn1.ObjectIdentifier;
import com.welrelix.asn1.OctetString;
import com.welrelix.asn1.Quantum;
import com.welrelix.asn1.Sequence;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

/**
 * The object for GostR3410-KeyTransport (RFC 4490):<p>
 * SEQUENCE { SEQUENCE { encryptedKey OCTET STRING, macKey OCTET STRING },
 * [0] { encryptionParamSet OID, [0] ephemeral SubjectPublicKeyInfo, ukm OCTET STRING } }.<p>
 */
public class KeyTransport extends Sequence {
    private byte[] sessionKey;
    private byte[] sessionKeyMac;
    private String encryptOID;
    private SubjectPublicKeyInfo publicKeyInfo;
    private byte[] ukm;

    public KeyTransport(byte[] der) throws Asn1Exception {
        super(der, 0);
        parse();
    }

    /**
     * Only the first two elements of key, its algorithm and key BIT STRING, go into the [0]
     * wrapper; parse later turns them back into a SubjectPublicKeyInfo.
     */
    public KeyTransport(byte[] encryptedKey, byte[] macKey, String encryptOID, SubjectPublicKeyInfo key, byte[] ukm)
            throws Asn1Exception {
        super(2);
        Sequence encrypted = new Sequence(2);
        encrypted.set(0, new OctetString(encryptedKey));
        encrypted.set(1, new OctetString(macKey));

        ContextSpecific ephemeral = new ContextSpecific((byte) 0);
        ephemeral.add(key.get(0));
        ephemeral.add(key.get(1));

        ContextSpecific parameters = new ContextSpecific((byte) 0);
        parameters.add(new ObjectIdentifier(encryptOID));
        parameters.add(ephemeral);
        parameters.add(new OctetString(ukm));

        set(0, encrypted);
        set(1, parameters);
        // Fills the fields from the elements just set, so both constructors leave the getters in
        // the same state.
        parse();
    }

    private void parse() throws Asn1ExtException {
        if (size() < 2 || !(get(0) instanceof Sequence) || !(get(1) instanceof ContextSpecific)) {
            throw new Asn1ExtException("Неверная структура транспортного ключа%1.", "");
        }
        // An optional maskKey [0] may stand between the encrypted key and its MAC.
        Sequence encrypted = (Sequence) get(0);
        if (encrypted.size() < 2 || !(encrypted.get(0) instanceof OctetString)
                || !(encrypted.get(encrypted.size() - 1) instanceof OctetString)) {
            throw new Asn1ExtException("Неверная структура транспортного ключа%1.", ", зашифрованный ключ");
        }
        sessionKey = ((OctetString) encrypted.get(0)).getOctetString();
        // The MAC is read from the last element rather than index 1, so a three-element SEQUENCE
        // that carries the optional mask key still yields the right MAC.
        sessionKeyMac = ((OctetString) encrypted.get(encrypted.size() - 1)).getOctetString();

        ContextSpecific parameters = (ContextSpecific) get(1);
        if (parameters.size() < 3 || !(parameters.get(0) instanceof ObjectIdentifier)
                || !(parameters.get(1) instanceof ContextSpecific) || !(parameters.get(2) instanceof OctetString)) {
            throw new Asn1ExtException("Неверная структура транспортного ключа%1.", ", параметры");
        }
        encryptOID = ((ObjectIdentifier) parameters.get(0)).toPrintableString();
        ContextSpecific ephemeral = (ContextSpecific) parameters.get(1);
        // The elements of the [0] wrapper are copied into a plain SEQUENCE so that
        // SubjectPublicKeyInfo can check and wrap them. A wrapper with fewer than two elements, or
        // with the wrong types, makes that constructor throw.
        Quantum[] keyInfo = new Quantum[ephemeral.size()];
        for (int i = 0; i < keyInfo.length; i++) {
            keyInfo[i] = ephemeral.get(i);
        }
        publicKeyInfo = new SubjectPublicKeyInfo(new Sequence(keyInfo));
        ukm = ((OctetString) parameters.get(2)).getOctetString();
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public byte[] getSessionKeyMac() {
        return sessionKeyMac;
    }

    public String getEncryptOID() {
        return encryptOID;
    }

    public byte[] getUKM() {
        return ukm;
    }

/**
 * Retrieves the sender's public key.
 * @return the 64 key bytes.
 */
    public byte[] getPublicKey() {
        return publicKeyInfo.getKey();
    }

    /**
     * Gives the first OID in the ephemeral key's algorithm parameters, or null when that position
     * holds no OID.
     */
    public String getPublicKey_keyExchangeParam_1_OID() {
        return publicKeyInfo.getAlgorithm().getParameterOID(0);
    }

    public String getPublicKey_keyExchangeParam_2_OID() {
        return publicKeyInfo.getAlgorithm().getParameterOID(1);
    }

}
