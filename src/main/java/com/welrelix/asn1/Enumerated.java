/*
 * Holds an ASN.1 ENUMERATED value as its raw content bytes, read as a signed big-endian integer.
 * An instance can be built from an int, from a hex string, as a copy, or by decoding a byte array
 * at an offset or a stream whose tag byte was already read. Decoding checks the tag, reads the
 * length through decodePrefix and copies exactly that many bytes. serialize wraps the bytes with
 * encodeData, and the XML form writes them as hex.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.w3c.dom.Element;

public class Enumerated
        extends Atom {
    public Enumerated() {
        prefix.type = ENUMERATED;
    }

    /**
     * Shares the prefix object and the value array with the source rather than copying them.
     */
    protected Enumerated(Enumerated enumerated) {
        prefix = enumerated.prefix;
        value = enumerated.value;
    }

    public Enumerated(int value) {
        prefix.type = ENUMERATED;
        // toByteArray gives the shortest two's-complement form, for example 5 becomes {0x05}, 255
        // becomes {0x00, 0xFF} and -1 becomes {0xFF}.
        this.value = BigInteger.valueOf(value).toByteArray();
    }

    public Enumerated(byte[] value, int offset)
            throws Asn1Exception {
        decode(value, offset);
    }

    public Enumerated(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        decode(type, is);
    }

    public Enumerated(String hexValue) {
        prefix.type = ENUMERATED;
        value = hexToBytes(hexValue);
    }

    static Atom create(byte[] content, int offset)
            throws Asn1Exception {
        return new Enumerated(content, offset);
    }

    /**
     * Reads exactly length bytes, looping because a read may return fewer. The buffer is capped at
     * 8192 so a large declared length is not allocated all at once, and end of stream before
     * length bytes raises UNEXPECTIT_END_OF_DATA.
     */
    private static byte[] readValue(InputStream is, int length)
            throws Asn1Exception,
            IOException {
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int n = is.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0) {
                throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    static Atom create(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        return new Enumerated(type, is);
    }

    /**
     * Returns null when no content was decoded; otherwise it reads the bytes as a signed value, so
     * {0xFF} gives -1.
     */
    public BigInteger intValue() {
        BigInteger iv = null;
        if (value != null) {
            iv = new BigInteger(value);
        }
        return iv;
    }

    public byte[] serialize() {
        return encodeData(value);
    }

    public void serialize(Element parent)
            throws Asn1Exception {
        createChild(parent,
                    getClass().getSimpleName(),
                    toPrintableString());
    }

    private void decode(byte[] content, int offset)
            throws Asn1Exception {
        value = null;

        if (content[offset] != ENUMERATED) {
            throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(ENUMERATED));
        }

        decodePrefix(content, offset);
        // A zero length leaves value null; otherwise the declared length must fit in the bytes
        // left after the header.
        if (prefix.dataLength > 0) {
            if (content.length - offset - prefix.size < prefix.dataLength) {
                throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
            }
            value = new byte[prefix.dataLength];
            System.arraycopy(content, offset + prefix.size, value, 0, prefix.dataLength);
        }
    }

    private void decode(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        value = null;

        if (type != ENUMERATED) {
            throw new Asn1Exception(Errors.INVALID_TAG,
                                    String.valueOf(type),
                                    String.valueOf(ENUMERATED));
        }

        decodePrefix(type, is);
        if (prefix.dataLength > 0) {
            value = readValue(is, prefix.dataLength);
        }
    }

    /**
     * Returns an empty string when value is null.
     */
    public String toPrintableString() {
        String string = "";
        if (value != null) {
            string = bytesToHex(value);
        }
        return string;
    }
}
