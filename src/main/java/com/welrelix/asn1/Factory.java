/*
 * Chooses and builds the atom class for an encoded element from its first tag byte. Both overloads
 * treat that byte as unsigned 0–255. Values below 128 switch on the exact universal tag and call
 * that class's create, 128–159 go to ContextDefine, and 160 and above go to ContextSpecific. The
 * array form reads the tag at content[offset], while the stream form receives a tag the caller has
 * already read and leaves the rest of the element to the chosen class. Constructed decoders such
 * as ContextSpecific call back here for each child, so nested elements are decoded recursively.
 */
package com.welrelix.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Фабрика типов данных ASN.1. Используется при декодировании входящих данных.
 *
 */
public class Factory {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Factory() {
    }

    static Atom factory(byte[] content, int offset)
            throws Asn1Exception {
        Atom quantum = null;
        // Converts the signed byte to 0–255, so for example -95 becomes 161 and 0x30 stays 48.
        int tag =
                (content[offset] < 0) ? (256 + content[offset]) : content[offset];
        if (tag < 128) {
            // Switching on the signed byte gives the same result as the unsigned value, because
            // only 0–127 reach this branch.
            switch (content[offset]) {
                case Types.BOOLEAN:
                    quantum = Boolean.create(content, offset);
                    break;
                case Types.INTEGER:
                    quantum = Integer.create(content, offset);
                    break;
                case Types.BITSTRING:
                    quantum = BitString.create(content, offset);
                    break;
                case Types.OCTETSTRING:
                    quantum = OctetString.create(content, offset);
                    break;
                case Types.NULL:
                    quantum = Null.create(content, offset);
                    break;
                case Types.OBJECTIDENTIFIER:
                    quantum = ObjectIdentifier.create(content, offset);
                    break;
                case Types.ENUMERATED:
                    quantum = Enumerated.create(content, offset);
                    break;
                case Types.UTF8STRING:
                    quantum = UTF8String.create(content, offset);
                    break;
                case Types.NUMERICSTRING:
                    quantum = NumericString.create(content, offset);
                    break;
                case Types.PRINTABLESTRING:
                    quantum = PrintableString.create(content, offset);
                    break;
                case Types.IA5STRING:
                    quantum = IA5String.create(content, offset);
                    break;
                case Types.UNIVERSALTIME:
                    quantum = UniversalTime.create(content, offset);
                    break;
                case Types.GENERALIZEDTIME:
                    quantum = GeneralizedTime.create(content, offset);
                    break;
                case Types.VISIBLESTRING:
                    quantum = VisibleString.create(content, offset);
                    break;
                case Types.BMPSTRING:
                    quantum = BMPString.create(content, offset);
                    break;
                case Types.SEQUENCE:
                    quantum = Sequence.create(content, offset);
                    break;
                case Types.SET:
                    quantum = Set.create(content, offset);
                    break;
                // Any other tag below 128 has no class and fails with UNKNOWN_TAG carrying the
                // byte's signed value.
                default:
                    throw new Asn1Exception(Errors.UNKNOWN_TAG,
                                            String.valueOf(content[offset]));
            }
        } else if (tag < 160) {
            // Covers bytes 0x80–0x9F; for example byte -128 becomes 128 and lands here.
            quantum = ContextDefine.create(content, offset);
        } else {
            // Covers bytes 0xA0–0xFF, for example 0xA1 as 161; ContextSpecific then checks the top
            // three bits against CONTEXTSPECIFIC again.
            quantum = ContextSpecific.create(content, offset);
        }
        return quantum;
    }

    /**
     * The stream must be positioned just after the tag byte, as ContextSpecific's readType leaves
     * it.
     */
    static Atom factory(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        Atom quantum = null;
        // Same unsigned conversion as the array form.
        int tag =
                (type < 0) ? (256 + type) : type;
        if (tag < 128) {
            switch (type) {
                case Types.BOOLEAN:
                    quantum = Boolean.create(type, is);
                    break;
                case Types.INTEGER:
                    quantum = Integer.create(type, is);
                    break;
                case Types.BITSTRING:
                    quantum = BitString.create(type, is);
                    break;
                case Types.OCTETSTRING:
                    quantum = OctetString.create(type, is);
                    break;
                case Types.NULL:
                    quantum = Null.create(type, is);
                    break;
                case Types.OBJECTIDENTIFIER:
                    quantum = ObjectIdentifier.create(type, is);
                    break;
                case Types.ENUMERATED:
                    quantum = Enumerated.create(type, is);
                    break;
                case Types.UTF8STRING:
                    quantum = UTF8String.create(type, is);
                    break;
                case Types.NUMERICSTRING:
                    quantum = NumericString.create(type, is);
                    break;
                case Types.PRINTABLESTRING:
                    quantum = PrintableString.create(type, is);
                    break;
                case Types.IA5STRING:
                    quantum = IA5String.create(type, is);
                    break;
                case Types.UNIVERSALTIME:
                    quantum = UniversalTime.create(type, is);
                    break;
                case Types.GENERALIZEDTIME:
                    quantum = GeneralizedTime.create(type, is);
                    break;
                case Types.VISIBLESTRING:
                    quantum = VisibleString.create(type, is);
                    break;
                case Types.BMPSTRING:
                    quantum = BMPString.create(type, is);
                    break;
                case Types.SEQUENCE:
                    quantum = Sequence.create(type, is);
                    break;
                case Types.SET:
                    quantum = Set.create(type, is);
                    break;
                // An unknown universal tag throws before any more of the stream is read.
                default:
                    throw new Asn1Exception(Errors.UNKNOWN_TAG,
                                            String.valueOf(type));
            }
        } else if (tag < 160) {
            quantum = ContextDefine.create(type, is);
        } else {
            quantum = ContextSpecific.create(type, is);
        }
        return quantum;
    }
}
