package com.welrelix.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Фабрика типов данных ASN.1. Используется при декодировании входящих данных.
 *
 */
public class Factory {

    private Factory() {
    }

    static Atom factory(byte[] content, int offset)
            throws Asn1Exception {
        Atom quantum = null;
        int tag =
                (content[offset] < 0) ? (256 + content[offset]) : content[offset];
        if (tag < 128) {
            switch (content[offset]) {
                case (byte) 0x01:
                    quantum = Boolean.create(content, offset);
                    break;
                case (byte) 2:
                    quantum = Integer.create(content, offset);
                    break;
                case (byte) 3:
                    quantum = BitString.create(content, offset);
                    break;
                case (byte) 4:
                    quantum = OctetString.create(content, offset);
                    break;
                case (byte) 5:
                    quantum = Null.create(content, offset);
                    break;
                case (byte) 6:
                    quantum = ObjectIdentifier.create(content, offset);
                    break;
                case (byte) 10:
                    quantum = Enumerated.create(content, offset);
                    break;
                case (byte) 12:
                    quantum = UTF8String.create(content, offset);
                    break;
                case (byte) 18:
                    quantum = NumericString.create(content, offset);
                    break;
                case (byte) 19:
                    quantum = PrintableString.create(content, offset);
                    break;
                case (byte) 22:
                    quantum = IA5String.create(content, offset);
                    break;
                case (byte) 23:
                    quantum = UniversalTime.create(content, offset);
                    break;
                case (byte) 24:
                    quantum = GeneralizedTime.create(content, offset);
                    break;
                case (byte) 26:
                    quantum = VisibleString.create(content, offset);
                    break;
                case (byte) 30:
                    quantum = BMPString.create(content, offset);
                    break;
                case (byte) 48:
                    quantum = Sequence.create(content, offset);
                    break;
                case (byte) 49:
                    quantum = Set.create(content, offset);
                    break;
                default:
                    throw new Asn1Exception(Errors.UNKNOWN_TAG,
                                            String.valueOf(content[offset]));
            }
        } else if (tag < 160) {
            quantum = ContextDefine.create(content, offset);
        } else {
            quantum = ContextSpecific.create(content, offset);
        }
        return quantum;
    }

    static Atom factory(byte type, InputStream is)
            throws Asn1Exception,
            IOException {
        Atom quantum = null;
        int tag =
                (type < 0) ? (256 + type) : type;
        if (tag < 128) {
            switch (type) {
                case (byte) 0x01:
                    quantum = Boolean.create(type, is);
                    break;
                case (byte) 2:
                    quantum = Integer.create(type, is);
                    break;
                case (byte) 3:
                    quantum = BitString.create(type, is);
                    break;
                case (byte) 4:
                    quantum = OctetString.create(type, is);
                    break;
                case (byte) 5:
                    quantum = Null.create(type, is);
                    break;
                case (byte) 6:
                    quantum = ObjectIdentifier.create(type, is);
                    break;
                case (byte) 10:
                    quantum = Enumerated.create(type, is);
                    break;
                case (byte) 12:
                    quantum = UTF8String.create(type, is);
                    break;
                case (byte) 18:
                    quantum = NumericString.create(type, is);
                    break;
                case (byte) 19:
                    quantum = PrintableString.create(type, is);
                    break;
                case (byte) 22:
                    quantum = IA5String.create(type, is);
                    break;
                case (byte) 23:
                    quantum = UniversalTime.create(type, is);
                    break;
                case (byte) 24:
                    quantum = GeneralizedTime.create(type, is);
                    break;
                case (byte) 26:
                    quantum = VisibleString.create(type, is);
                    break;
                case (byte) 30:
                    quantum = BMPString.create(type, is);
                    break;
                case (byte) 48:
                    quantum = Sequence.create(type, is);
                    break;
                case (byte) 49:
                    quantum = Set.create(type, is);
                    break;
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
