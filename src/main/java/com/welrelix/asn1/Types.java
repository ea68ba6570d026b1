/*
 * Tag byte values that the decoders compare against the first byte of each encoded element.
 */
package com.welrelix.asn1;

public interface Types
{
    
    public static final byte BMPSTRING = 0x1E;
    public static final byte BITSTRING = 0x03;
    public static final byte BOOLEAN = 0x01;
    /**
     * Context-specific class with the constructed bit set (0x80 | 0x20).
     */
    public static final byte CONTEXTSPECIFIC = (byte)0xA0;
    /**
     * Context-specific class, primitive form.
     */
    public static final byte CONTEXTDEFINE = (byte)0x80;
    public static final byte ENUMERATED = 0x0A;
    public static final byte IA5STRING = 0x16;
    public static final byte NUMERICSTRING = 0x12;
    public static final byte VISIBLESTRING = 0x1A;
    public static final byte INTEGER = 0x02;
    public static final byte NULL = 0x05;
    public static final byte OBJECTIDENTIFIER = 0x06;
    public static final byte OCTETSTRING = 0x04;
    public static final byte PRINTABLESTRING = 0x13;
    public static final byte UNIVERSALTIME = 0x17;
    public static final byte GENERALIZEDTIME = 0x18;
    /**
     * SEQUENCE and SET add the constructed bit 0x20 to their universal tag numbers 0x10 and 0x11.
     */
    public static final byte SEQUENCE = 0x30;
    public static final byte SET = 0x31;
    public static final byte UTF8STRING = 0x0C;
    
}
