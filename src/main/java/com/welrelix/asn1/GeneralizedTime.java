/*
 * Holds an ASN.1 GeneralizedTime as its raw content text and turns it into a Date on demand. It
 * can only be built by decoding, either from a byte array at an offset or from a stream whose tag
 * byte was already read, and it stores the content bytes only when there are at least two. getDate
 * parses them, toPrintableString formats the resulting Date for display, and both serialize forms
 * build on these.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class GeneralizedTime extends Atom implements Asn1Date {
    public GeneralizedTime(byte[] value, int offset)
            throws Asn1Exception {
        decode(value, offset);
    }

    public GeneralizedTime(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        decode(type, is);
    }

    static Atom create(byte[] content, int offset)
            throws Asn1Exception {
        return new GeneralizedTime(content, offset);
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192, tolerating short reads and failing
     * with UNEXPECTIT_END_OF_DATA if the stream ends early.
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
        return new GeneralizedTime(type, is);
    }

    /**
     * Formats in the default time zone and locale, with the quoted text after the year printed
     * literally; any parse failure in getDate propagates.
     */
    public String toPrintableString()
            throws Asn1Exception {
        return (new SimpleDateFormat("d MMM yyyy'г.' HH:mm:ss")).format(getDate());
    }

    /**
     * Because it goes through toPrintableString, content that does not parse makes the XML output
     * fail with INVALID_UTC_TIME_VALUE.
     */
    public void serialize(Element parent)
            throws Asn1Exception {
        createChild(parent,
                    getClass().getSimpleName(),
                    toPrintableString());
    }

    public byte[] serialize()
            throws Asn1Exception {
        return encodeData(value);
    }

    public Date getDate()
            throws Asn1Exception {
        Date d = null;
        try {
            // The bytes are turned into text with the platform default charset.
            String sd = new String(value);
            // A trailing Z is replaced with -0000 so that the Z pattern letter, which reads
            // numeric offsets such as +0300, can parse it. Only text laid out as yyyyMMddHHmmss
            // followed by an offset parses; anything else, including a null value, ends as
            // INVALID_UTC_TIME_VALUE.
            if (sd.substring(sd.length() - 1).equalsIgnoreCase("Z")) {
                sd = sd.substring(0, sd.length() - 1) + "-0000";
            }
            d = (new SimpleDateFormat("yyyyMMddHHmmssZ")).parse(sd);
        } catch (Exception x) {
            throw new Asn1Exception(Errors.INVALID_UTC_TIME_VALUE, x);
        }
        return d;
    }

    private void decode(byte[] content, int offset)
            throws Asn1Exception {
        value = null;

        if (content[offset] != GENERALIZEDTIME) {
            throw new Asn1Exception(Errors.INVALID_TAG,
                                    String.valueOf(content[offset]),
                                    String.valueOf(GENERALIZEDTIME));
        }

        decodePrefix(content, offset);
        // Content of one byte or none leaves value null, so a later getDate fails.
        if (prefix.dataLength > 1) {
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

        if (type != GENERALIZEDTIME) {
            throw new Asn1Exception(Errors.INVALID_TAG,
                                    String.valueOf(type),
                                    String.valueOf(GENERALIZEDTIME));
        }

        decodePrefix(type, is);
        if (prefix.dataLength > 1) {
            value = readValue(is, prefix.dataLength);
        }
    }
}
