package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.BitString;
import com.welrelix.asn1.ContextDefine;
import com.welrelix.asn1.ContextSpecific;
import com.welrelix.asn1.OIDLib;
import com.welrelix.asn1.Quantum;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Types;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * The object for X.509 certificate operations.<p>
 * See {@linkplain com.welrelix.cipher.asn1ext.X509certificate} and 
 * {@linkplain com.welrelix.cipher.asn1ext.notions.Extension}.<p>
 */
public class CertificateInfo extends Sequence {

    private CertificateVersion version;
    private com.welrelix.asn1.Integer serialNumber;
    private AlgorithmIdentifier algorithmIdentifier;
    private Name issuer;
    private Validity validity;
    private Name subject;
    private SubjectPublicKeyInfo subjectPubKeyInfo;
    private Extensions extensions;


/**
 * Parses the X.509 certificate, using data from ASN.1 sequence.
 * @param ci the ASN.1 sequence.
 * @throws com.welrelix.cipher.asn1ext.Asn1ExtException if the sequence has invalid ASN.1 structure.
 * @throws com.welrelix.asn1.Asn1Exception if any other errors were encountered.
 */

    public CertificateInfo(Sequence ci) throws Asn1ExtException, Asn1Exception {
        super(ci);

        // Each set stores the typed wrapper at the position it was read from. Java evaluates set's
        // index argument before the index++ inside get, so both refer to the same element.
        int index = 0;
        // The version [0] element is optional. When it is absent, index stays 0, version stays
        // null, and the serial number is read from the first element.
        if (ci.size() > index && ci.get(index) instanceof ContextSpecific) {
            set(index, version = new CertificateVersion((ContextSpecific) ci.get(index++)));
        }

        // Each required field below must appear in this order with the expected type. Otherwise
        // parsing stops with Asn1ExtException, and the extra argument names the field that failed.
        if (ci.size() > index && ci.get(index) instanceof com.welrelix.asn1.Integer) {
            set(index, serialNumber = (com.welrelix.asn1.Integer) ci.get(index++));
        } else {
            throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", серийный номер");
        }

        if (ci.size() > index && ci.get(index) instanceof Sequence) {
            set(index, algorithmIdentifier = new AlgorithmIdentifier((Sequence) ci.get(index++)));

        } else {
            throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", идентификатор алгоритма");
        }

        if (ci.size() > index && ci.get(index) instanceof Sequence) {
            set(index, issuer = new Name((Sequence) ci.get(index++)));

        } else {
            throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", издатель");
        }

        if (ci.size() > index && ci.get(index) instanceof Sequence) {
            set(index, validity = new Validity((Sequence) ci.get(index++)));

        } else {
            throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", период");
        }

        if (ci.size() > index && ci.get(index) instanceof Sequence) {
            set(index, subject = new Name((Sequence) ci.get(index++)));

        } else {
            throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", субъект");
        }

        if (ci.size() > index && ci.get(index) instanceof Sequence) {
            set(index, subjectPubKeyInfo = new SubjectPublicKeyInfo((Sequence) ci.get(index++)));
        } else {
            throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", информация об открытом ключе");
        }

        // Stays null unless a [3] element holding a SEQUENCE follows, so callers of getExtensions
        // must handle null.
        extensions = null;

        for (; ci.size() > index; index++) {
            if (ci.get(index).isContextSpecific()) {

                // Only tag [3] whose first element has type 48 (the DER SEQUENCE tag) becomes
                // extensions. Any other context-specific element is left as parsed.
                ContextSpecific cs = ci.get(index).asType();

                // extensions
                if (cs.getNumber() == 3 && cs.size() > 0 && cs.get(0).getType() == Types.SEQUENCE) {
                    cs.set(0, extensions = new Extensions((Sequence) cs.get(0)));
                }
            }
        }

    }

/**
 * Retrieves the certificate version.
 * @return the certificate version.
 */

    public CertificateVersion getCertificateVersion() {
        return version;
    }

/**
 * Retrieves the certificate serial number.
 * @return the certificate serial number.
 */

    public com.welrelix.asn1.Integer getSerialNumber() {
        return serialNumber;
    }

/**
 * Retrieves the algorithm identifier.
 * @return the algorithm identifier.
 */

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

/**
 * Retrieves the certificate issuer.
 * @return the certificate issuer.
 */

    public Name getIssuer() {
        return issuer;
    }

/**
 * Retrieves the certificate validity period.
 * @return the certificate validity period.
 */

    public Validity getValidity() {
        return validity;
    }

/**
 * Retrieves the certificate subject.
 * @return the certificate subject.
 */

    public Name getSubject() {
        return subject;
    }

/**
 * Retrieves the subject public key identifier.
 * @return the subject public key identifier.
 */

    public AlgorithmIdentifier getPublicKeyIdentifiers() {
        // This is the algorithm of the subject key, not the signature algorithm held in
        // algorithmIdentifier.
        return subjectPubKeyInfo.algorithms;
    }

