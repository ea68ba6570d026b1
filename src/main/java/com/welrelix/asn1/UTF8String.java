/*
 * Holds a UTF8String value as UTF-8 bytes and converts it between those bytes, a Java string, an
 * encoded byte form and an XML element. Decoding checks the tag byte and reads the header through
 * decodePrefix. It then copies exactly dataLength content bytes from an array or a stream. A zero
 * length leaves value null, which toPrintableString reports as an empty string. The static create
 * methods let a factory build instances from a tag.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

public class UTF8String extends Atom
{

    public UTF8String(String string) throws Asn1Exception
    {
        super();
        
        prefix.type = UTF8STRING;
        value = encodeUTF8(string);
    }
    
    /**
     * Shares the other instance's prefix and byte array rather than copying them.
     */
    protected UTF8String(UTF8String utf)
    {
        this.prefix = utf.prefix;
        this.value = utf.value;
    }
    
    public UTF8String(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        decode(value, offset);
    }

    public UTF8String(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        decode(firstByte, istream);
    }
    
    static Atom create(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        return new UTF8String(value, offset);
    }
    
    static Atom create(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        return new UTF8String(firstByte, istream);
    }

    @Override
    public byte[] serialize()
    {
        return encodeData(value);
    }

    @Override
    public String toPrintableString() throws Asn1Exception
    {
        String printableString = "";
        
        if ( value != null )
        {
            printableString = decodeUTF8(value);
        }
        
        return printableString;
    }
    
    private void decode(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        this.value = null;
        if ( UTF8STRING != value[offset] )
        {
            throw new Asn1Exception(Errors.INVALID_TAG, 
                    String.valueOf(value[offset]), String.valueOf(UTF8STRING));
        }
        
        decodePrefix(value, offset);
        
        if ( prefix.dataLength > 0 )
        {
            // Rejects a declared length longer than the bytes after the header. For example,
            // offset 4 in a 12-byte array with a 2-byte header leaves 6 bytes, so a length of 7
            // fails.
            if ( prefix.dataLength > value.length - offset - prefix.size )
            {
                throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
            }
            this.value = new byte[prefix.dataLength];
            System.arraycopy(value, offset + prefix.size, this.value, 0, prefix.dataLength);
        }
        
    }
    
    private void decode(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        this.value = null;
        if ( UTF8STRING != firstByte )
        {
            throw new Asn1Exception(Errors.INVALID_TAG, 
                    String.valueOf(firstByte), String.valueOf(UTF8STRING));
        }
        
        decodePrefix(firstByte, istream);
        
        if ( prefix.dataLength > 0 )
        {
            this.value = readData(istream, prefix.dataLength);
        }
    }

    /**
     * Loops until exactly length bytes are read, because a stream may return fewer per call. The
     * buffer never exceeds 8192 bytes, and a read of zero or less before completion raises the
     * end-of-data error.
     */
    private static byte[] readData(InputStream istream, int length) throws Asn1Exception, IOException
    {
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while ( remaining > 0 )
        {
            int n = istream.read(buffer, 0, Math.min(remaining, buffer.length));
            if ( n <= 0 )
            {
                throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * A null string makes getBytes throw, and that is wrapped as an Asn1Exception like any
     * encoding failure.
     */
    private byte[] encodeUTF8(String string) throws Asn1Exception
    {
        byte[] utf8 = null;
        try
        {
            utf8 = string.getBytes("UTF-8");
        }
        catch ( Exception x )
        {
            throw new Asn1Exception(Errors.ASCII_ENCODING_ERROR, x);
        }
        return utf8;
    }
    
    /**
     * This String constructor replaces malformed UTF-8 sequences rather than throwing, so bad
     * content bytes never reach the catch.
     */
    private String decodeUTF8(byte[] content) throws Asn1Exception
    {
        String utf8String = "";
        try
        {
            utf8String = new String(content, "UTF-8");
        }
        catch ( Exception x )
        {
            throw new Asn1Exception(Errors.UTF8_DECODING_ERROR, x);
        }
        return utf8String;
    }

    /**
     * Adds one child element named after the runtime class, holding the decoded text.
     */
    @Override
    public void serialize(Element parent) throws Asn1Exception
    {
        createChild(parent, getClass().getSimpleName(), toPrintableString());
    }

}
