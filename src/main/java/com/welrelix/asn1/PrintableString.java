/*
 * Holds a PrintableString value as ASCII bytes in the inherited value field and converts it
 * between those bytes, a Java string, an encoded byte form and an XML element. Decoding checks the
 * tag byte and lets decodePrefix fill prefix with the header size and content length. It then
 * copies exactly dataLength content bytes, either from an array or from a stream. Each decode
 * clears value first, so zero-length content leaves it null and toPrintableString then returns an
 * empty string. The static create methods let a factory build instances from a tag.
 */
package com.welrelix.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;

import org.w3c.dom.Element;

public class PrintableString extends Atom
{
    public PrintableString()
    {
        super();
        
        prefix.type = PRINTABLESTRING;
    }
    
    /**
     * Encodes the string with the ASCII charset; a null argument makes getBytes throw, and that is
     * reported as an Asn1Exception like any encoding failure.
     */
    public PrintableString(String string) throws Asn1Exception
    {
        super();
        
        prefix.type = PRINTABLESTRING;
        try
        {
            this.value = string.getBytes("ASCII");
        }
        catch ( Exception x )
        {
            throw new Asn1Exception(Errors.ASCII_DECODING_ERROR, x);
        }
    }
    
    /**
     * Parses the element whose tag byte sits at value[offset]; any bytes after that element's
     * content are ignored.
     */
    public PrintableString(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        decode(value, offset);
    }

    /**
     * The caller has already read the tag byte, so the stream must be positioned just after it.
     */
    public PrintableString(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        decode(firstByte, istream);
    }

    static Atom create(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        return new PrintableString(value, offset);
    }
    
    static Atom create(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        return new PrintableString(firstByte, istream);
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
            printableString = decodeASCII(value);
        }
        
        return printableString;
    }
    
    private void decode(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        this.value = null;
        if ( PRINTABLESTRING != value[offset] )
        {
            throw new Asn1Exception(Errors.INVALID_TAG, 
                    String.valueOf(value[offset]), String.valueOf(PRINTABLESTRING));
        }
        
        decodePrefix(value, offset);
        
        // A declared length of zero skips the copy and leaves value null.
        if ( prefix.dataLength > 0 )
        {
            // Worked bound: with a 10-byte array, offset 0, a 2-byte header and a declared length
            // of 9, only 8 content bytes remain, so 9 > 8 raises the end-of-data error before any
            // copy.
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
        if ( PRINTABLESTRING != firstByte )
        {
            throw new Asn1Exception(Errors.INVALID_TAG, 
                    String.valueOf(firstByte), String.valueOf(PRINTABLESTRING));
        }
        
        decodePrefix(firstByte, istream);
        
        if ( prefix.dataLength > 0 )
        {
            this.value = readData(istream, prefix.dataLength);
        }
    }

    /**
     * Reads exactly length bytes, looping because one read may return fewer bytes than asked. The
     * buffer is capped at 8192, so a length of 20000 arrives in pieces of at most 8192, 8192 and
     * 3616. A read that returns zero or less before the count is met raises the end-of-data error
     * instead of returning a short array.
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
     * Decodes through an ASCII reader in 32-character chunks until read reports end of stream.
     * Read failures are wrapped as Asn1Exception, while a failure in the final close is ignored so
     * it cannot replace the decoded result.
     */
    private String decodeASCII(byte[] content) throws Asn1Exception
    {
        String asciiString = "";
        ByteArrayInputStream  bais = new ByteArrayInputStream (content);
        InputStreamReader   isr = null;
        try
        {
            isr = new InputStreamReader(bais, "ASCII");
            StringBuilder   sb  = new StringBuilder ();
            char[]  buffer  = new char[32];
            int size;
            while ( (size = isr.read(buffer)) > 0  )
            {
                CharBuffer bb  = CharBuffer.wrap (buffer, 0, size);
                sb.append (bb);
            }
            asciiString = sb.toString ();
        }
        catch ( Exception x )
        {
            throw new Asn1Exception(Errors.ASCII_DECODING_ERROR, x);
        }
        finally
        {
            try
            {
                if ( isr  !=  null )
                {
                    isr.close ();
                }
            }
            catch ( Exception lx )
            {
            }
        }
        return asciiString;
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