/**
 * Retrieves the subject public key binary data.
 * @return the subject public key.
 */

    public byte[] getPublicKey() {
        // Returns null when the key element was not wrapped as a PublicKey.
        byte[] pub = null;
        if (subjectPubKeyInfo.publicKey instanceof PublicKey)
            pub = ((PublicKey) subjectPubKeyInfo.publicKey).getKey();
        return pub;
    }

/**
 * Retrieves the certificate extensions.
 * @return the certificate extensions.
 */

    public Extensions getExtensions() {
        return extensions;
    }

/**
 * Finds the RDN of the issuer with specified OID.
 * @param oid the RDN OID.
 * @return the found RDN.
 * @throws com.welrelix.cipher.asn1ext.Asn1ExtException if the lookup fails.
 */
    public RelativeDistinguishedName findIssuerRDN(String oid) throws Asn1ExtException {
        return issuer.find(oid);
    }

/**
 * Finds the RDN of the subject with specified OID.
 * @param oid the RDN OID.
 * @return the found RDN.
 * @throws com.welrelix.cipher.asn1ext.Asn1ExtException if the lookup fails.
 */
    public RelativeDistinguishedName findSubjectRDN(String oid) throws Asn1ExtException {
        return subject.find(oid);
    }

    /**
     * Exposes the inner wrapper only as a plain Sequence, because its type is private.
     */
    public Sequence getSubjectPubKeyInfo() {
        return subjectPubKeyInfo;
    }

