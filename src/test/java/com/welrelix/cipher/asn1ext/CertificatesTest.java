/*
 * Checks the certificate, CRL, PKCS#10 and CMS classes against DER files read from /gost/ on the
 * class path: cert.der, crl.der, req.der and cms.der. Several tests cut a file into ASN.1
 * elements, rearrange them and feed the result back, so their indices follow the structure of
 * those files. The request holds the certificate's public key. The CRL entry and the CMS recipient
 * carry the certificate's serial 1234abcd, and the lookups depend on that link.
 */
package com.welrelix.cipher.asn1ext;

import static org.junit.Assert.*;

import com.welrelix.asn1.ContextSpecific;
import com.welrelix.asn1.OctetString;
import com.welrelix.asn1.Quantum;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Set;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.welrelix.cipher.asn1ext.notions.CertificateInfo;
import com.welrelix.cipher.asn1ext.notions.CertificateTemplate;
import com.welrelix.cipher.asn1ext.notions.Extension;
import com.welrelix.cipher.asn1ext.notions.KeyTransport;
import com.welrelix.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CertificatesTest {

    static byte[] resource(String name) throws Exception {
        try (InputStream is = CertificatesTest.class.getResourceAsStream("/gost/" + name)) {
            return is.readAllBytes();
        }
    }

    static Document document() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS, getAttributeNS and
        // getPrefix lookups in the XML tests.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().newDocument();
    }

    static String utc(java.util.Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    // The EnvelopedData's RecipientInfos SET of the CMS message.
    static Set recipientSet() throws Exception {
        Sequence contentInfo = new Sequence(resource("cms.der"), 0);
        // Element 1 of ContentInfo is the [0] wrapper around the EnvelopedData. In the
        // EnvelopedData, element 1 follows the version and is the RecipientInfos SET.
        Sequence enveloped = (Sequence) ((ContextSpecific) contentInfo.get(1)).get(0);
        return (Set) enveloped.get(1);
    }

    @Test
    public void readsCertificate() throws Exception {
        CertificateInfo ci = new X509certificate(resource("cert.der")).getCertificateInfo();
        // The version is stored zero-based: "2" here is what the XML output later calls V3.
        assertEquals("2", ci.getCertificateVersion().getVersion());
        assertEquals("1234abcd", ci.getSerialNumber().toPrintableString());
        assertEquals("1.2.643.2.2.3", ci.getAlgorithmIdentifier().getAlgorithm().toPrintableString());
        assertEquals("Тестовый УЦ", ci.findIssuerRDN("2.5.4.3").getAttributeValue());
        assertEquals("Иванов Иван", ci.findSubjectRDN("2.5.4.3").getAttributeValue());
        assertEquals("Общее имя", ci.findSubjectRDN("2.5.4.3").getName());
        assertEquals("IA5String", ci.findSubjectRDN("1.2.840.113549.1.9.1").getTypeName());
        assertNull(ci.findSubjectRDN("2.5.4.4"));
        assertEquals("2026-12-17 18:39:40", utc(ci.getValidity().getNotBefore()));
        assertEquals("2027-12-17 18:39:40", utc(ci.getValidity().getNotAfter()));
        assertEquals(64, ci.getPublicKey().length);
        AlgorithmIdentifier keyAlg = ci.getPublicKeyIdentifiers();
        assertEquals("1.2.643.2.2.19", keyAlg.getAlgorithm().toPrintableString());
        assertEquals("1.2.643.2.2.35.1", keyAlg.getParameterOID(0));
        assertEquals("1.2.643.2.2.30.1", keyAlg.getParameterOID(1));

        assertEquals(5, ci.getExtensions().size());
        Enumeration<Extension> e = ci.getExtensions().getEnumerator();
        e.nextElement();
        e.nextElement();
        // The third extension, key usage, is critical and the next one is not. The fifth comes
        // back as a CertificateTemplate, so the extension list builds a subclass for that OID.
        Extension keyUsage = e.nextElement();
        assertEquals("2.5.29.15", keyUsage.getObjectIdentifier());
        assertTrue(keyUsage.isCritical());
        assertFalse(e.nextElement().isCritical());
        assertTrue(e.nextElement() instanceof CertificateTemplate);
    }

    @Test
    public void extensionsFollowAnotherContextElement() throws Exception {
        Sequence tbs = (Sequence) new Sequence(resource("cert.der"), 0).get(0);
        // The copy is one element longer: every element but the last keeps its place, an empty [2]
        // goes next, and the last element, the [3] extensions, moves up by one.
        Quantum[] children = new Quantum[tbs.size() + 1];
        for (int i = 0; i < tbs.size() - 1; i++) {
            children[i] = tbs.get(i);
        }
        children[tbs.size() - 1] = new ContextSpecific((byte) 2);
        children[tbs.size()] = tbs.get(tbs.size() - 1);
        // All 5 extensions are still found, so CertificateInfo does not expect them at a fixed
        // position.
        assertEquals(5, new CertificateInfo(new Sequence(children)).getExtensions().size());
    }

    @Test
    public void rejectsBrokenCertificate() throws Exception {
        try {
            // A SEQUENCE holding one INTEGER is valid DER but not a certificate, so the structure
            // check throws with this message.
            new X509certificate(new Sequence(new Quantum[] { new com.welrelix.asn1.Integer(1) }).serialize());
            fail();
        } catch (Asn1ExtException x) {
            assertEquals("Неверная структура X.509 сертификата.", x.getMessage());
        }
    }

    @Test
    public void writesCertificateXml() throws Exception {
        CertificateInfo ci = new X509certificate(resource("cert.der")).getCertificateInfo();
        Document doc = document();
        Element root = doc.createElement("cert");
        doc.appendChild(root);
        // The second argument gives prefix and namespace as "prefix=uri"; elements and attributes
        // both come out in that namespace.
        ci.serialize(root, "p=urn:cert");

        Element version = (Element) root.getElementsByTagNameNS("urn:cert", "version").item(0);
        assertEquals("p", version.getPrefix());
        assertEquals("V3", version.getTextContent());
        assertEquals("2", version.getAttributeNS("urn:cert", "value"));
        Element subject = (Element) root.getElementsByTagNameNS("urn:cert", "subject").item(0);
        assertEquals("6", subject.getAttributeNS("urn:cert", "count"));
        // Index 4 among the subject's rdn-attr elements is the common name, written with its
        // string type, readable name and value.
        Element attr = (Element) subject.getElementsByTagNameNS("urn:cert", "rdn-attr").item(4);
        assertEquals("2.5.4.3", attr.getAttributeNS("urn:cert", "id"));
        assertEquals("UTF8String", attr.getAttributeNS("urn:cert", "type-name"));
        assertEquals("Общее имя", attr.getElementsByTagNameNS("urn:cert", "name").item(0).getTextContent());
        assertEquals("Иванов Иван", attr.getElementsByTagNameNS("urn:cert", "value").item(0).getTextContent());

        Element ext = (Element) root.getElementsByTagNameNS("urn:cert", "extension").item(1);
        assertEquals("2.5.29.35", ext.getAttributeNS("urn:cert", "id"));
        // Item 1 is the authority key identifier extension, with its value written as hex.
        assertEquals("856f63fa3d7f01765d3d7983666873 24fc005f00".replace(" ", ""),
                ext.getElementsByTagNameNS("urn:cert", "value").item(0).getTextContent());
        assertEquals("Шаблон сертификата", ((Element) root.getElementsByTagNameNS("urn:cert", "extension").item(4))
                .getElementsByTagNameNS("urn:cert", "name").item(0).getTextContent());

        // A version 1 certificate: no version element, no extensions.
        Sequence tbs = (Sequence) new Sequence(resource("cert.der"), 0).get(0);
        // tbsCertificate has eight elements. Skipping element 0, the [0] version, and element 7,
        // the extensions, leaves the six fields of a version 1 certificate.
        Quantum[] v1 = new Quantum[6];
        for (int i = 0; i < v1.length; i++) {
            v1[i] = tbs.get(i + 1);
        }
        Element root1 = doc.createElement("cert");
        new CertificateInfo(new Sequence(v1)).serialize(root1, "p=urn:cert");
        version = (Element) root1.getElementsByTagNameNS("urn:cert", "version").item(0);
        // Without the version element the output falls back to V1, value 0, and an empty
        // extensions element with count 0.
        assertEquals("V1", version.getTextContent());
        assertEquals("0", version.getAttributeNS("urn:cert", "value"));
        assertEquals("0", ((Element) root1.getElementsByTagNameNS("urn:cert", "extensions").item(0))
                .getAttributeNS("urn:cert", "count"));
    }

    @Test
    public void readsCrl() throws Exception {
        CRL crl = new CRL(resource("crl.der"));
        assertEquals("1.2.643.2.2.3", crl.getAlgorithmIdentifier().getAlgorithm().toPrintableString());
        assertEquals(64, crl.getSignatureValue().getBitString().length);
        // With the version present, element 5 of TBSCertList is revokedCertificates; the first
        // entry's serial equals the one read from cert.der.
        Sequence revoked = (Sequence) ((Sequence) crl.getTbsCertList().get(5)).get(0);
        assertEquals("1234abcd", revoked.get(0).toPrintableString());

        Document doc = document();
        crl.serialize(doc);
        assertEquals("CRL", doc.getDocumentElement().getTagName());
        assertEquals("Sequence", doc.getDocumentElement().getFirstChild().getNodeName());
        assertTrue(doc.getDocumentElement().getTextContent().contains("1234abcd"));
    }

    @Test
    public void readsAndBuildsPkcs10() throws Exception {
        byte[] der = resource("req.der");
        PKCS10 request = new PKCS10(der);
        assertArrayEquals(new X509certificate(resource("cert.der")).getCertificateInfo().getPublicKey(),
                request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getKey());

        PKCS10 built = new PKCS10();
        // Only the info DER and the signature bits are supplied. The byte-exact match with req.der
        // therefore means everything else the built request writes agrees with the file.
        built.setCertificationRequestInfo(request.getCertificationRequestInfo().serialize());
        built.setSignature(request.getSignature().getBitString());
        assertArrayEquals(der, built.serialize());

        Document doc = document();
        request.serialize(doc);
        assertEquals("PKCS10", doc.getDocumentElement().getTagName());
        assertEquals("CertificationRequestInfo", doc.getDocumentElement().getFirstChild().getNodeName());
    }

    @Test
    public void findsCmsRecipient() throws Exception {
        X509certificate cert = new X509certificate(resource("cert.der"));
        byte[] setDer = recipientSet().serialize();
        ByteArrayInputStream is = new ByteArrayInputStream(setDer);
        // One RecipientInfos is read from a stream after its tag byte is consumed, the other wraps
        // the decoded Set; both must behave alike.
        RecipientInfos fromStream = new RecipientInfos((byte) is.read(), is);
        RecipientInfos fromSet = new RecipientInfos(recipientSet());
        for (RecipientInfos infos : new RecipientInfos[] { fromStream, fromSet }) {
            assertEquals(1, infos.size());
            // assertSame requires the object held at index 0 itself, not an equal copy.
            assertSame(infos.getRecipientInfo(0), infos.getRecipientInfoByX509(cert));
            assertEquals("1234abcd", infos.getRecipientInfo(0).getIssuerSerialNumber().toPrintableString());
        }
        // A key agreement recipient [1] ahead of the transport one is skipped in the lookup.
        Set mixed = new Set();
        ContextSpecific kari = new ContextSpecific((byte) 1);
        kari.add(new com.welrelix.asn1.Null());
        mixed.add(kari);
        mixed.add(recipientSet().get(0));
        is = new ByteArrayInputStream(mixed.serialize());
        RecipientInfos withKari = new RecipientInfos((byte) is.read(), is);
        assertSame(withKari.get(1), withKari.getRecipientInfoByX509(cert));
        RecipientInfos none = new RecipientInfos();
        assertNull(none.getRecipientInfoByX509(cert));
        // An empty collection finds nothing; after the same recipient is added, the lookup
        // succeeds.
        none.addRecipientInfo(fromSet.getRecipientInfo(0));
        assertNotNull(none.getRecipientInfoByX509(cert));
    }

    @Test
    public void buildsCertificateTemplate() throws Exception {
        // tbsCertificate element 7 is the [3] wrapper; its first child is the SEQUENCE of
        // extensions, and entry 4 is the template extension.
        Sequence exts = (Sequence) ((ContextSpecific) ((Sequence) new Sequence(resource("cert.der"), 0).get(0)).get(7)).get(0);
        CertificateTemplate template = new CertificateTemplate(CertificateTemplate.DEFAULT_USER_TEMPLATE);
        // DEFAULT_USER_TEMPLATE must rebuild the certificate's own extension byte for byte.
        assertArrayEquals(exts.get(4).serialize(), template.serialize());
        assertEquals("1.3.6.1.4.1.311.21.7", template.getObjectIdentifier());
        assertFalse(template.isCritical());
    }

    @Test
    public void gostKeyTransport() throws Exception {
        // Element 3 of the KeyTransRecipientInfo is the encryptedKey OCTET STRING; its contents
        // are themselves DER and are parsed as KeyTransport.
        byte[] der = ((OctetString) new RecipientInfos(recipientSet()).getRecipientInfo(0).get(3)).getOctetString();
        KeyTransport kt = new KeyTransport(der);
        // Sizes: a 32-byte encrypted session key, a 4-byte MAC, an 8-byte UKM and a 64-byte public
        // key.
        assertEquals(32, kt.getSessionKey().length);
        assertEquals(4, kt.getSessionKeyMac().length);
        assertEquals(8, kt.getUKM().length);
        assertEquals(64, kt.getPublicKey().length);
        assertEquals("1.2.643.2.2.31.1", kt.getEncryptOID());
        assertEquals("1.2.643.2.2.35.1", kt.getPublicKey_keyExchangeParam_1_OID());
        assertEquals("1.2.643.2.2.30.1", kt.getPublicKey_keyExchangeParam_2_OID());

        // The two parameter OIDs are passed back as AlgorithmIdentifier parameters under the same
        // key algorithm OID as in the certificate.
        AlgorithmIdentifier alg = new AlgorithmIdentifier("1.2.643.2.2.19",
                new Object[] { kt.getPublicKey_keyExchangeParam_1_OID(), kt.getPublicKey_keyExchangeParam_2_OID() });
        KeyTransport built = new KeyTransport(kt.getSessionKey(), kt.getSessionKeyMac(), kt.getEncryptOID(),
                new SubjectPublicKeyInfo(alg, kt.getPublicKey()), kt.getUKM());
        // Rebuilding from the parsed parts must give the original bytes, so parsing and
        // serializing lose nothing.
        assertArrayEquals(der, built.serialize());
    }
}
