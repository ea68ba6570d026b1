/*
 * Represents a SET as a list of child values and converts it to and from encoded bytes and an XML
 * tree. It decodes the same way as Sequence: the header comes from decodePrefix, then
 * Factory.factory builds children until the definite length is used up or, for a length of -1, the
 * 00 00 end marker is reached. Children keep the order in which they were read or added. An inner
 * iterator walks the list by index through get.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Set extends Atom
{
    
    /**
     * Walks the outer set by index. next does not check hasNext, so calling it past the end raises
     * the list's IndexOutOfBoundsException, and removal is unsupported.
     */
    private class Iterator implements java.util.Iterator<Quantum>
    {
        
        private int i = 0;

        @Override
        public boolean hasNext()
        {
            return i < set.size();
        }

        @Override
        public Quantum next()
        {
            return get(i++);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
    }
    
    /**
     * Child values; null entries may appear and are skipped by both serializers.
     */
    protected List<Quantum> set;
    
    public Set()
    {
        super();
        
        set = new ArrayList<>();
        prefix.type = SET;
    }
    
    /**
     * Shares the given set's prefix and list, so additions made through either instance appear in
     * both.
     */
    protected Set(Set set)
    {
        super();
        
        this.prefix = set.prefix;
        this.set = set.set;
    }
    
    public Set(byte[] value, int offset) throws Asn1Exception
    {
        super();
        
        set = new ArrayList<>();
        decode(value, offset);
    }

    public Set(byte firstByte, InputStream istream) throws Asn1Exception, IOException
    {
        super();
        
        set = new ArrayList<>();
        decode(firstByte, istream);
    }
    
    static Atom create(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        return new Set(value, offset);
    }
    
    static Atom create(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        return new Set(firstByte, istream);
    }

    /**
     * Returns a fixed label, unlike Sequence, which returns its class name.
     */
    @Override
    public String toPrintableString()
    {
        return "SET";
    }
    
    public void add(Quantum val)
    {
        set.add(val);
    }

    public Quantum get(int index)
    {
        return set.get(index);
    }
    
    public void set(int index, Quantum quantum)
    {
        set.set(index, quantum);
    }

    public int size()
    {
        return set.size();
    }
    
    private void decode(
            byte[] in, 
            int offset) throws Asn1Exception
    {
        // The list is cleared before the tag check, so a wrong tag leaves the set empty.
        set.clear();
        if ( SET != in[offset] )
        {
            throw new Asn1Exception(Errors.INVALID_TAG, 
                    String.valueOf(in[offset]), String.valueOf(SET));
        }
        
        decodePrefix(in, offset);

        offset = offset + prefix.size;
        // -1 selects the indefinite form. The loop stops at the first pair of zero bytes or when
        // fewer than two bytes remain, and the latter is reported as end of data.
        if ( prefix.dataLength == -1 )
        {
            int dataLength = 0;
            Atom val;
            // read elements up to the end-of-contents marker 00 00
            while ( offset + 1 < in.length
                    && !((in[offset] & 0xFF) == 0 
                      && (in[offset + 1] & 0xFF) == 0) )
            {
                val = Factory.factory(in, offset);
                set.add(val);
                dataLength += val.prefix.getEncodedLength();
                offset += val.prefix.getEncodedLength();
            }
            if ( offset + 1 >= in.length )
            {
                throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
            }
            // The stored length becomes the sum of the children's encoded lengths, excluding the
            // end marker.
            this.prefix.dataLength = dataLength;
        }
        else
        {
            Atom val;
            // Rejects a declared length larger than the bytes left after the header.
            if ( prefix.dataLength < 0 || prefix.dataLength > in.length - offset )
            {
                throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
            }
            int endOfOffset = offset + prefix.dataLength;
            while ( offset < endOfOffset )
            {
                val = Factory.factory(in, offset);
                set.add(val);
                offset += val.prefix.getEncodedLength();
            }
        }
        
    }
    
    private void decode(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        set.clear();
        if ( SET != firstByte )
        {
            throw new Asn1Exception(Errors.INVALID_TAG, 
                    String.valueOf(firstByte), String.valueOf(SET));
        }
        
        decodePrefix(firstByte, istream);
        
        int dataLength = 0; 
        // Stream form with indefinite length: a zero tag byte must be followed by another zero,
        // which ends the loop. A missing byte reads as -1 and fails the same check.
        if ( prefix.dataLength == -1 )
        {
            byte innertype;
            do
            {
                int next = istream.read();
                if ( next < 0 )
                {
                    throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
                }
                innertype = (byte)next;
                if ( innertype == 0 )
                {
                    if ( 0 != (innertype = (byte)istream.read()) )
                    {
                        throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
                    }
                }
                else
                {
                    Atom val = Factory.factory(innertype, istream);
                    set.add(val);
                    dataLength += val.prefix.getEncodedLength();
                }
            } while ( innertype != 0 );
            this.prefix.dataLength = dataLength;
        }
        else
        {
            Atom val;
            byte innertype;
            // Reads children until their summed encoded lengths reach the declared length.
            while ( dataLength < prefix.dataLength )
            {
                int next = istream.read();
                if ( next < 0 )
                {
                    throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
                }
                innertype = (byte)next;
                val = Factory.factory(innertype, istream);
                set.add(val);
                dataLength += val.prefix.getEncodedLength();
            }
        }
    }
    
    /**
     * Concatenates each non-null child's encoding in list order and passes the result to
     * encodeData; any failure is wrapped as SERIALIZE_ERROR.
     */
    @Override
    public byte[] serialize() throws Asn1Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try
        {
            for ( int i = 0; i < set.size(); i++ )
            {
                if ( set.get(i) != null )
                {
                    b.write(set.get(i).serialize());
                }
            }
        }
        catch ( Exception x )
        {
            throw new Asn1Exception(Errors.SERIALIZE_ERROR, x);
        }
        finally
        {
            if ( b != null )
            {
                try
                {
                    b.close();
                }
                catch ( Exception e )
                {
                }
            }
        }
        return encodeData(b.toByteArray());
    }

    @Override
    public void serialize(Element parent) throws Asn1Exception
    {
        Element element = createChild(parent, getClass().getSimpleName(), null);
        for ( int i = 0; i < size(); i++ )
        {
            if ( set.get(i) != null )
            {
                set.get(i).serialize(element);
            }
        }
    }
    
    public java.util.Iterator<Quantum> iterator()
    {
        return new Iterator();
    }

    /**
     * Order-sensitive: after tags and sizes match, children are compared pairwise by index, so the
     * same elements in a different order are not equal.
     */
    @Override
    public boolean equals(Quantum quantum)
    {
        if ( getType() != quantum.getType() )
        {
            return false;
        }
        
        Set set = quantum.asType();
        
        if ( size() != set.size() )
        {
            return false;
        }
        
        for ( int i = 0; i < size(); i++ )
        {
            if ( !get(i).equals(set.get(i)) )
            {
                return false;
            }
        }
        
        return true;
    }

}