/**
 * Generates an XML representation of the certificate.
 * @param parent the parent element to serialize into.
 * @param ns string containing namespace.
 * @throws com.welrelix.asn1.Asn1Exception if any error occurred.
 */
    public void serialize(Element parent, String ns) throws Asn1Exception {
        // Every name and value element below carries xml:lang with this value.
        final String lang = "ru";

        String ns_prefix = "";
        String ns_url = "";
        // ns has the form "prefix=url". For example, "x=urn:a" gives the prefix "x:" and the url
        // "urn:a". Without '=', or with '=' first, both stay empty.
        int sp = ns.indexOf('=');
        if (sp > 0) {
            ns_prefix = ns.substring(0, sp) + ":";
            ns_url = ns.substring(sp + 1);
        }

        // Version; a certificate without the version element is V1, stored as 0.
        Element a = createChildNS(parent, ns, "version", (version == null) ? "V1" : version.toPrintableString());
        a.setAttributeNS(ns_url, ns_prefix + "value", (version == null) ? "0" : version.getVersion());

        // Serial Number
        createChildNS(parent, ns, "serial-number", serialNumber.toPrintableString());

        // Signature
        a = createChildNS(parent, ns, "signature", null);
        Element b = createChildNS(a, ns, "algorithm", null);
        b.setAttributeNS(ns_url, ns_prefix + "id", algorithmIdentifier.getAlgorithm().toPrintableString());

        // Fixed text, not derived from the algorithm id written above.
        Element c = createChildNS(b, ns, "name", "ГОСТ Р 34.11/34.10-2001");
        c.setAttribute("xml:lang", lang);

        // Fixed hex of a DER NULL, written whatever parameters the certificate holds.
        createCDataChildNS(a, ns, "parameters", "0500");

        // Issuer
        a = createChildNS(parent, ns, "issuer", null);
        // Each RDN is written as exactly one attribute, so its own count is always "1" and order
        // starts at 1.
        a.setAttributeNS(ns_url, ns_prefix + "count", "" + issuer.size());
        for (int i = 0; i < issuer.size(); i++) {
            b = createChildNS(a, ns, "rdn", null);
            b.setAttributeNS(ns_url, ns_prefix + "order", "" + (i + 1));
            b.setAttributeNS(ns_url, ns_prefix + "count", "1");

            c = createChildNS(b, ns, "rdn-attr", null);
            c.setAttributeNS(ns_url, ns_prefix + "order", "1");
            c.setAttributeNS(ns_url, ns_prefix + "type", "" + issuer.get(i).getValueType());
            c.setAttributeNS(ns_url, ns_prefix + "type-name", issuer.get(i).getTypeName());
            c.setAttributeNS(ns_url, ns_prefix + "id", issuer.get(i).getOID());

            Element d = createChildNS(c, ns, "name", issuer.get(i).getName());
            d.setAttribute("xml:lang", lang);

            d = createChildNS(c, ns, "value", issuer.get(i).getAttributeValue());
            d.setAttribute("xml:lang", lang);
        }

        // Validity
        a = createChildNS(parent, ns, "validity", null);
        // Day-first, 24-hour format, e.g. "05.03.2020 14:07:09".
        createChildNS(a, ns, "notBefore", validity.format(validity.getNotBefore(), "dd.MM.yyyy HH:mm:ss"));
        createChildNS(a, ns, "notAfter", validity.format(validity.getNotAfter(), "dd.MM.yyyy HH:mm:ss"));

        // Subject
        a = createChildNS(parent, ns, "subject", null);
        a.setAttributeNS(ns_url, ns_prefix + "count", "" + subject.size());
        for (int i = 0; i < subject.size(); i++) {
            b = createChildNS(a, ns, "rdn", null);
            b.setAttributeNS(ns_url, ns_prefix + "order", "" + (i + 1));
            b.setAttributeNS(ns_url, ns_prefix + "count", "1");

            c = createChildNS(b, ns, "rdn-attr", null);
            c.setAttributeNS(ns_url, ns_prefix + "order", "1");
            c.setAttributeNS(ns_url, ns_prefix + "type", "" + subject.get(i).getValueType());
            c.setAttributeNS(ns_url, ns_prefix + "type-name", subject.get(i).getTypeName());
            c.setAttributeNS(ns_url, ns_prefix + "id", subject.get(i).getOID());

            Element d = createChildNS(c, ns, "name", subject.get(i).getName());
            d.setAttribute("xml:lang", lang);

            d = createChildNS(c, ns, "value", subject.get(i).getAttributeValue());
            d.setAttribute("xml:lang", lang);
        }

        // Subject Public Key Info
        a = createChildNS(parent, ns, "subject-public-key-info", null);
        b = createChildNS(a, ns, "public-key-algorithm", null);
        c = createChildNS(b, ns, "algorithm", null);
        // Fixed id and name, independent of the algorithm in subjectPubKeyInfo.
        c.setAttributeNS(ns_url, ns_prefix + "id", "1.2.643.2.2.19");
        Element d = createChildNS(c, ns, "name", "ГОСТ Р 34.10-2001");
        d.setAttribute("xml:lang", lang);

        b = createChildNS(a, ns, "subject-public-key", null);
        // The value element is created only for a PublicKey, with bytes in hex separated by
        // spaces.
        if (subjectPubKeyInfo.publicKey instanceof PublicKey) {
            c = createChildNS(b, ns, "value", bytesToHex(((PublicKey) subjectPubKeyInfo.publicKey).getBitString(), " "));
        }
        c.setAttributeNS(ns_url, ns_prefix + "unused-bits", "0");

        // Extensions
        a = createChildNS(parent, ns, "extensions", null);
        // A certificate without extensions gets an empty element with count 0.
        if (extensions == null) {
            a.setAttributeNS(ns_url, ns_prefix + "count", "0");
            return;
        }
        a.setAttributeNS(ns_url, ns_prefix + "count", "" + extensions.size());
        int i = 0;
        for (Enumeration<Extension> e = extensions.getEnumerator(); e.hasMoreElements(); ) {
            Extension ext = e.nextElement();

            String oid = ext.getObjectIdentifier();

            // Skipped entries get no element and do not advance order.
            if ("2.5.29.16".equals(oid)) continue;

            b = createChildNS(a, ns, "extension", null);
            // Pre-increment makes order 1-based and counts only written extensions.
            b.setAttributeNS(ns_url, ns_prefix + "order", "" + ++i);
            b.setAttributeNS(ns_url, ns_prefix + "critical", ext.isCritical() ? "yes" : "no");
            b.setAttributeNS(ns_url, ns_prefix + "id", oid);

            c = createChildNS(b, ns, "name", OIDLib.getOIDName(oid));
            c.setAttribute("xml:lang", lang);

            // Default text, replaced below only for the authority key identifier.
            String ext_value = ext.toPrintableString();
            // authority key identifier: print the first context-tagged element of its value
            if ("2.5.29.35".equals(oid)) {
                // The extension value is re-parsed as a SEQUENCE from offset 0. A parse failure is
                // ignored and keeps the default text.
                try {
                    byte[] content = ext.getExtnValue().getOctetString();
                    Sequence seq = new Sequence(content, 0);
                    if (seq.size() > 0 && seq.get(0) instanceof ContextDefine) {
                        ext_value = ((ContextDefine) seq.get(0)).toPrintableString();
                    }
                } catch (Asn1Exception e1) {
                }
            }

            c = createCDataChildNS(b, ns, "value", ext_value);
            c.setAttribute("xml:lang", lang);
        }

    }

    /**
     * Requires at least two elements: a SEQUENCE (type 48) for the algorithm, then a BIT STRING
     * (type 3) for the key. The algorithm is parsed first because it decides the key wrapper.
     */
    private class SubjectPublicKeyInfo extends Sequence {
        private AlgorithmIdentifier algorithms = null;
        private Quantum publicKey = null;

        private SubjectPublicKeyInfo(Sequence seq) throws Asn1ExtException, Asn1Exception {
            super(seq);

            if (size() < 2)
                throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", subject public key info");

            if (get(0).getType() != Types.SEQUENCE)
                throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", subject public key info");

            set(0, algorithms = new AlgorithmIdentifier((Sequence) get(0)));

            if (get(1).getType() != Types.BITSTRING)
                throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", subject public key info");

            // Only the rsaEncryption OID gets the RSA wrapper; every other algorithm gets the
            // generic PublicKey.
            if ("1.2.840.113549.1.1.1".equals(algorithms.getAlgorithm().toPrintableString()))
                set(1, publicKey = new RSAPublicKey((BitString) get(1)));
            else
                set(1, publicKey = new PublicKey((BitString) get(1)));

        }
    }

}
