/*
 * Represents an ASN.1 context-specific constructed element that holds an ordered list of child
 * atoms. Decoding starts either from a byte array and offset or from a stream whose tag byte the
 * caller has already read. It checks the tag's class bits and keeps the low five bits as the tag
 * number. It then reads the length through the inherited prefix and builds each child through
 * Factory until the definite length is used up or a 00 00 end-of-contents marker appears.
 * Serializing joins the children's encodings, wraps them with encodeData and ORs the tag number
 * into the first byte.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 
 *          Context-specific [0]
 *
 */
public class ContextSpecific
        extends Atom {
    /**
     * Tag number taken from the low five bits of the tag byte, so decoding yields a value from 0
     * to 31.
     */
    private byte number = 0;

    /**
     * Walks the children by index through get; remove is unsupported, and calling next past the
     * end fails with the list's IndexOutOfBoundsException.
     */
    private class Iterator
            implements java.util.Iterator<Quantum> {
        private int i = 0;

        public boolean hasNext() {
            return i < set.size();
        }

        public Quantum next() {
            return get(i++);
        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Children in the order they were decoded or added; package-private, and shared with any copy
     * made by the copy constructor.
     */
    List<Quantum> set = new ArrayList<Quantum>();

    /**
     * ORs the tag number into the class bits so prefix.type holds the full tag byte.
     */
    public ContextSpecific(byte number) {
        prefix.type = (byte) (CONTEXTSPECIFIC | number);
        this.number = number;
    }

    public ContextSpecific() {
        this((byte) 0);
    }

    /**
     * Copies references only: the new object shares the prefix and the child list with the source,
     * so adding a child or changing the prefix through either one is seen by both.
     */
    public ContextSpecific(ContextSpecific context) {
        number = context.number;
        prefix = context.prefix;
        set = context.set;
    }

    public ContextSpecific(byte[] content, int offset)
            throws Asn1Exception {
        decode(content, offset);
    }

    public ContextSpecific(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        decode(type, is);
    }

    static Atom create(byte[] content, int offset)
            throws Asn1Exception {
        return new ContextSpecific(content, offset);
    }

    /**
     * Reads the tag byte of the next child; end of stream here means the content ended early.
     */
    private static byte readType(InputStream is)
            throws Asn1Exception,
            IOException {
        int next = is.read();
        if (next < 0) {
            throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
        }
        return (byte) next;
    }

    static Atom create(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        return new ContextSpecific(type, is);
    }

    public String toPrintableString() {
        return "C";
    }

    public boolean isContextSpecific() {
        return true;
    }

    public void add(Quantum quantum) {
        set.add(quantum);
    }

    public int size() {
        return set.size();
    }

    public Quantum get(int index) {
        return set.get(index);
    }

    public void set(int index, Quantum quantum) {
        set.set(index, quantum);
    }

    private void decode(byte[] content, int offset)
            throws Asn1Exception {
        set.clear();
        // Masking with 0xE0 keeps the class and constructed bits, and masking with 0x1f keeps the
        // tag number; for example tag byte 0xA1 gives 0xA0 and number 1.
        byte tag = content[offset];

        // Contex-specific
        if ((byte) (tag & 0xE0) != CONTEXTSPECIFIC) {
            throw new Asn1Exception(Errors.INVALID_TAG,
                                    String.valueOf(content[offset]),
                                    String.valueOf(CONTEXTSPECIFIC));
        }

        // Sequence number
        number = (byte) (tag & 0x1f);

        // decodePrefix fills prefix.size with the header length and prefix.dataLength with the
        // content length, where -1 means indefinite; offset then moves to the first child.
        decodePrefix(content, offset);
        offset += prefix.size;

        if (prefix.dataLength == -1) {
            // Two bytes are checked before each child, so the array must contain the marker or
            // indexing runs past its end; dataLength becomes the sum of the children's encoded
            // lengths.
            int dataLength = 0;
            // Indefinite length: read until the 00 00 end-of-contents marker
            while ((content[offset] != 0) ||
                   (content[offset + 1] != 0)) {
                Atom atom = Factory.factory(content, offset);
                set.add(atom);
                dataLength += atom.prefix.getEncodedLength();
                offset += atom.prefix.getEncodedLength();
            }
            prefix.dataLength = dataLength;
        } else {
            // Children are decoded until offset reaches the end of the declared content, each step
            // advancing by the child's getEncodedLength.
            int endOfOffset = offset + prefix.dataLength;

            while (offset < endOfOffset) {
                Atom atom = Factory.factory(content, offset);
                set.add(atom);
                offset += atom.prefix.getEncodedLength();
            }
        }
    }

    private void decode(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        set.clear();

        // Contex-specific
        if ((byte) (type & 0xE0) != CONTEXTSPECIFIC) {
            throw new Asn1Exception(Errors.INVALID_TAG,
                                    String.valueOf(type),
                                    String.valueOf(CONTEXTSPECIFIC));
        }

        // Sequence number
        number = (byte) (type & 0x1f);

        decodePrefix(type, is);

        // In the stream form each child's tag byte is read here and handed to Factory, which reads
        // the rest of that child.
        byte innertype = 0;
        int dataLength = 0;
        if (prefix.dataLength == -1) {
            // Indefinite length: read until the 00 00 end-of-contents marker
            do {
                innertype = readType(is);
                if (innertype != 0) {
                    Atom atom = Factory.factory(innertype, is);
                    set.add(atom);
                    dataLength += atom.prefix.getEncodedLength();
                } else {
                    // A zero tag byte must be followed by a second zero to form the
                    // end-of-contents marker, and anything else is rejected; a valid marker leaves
                    // innertype at 0, which ends the loop.
                    innertype = readType(is);
                    if (innertype != 0) {
                        throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
                    }
                }
            } while (innertype != 0);
            prefix.dataLength = dataLength;
        } else {
            // For a definite length, reading stops once the summed encoded lengths of the children
            // reach the declared length.
            while (dataLength < prefix.dataLength) {
                innertype = readType(is);
                Atom atom = Factory.factory(innertype, is);
                set.add(atom);
                dataLength += atom.prefix.getEncodedLength();
            }
        }
    }

    public byte[] serialize()
            throws Asn1Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < set.size(); i++) {
                // Null entries, which add or set can store, are skipped and contribute no bytes.
                if (set.get(i) != null) {
                    b.write(set.get(i).serialize());
                }
            }
        } catch (Exception x) {
            // Any failure while serializing a child is wrapped as SERIALIZE_ERROR.
            throw new Asn1Exception(Errors.SERIALIZE_ERROR, x);
        } finally {
            if (b != null) {
                try {
                    b.close();
                } catch (Exception e) {
                }
            }
        }
        // ORs the tag number into the first encoded byte; if the constructor or setNumber has
        // already placed it there, repeating the OR changes nothing.
        byte[] content = encodeData(b.toByteArray());
        content[0] = (byte) (content[0] | number);
        return content;
    }

    public void serialize(Element parent)
            throws Asn1Exception {
        // Writes an element named after the class with no text, and nests each child's own XML
        // under it in list order.
        Element e =
                createChild(parent,
                            getClass().getSimpleName(),
                            null);
        for (int i = 0; i < set.size(); i++) {
            set.get(i).serialize(e);
        }
    }

    public java.util.Iterator<Quantum> iterator() {
        return new Iterator();
    }

    public byte getNumber() {
        return number;
    }

    /**
     * Keeps the stored number and the tag byte in prefix.type in step.
     */
    public void setNumber(byte number) {
        prefix.type = (byte) (CONTEXTSPECIFIC | number);
        this.number = number;
    }

    /**
     * Overloads rather than overrides Object.equals; two elements match when getType agrees and
     * they hold the same number of children, equal pair by pair in order.
     */
    public boolean equals(Quantum q) {
        if (getType() != q.getType()) {
            return false;
        }

        ContextSpecific cs = q.asType();
        if (size() != cs.size()) {
            return false;
        }

        for (int i = 0; i < size(); i++) {
            if (!get(i).equals(cs.get(i))) {
                return false;
            }
        }
        return true;
    }
}
