/*
 * Converts every element of a decoded SEQUENCE into an Extension in place and rejects any element
 * that is not a SEQUENCE. getEnumerator then walks the converted elements in order.
 */
package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.SequenceOf;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The object for X.509 Extensions: a SEQUENCE of Extension.<p>
 */
public class Extensions extends SequenceOf<Extension> {

    public Extensions(Sequence seq) throws Asn1ExtException {
        super(seq);
        for (int i = 0; i < size(); i++) {
            if (!(super.get(i) instanceof Sequence)) {
                throw new Asn1ExtException("Неверная структура расширения%1.", "");
            }
            Sequence ext = (Sequence) super.get(i);
            Extension extension = new Extension(ext);
            // An extension with this OID is reparsed from the same raw SEQUENCE as a
            // CertificateTemplate, a subclass of Extension, which replaces the generic one.
            if ("1.3.6.1.4.1.311.21.7".equals(extension.getObjectIdentifier())) {
                extension = new CertificateTemplate(ext);
            }
            set(i, extension);
        }
    }

    public Enumeration<Extension> getEnumerator() {
        // Copies into a list first, so the enumeration is a snapshot of the current elements.
        List<Extension> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            list.add(get(i));
        }
        return Collections.enumeration(list);
    }

}
