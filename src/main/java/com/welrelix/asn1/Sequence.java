/*
 * Represents a SEQUENCE as an ordered array of child values and converts it to and from encoded
 * bytes and an XML tree. Decoding reads the header through decodePrefix, then passes each child to
 * Factory.factory and advances by that child's encoded length. It stops when the definite length
 * is used up or, for a length of -1, at the 00 00 end-of-contents marker. Serialization
 * concatenates the children's own encodings and wraps them with encodeData. The copy constructor
 * and set(Sequence) share the other instance's array rather than copying it.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Sequence extends Atom
{
    
    /**
     * Child values in order; slots may be null (for example after Sequence(int)), and both
     * serializers skip those.
     */
    protected Quantum[] sequence;
    
    public Sequence()
    {
        super();
        
        prefix.type = SEQUENCE;
        sequence = new Quantum[0];
    }
    
    /**
     * Shares the given instance's prefix object and child array, so changes made through either
     * instance are visible in both.
     */
    protected Sequence(Sequence sequence)
    {
        this.prefix = sequence.prefix;
        this.sequence = sequence.sequence;
    }

    /**
     * Parses the octet string's content bytes as one complete encoded sequence starting at offset
     * 0.
     */
    public Sequence(OctetString octetString) throws Asn1Exception
    {
        this(octetString.value, 0);
    }
    
    /**
     * Pre-sizes the array with count null slots, which are meant to be filled with set(int,
     * Quantum).
     */
    public Sequence(int count)
    {
        super();
        
        prefix.type = SEQUENCE;
        sequence = new Quantum[count];
    }
    
    public Sequence(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        super();
        
        decode(value, offset);
    }
    
    public Sequence(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        super();
        
        decode(firstByte, istream);
    }
    
    /**
     * Reads the tag byte itself, so the stream must start at the sequence's tag.
     */
    public Sequence(InputStream istream) throws Asn1Exception, IOException
    {
        super();
        
        byte firstByte = (byte)istream.read();
        decode(firstByte, istream);
    }
    
    public Sequence(Quantum[] sequence)
    {
        prefix.type = SEQUENCE;
        this.sequence = sequence;
    }
    
    static Atom create(
            byte[] value, 
            int offset) throws Asn1Exception
    {
        return new Sequence(value, offset);
    }
    
    static Atom create(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        return new Sequence(firstByte, istream);
    }

    @Override
    public String toPrintableString()
    {
        return getClass().getSimpleName();
    }
    
    public Quantum get(int index)
    {
        return sequence[index];
    }
    
    public void set(int i, Quantum quantum)
    {
        sequence[i] = quantum;
    }
    
    /**
     * Adopts the other sequence's array by reference; this instance's prefix is left unchanged.
     */
    public void set(Sequence sequence)
    {
        this.sequence = sequence.sequence;
    }
    
    public int size()
    {
        return sequence == null ? 0 : sequence.length;
    }
    
    /**
     * Grows the array by exactly one slot per call and copies all existing children, so adding n
     * children one at a time copies about n squared over two references.
     */
    public void add(Quantum obj)
    {
        if ( sequence == null )
        {
            sequence = new Quantum[1];
        }
        else
        {
            Quantum[] tmp = new Quantum[sequence.length + 1];
            System.arraycopy(sequence, 0, tmp, 0, sequence.length);
            sequence = tmp;
        }
        sequence[sequence.length - 1] = obj;
    }
    
    /**
     * Keeps children whose runtime class equals c exactly, in order; instances of subclasses of c
     * are not matched.
     */
    protected <T1 extends Quantum> List<T1> getSubsequence(Class<T1> c)
    {
        List<T1> tmp = new ArrayList<>();
        for ( Quantum quantum : sequence )
        {
            if ( c.equals(quantum.getClass()) )
            {
                tmp.add((T1)quantum);
            }
        }
        return tmp;
    }
    
    /**
     * Complement of getSubsequence: keeps every child whose runtime class is not exactly c, in
     * order.
     */
    protected <T1 extends Quantum> List<Quantum> getSubsequenceWithExcluding(Class<T1> c)
    {
        List<Quantum> tmp = new ArrayList<>();
        for ( Quantum quantum : sequence )
        {
            if ( !c.equals(quantum.getClass()) )
            {
                tmp.add(quantum);
            }
        }
        return tmp;
    }
    
    private void decode(
            byte[] in, 
            int offset) throws Asn1Exception
    {
        sequence = null;
        if ( SEQUENCE != in[offset] )
        {
            throw new Asn1Exception(Errors.INVALID_TAG, 
                    String.valueOf(in[offset]), String.valueOf(SEQUENCE));
        }
        
        decodePrefix(in, offset);
        
        List<Quantum> tmpList = new ArrayList<>();
        
        offset = offset + prefix.size;
        // A dataLength of -1 selects the indefinite-length form.
        if ( prefix.dataLength == -1 )
        {
            Atom val;
            int dataLength = 0;
            // read elements up to the end-of-contents marker 00 00
            while ( offset + 1 < in.length
                    && !((in[offset] & 0xFF) == 0 
                      && (in[offset + 1] & 0xFF) == 0) )
            {
                val = Factory.factory(in, offset);
                tmpList.add(val);
                dataLength += val.prefix.getEncodedLength();
                offset += val.prefix.getEncodedLength();
            }
            // Fewer than two bytes left means no end marker was found.
            if ( offset + 1 >= in.length )
            {
                throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
            }
            // Replaces the -1 with the summed encoded lengths of the children, so children of 5
            // and 3 bytes give 8; the two marker bytes are not counted.
            this.prefix.dataLength = dataLength;
        }
        else
        {
            Atom val;
            // Rejects a declared length that runs past the array before any child is parsed.
            if ( prefix.dataLength < 0 || prefix.dataLength > in.length - offset )
            {
                throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
            }
            int endOfOffset = offset + prefix.dataLength;
            while ( offset < endOfOffset )
            {
                val = Factory.factory(in, offset);
                tmpList.add(val);
                offset += val.prefix.getEncodedLength();
            }
        }
        
        sequence = new Quantum[tmpList.size()];
        for ( int i = 0; i < tmpList.size(); i++ )
        {
            sequence[i] = tmpList.get(i);
        }
        
    }
    
    private void decode(
            byte firstByte, 
            InputStream istream) throws Asn1Exception, IOException
    {
        sequence = null;
        if ( SEQUENCE != firstByte )
        {
            throw new Asn1Exception(Errors.INVALID_TAG, 
                    String.valueOf(firstByte), String.valueOf(SEQUENCE));
        }
        
        decodePrefix(firstByte, istream);
        
        List<Quantum> tmpList = new ArrayList<>();
        
        int dataLength = 0; 
        // Indefinite form on a stream: each pass reads one tag byte. A zero tag must be followed
        // by a second zero, which ends the loop; any other tag goes with the stream to the
        // factory, which parses one child.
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
                    // A missing second byte reads as -1, which casts to a nonzero byte and so is
                    // also reported as end of data.
                    if ( 0 != (innertype = (byte)istream.read()) )
                    {
                        throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
                    }
                }
                else
                {
                    Atom val = Factory.factory(innertype, istream);
                    tmpList.add(val);
                    dataLength += val.prefix.getEncodedLength();
                }
            } while ( innertype != 0 );
            this.prefix.dataLength = dataLength;
        }
        else
        {
            Atom val;
            byte innertype;
            // Definite form: children are parsed until their summed encoded lengths reach the
            // declared length; a last child that overshoots it also ends the loop.
            while ( dataLength < prefix.dataLength )
            {
                int next = istream.read();
                if ( next < 0 )
                {
                    throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
                }
                innertype = (byte)next;
                val = Factory.factory(innertype, istream);
                tmpList.add(val);
                dataLength += val.prefix.getEncodedLength();
            }
        }
        
        sequence = new Quantum[tmpList.size()];
        for ( int i = 0; i < tmpList.size(); i++ )
        {
            sequence[i] = tmpList.get(i);
        }
        
    }
    
    /**
     * Any failure in a child's serialize or in the write is wrapped as SERIALIZE_ERROR. Closing a
     * ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
     */
    @Override
    public byte[] serialize() throws Asn1Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try
        {
            for ( int i = 0; i < sequence.length; i++ )
            {
                if ( sequence[i] != null )
                {
                    b.write(sequence[i].serialize());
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

    /**
     * Creates one element named after the runtime class, so subclasses get their own element name,
     * then recurses into each non-null child beneath it.
     */
    @Override
    public void serialize(Element parent) throws Asn1Exception
    {
        Element element = createChild(parent, getClass().getSimpleName(), null);
        for ( int i = 0; i < sequence.length; i++ )
        {
            if ( sequence[i] != null )
            {
                sequence[i].serialize(element);
            }
        }
    }
    
    /**
     * Compares tags first, so asType is reached only when the tags match. It then compares sizes
     * and finally the children pairwise in order through each child's equals(Quantum).
     */
    @Override
    public boolean equals(Quantum quantum)
    {
        if ( getType() != quantum.getType() )
        {
            return false;
        }
        
        Sequence sequence = quantum.asType();
        
        if ( size() != sequence.size() )
        {
            return false;
        }
        
        for ( int i = 0; i < size(); i++ )
        {
            if ( !get(i).equals(sequence.get(i)) )
            {
                return false;
            }
        }
        
        return true;
    }

}
