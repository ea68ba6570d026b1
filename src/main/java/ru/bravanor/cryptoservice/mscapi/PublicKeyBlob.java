/*
 * Converts a GOST public key between the blob byte layout and its parts: two parameter-set OID
 * strings and the raw key bytes. The X509certificate and PKCS10 constructors both reduce to a
 * SubjectPublicKeyInfo's algorithm and key, and take algorithm parameters 0 and 1 as the two OIDs.
 * parse and serialize mirror each other over the fixed 16-byte header, a DER SEQUENCE of the two
 * OIDs, and the trailing key.
 */
package ru.bravanor.cryptoservice.mscapi;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.ObjectIdentifier;
import com.welrelix.asn1.Sequence;
import com.welrelix.cipher.asn1ext.PKCS10;
import com.welrelix.cipher.asn1ext.X509certificate;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.welrelix.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A GOST R 34.10-2001 public key in the MS CryptoAPI PUBLICKEYBLOB layout, DWORDs little-endian:
 * PUBLICKEYSTRUC (PUBLICKEYBLOB, version 0x20, ALG_ID 0xaa24), magic "MAG1", 512 bits, the DER
 * SEQUENCE of the key exchange and digest parameter set OIDs, then the 64 key bytes.
 */
public class PublicKeyBlob {

    private static final byte[] HEADER = {
        0x06, 0x20, 0x00, 0x00, 0x24, (byte) 0xaa, 0x00, 0x00, 0x4d, 0x41, 0x47, 0x31, 0x00, 0x02, 0x00, 0x00
    };

    public final String oid_key_exch;

    public final String oid_cp_param;

    public final byte[] publicKey;

    public PublicKeyBlob(String keyExchOID, String cpParamOID, byte[] key) {
        this.oid_key_exch = keyExchOID;
        this.oid_cp_param = cpParamOID;
        this.publicKey = key;
    }

    /**
     * The subject key of a certificate.
     */
    public PublicKeyBlob(X509certificate x509) {
        this(x509.getCertificateInfo().getPublicKeyIdentifiers(), x509.getCertificateInfo().getPublicKey());
    }

    /**
     * The subject key of a certification request.
     */
    public PublicKeyBlob(PKCS10 p10) {
        this(p10.getCertificationRequestInfo().getSubjectPublicKeyInfo());
    }

    private PublicKeyBlob(SubjectPublicKeyInfo info) {
        this(info.getAlgorithm(), info.getKey());
    }

    private PublicKeyBlob(AlgorithmIdentifier algorithm, byte[] key) {
        this(algorithm.getParameterOID(0), algorithm.getParameterOID(1), key);
    }

    public static PublicKeyBlob parse(byte[] blob) throws Asn1Exception {
        // The test uses <=, so at least one byte must follow the header before the SEQUENCE is
        // decoded; a blob of exactly 16 bytes is rejected.
        if (blob.length <= HEADER.length || !Arrays.equals(HEADER, Arrays.copyOf(blob, HEADER.length))) {
            throw new Asn1Exception("Неверный формат PUBLICKEYBLOB.");
        }
        Sequence params = new Sequence(blob, HEADER.length);
        if (params.size() < 2 || !(params.get(0) instanceof ObjectIdentifier) || !(params.get(1) instanceof ObjectIdentifier)) {
            throw new Asn1Exception("Неверный формат PUBLICKEYBLOB.");
        }
        // The key starts where the SEQUENCE ends. That length comes from re-serializing the
        // decoded SEQUENCE, so the offset matches the input only when the SEQUENCE re-encodes to
        // the same byte count. Every byte after it, however many there are, becomes the key.
        int keyOffset = HEADER.length + params.serialize().length;
        return new PublicKeyBlob(params.get(0).toPrintableString(), params.get(1).toPrintableString(),
                Arrays.copyOfRange(blob, keyOffset, blob.length));
    }

    /**
     * Writes the layout that parse reads: header, then a two-element SEQUENCE of the OIDs, then
     * the key bytes as they are.
     */
    public byte[] serialize() throws Asn1Exception {
        Sequence params = new Sequence(2);
        params.set(0, new ObjectIdentifier(oid_key_exch));
        params.set(1, new ObjectIdentifier(oid_cp_param));
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.writeBytes(HEADER);
        blob.writeBytes(params.serialize());
        blob.writeBytes(publicKey);
        return blob.toByteArray();
    }
}
