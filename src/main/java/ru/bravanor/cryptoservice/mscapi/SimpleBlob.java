package ru.bravanor.cryptoservice.mscapi;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A GOST 28147-89 session key wrapped for one recipient, in the MS CryptoAPI SIMPLEBLOB layout,
 * DWORDs little-endian: BLOBHEADER (SIMPLEBLOB, version 0x20, ALG_ID 0x661e), magic 0x374a51fd,
 * ALG_ID 0x661e, then sv (the UKM, 8 bytes), the encrypted key (32), its MAC (4) and the DER OID
 * of the encryption parameter set.
 */
public class SimpleBlob {

    private static final byte[] HEADER = {
        0x01, 0x20, 0x00, 0x00, 0x1e, 0x66, 0x00, 0x00, (byte) 0xfd, 0x51, 0x4a, 0x37, 0x1e, 0x66, 0x00, 0x00
    };

    private static final int SV_SIZE = 8;

    private static final int KEY_SIZE = 32;

    private static final int MAC_SIZE = 4;

    public final byte[] sv;

    public final byte[] encryptedKey;

    public final byte[] macKey;

    public final String encryptOID;

    public SimpleBlob(byte[] sv, byte[] encryptedKey, byte[] macKey, String encryptOID) {
        this.sv = sv;
        this.encryptedKey = encryptedKey;
        this.macKey = macKey;
        this.encryptOID = encryptOID;
    }

    public SimpleBlob(byte[] blob) throws Asn1Exception {
        int offset = HEADER.length;
        if (blob.length <= offset + SV_SIZE + KEY_SIZE + MAC_SIZE || !Arrays.equals(HEADER, Arrays.copyOf(blob, offset))) {
            throw new Asn1Exception("Неверный формат SIMPLEBLOB.");
        }
        sv = Arrays.copyOfRange(blob, offset, offset += SV_SIZE);
        encryptedKey = Arrays.copyOfRange(blob, offset, offset += KEY_SIZE);
        macKey = Arrays.copyOfRange(blob, offset, offset += MAC_SIZE);
        encryptOID = new ObjectIdentifier(blob, offset).toPrintableString();
    }

    public byte[] serialize() {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.writeBytes(HEADER);
        blob.writeBytes(sv);
        blob.writeBytes(encryptedKey);
        blob.writeBytes(macKey);
        blob.writeBytes(new ObjectIdentifier(encryptOID).serialize());
        return blob.toByteArray();
    }
}
