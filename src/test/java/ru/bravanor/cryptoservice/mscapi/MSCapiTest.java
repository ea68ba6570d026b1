/*
 * Runs the MSCapi service through its native layer, one scenario per test: key pairs in named
 * containers, hashing, signing and verifying, public key blobs, certificates in containers and in
 * a private store, encryption to several recipients, and listing keys by mode. All tests share one
 * MSCapi made in @BeforeClass and one serial counter. Each key pair gets a fresh alias from
 * alias(), so containers left by other tests do not clash. certificate() builds certificates
 * locally from an exported blob, so each one carries the key of a pair the test itself made.
 */
package ru.bravanor.cryptoservice.mscapi;

import static org.junit.Assert.*;

import com.welrelix.asn1.BitString;
import com.welrelix.asn1.ContextSpecific;
import com.welrelix.asn1.ObjectIdentifier;
import com.welrelix.asn1.Quantum;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Set;
import com.welrelix.asn1.UTF8String;
import com.welrelix.asn1.UniversalTime;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.welrelix.cipher.asn1ext.notions.KeyTransport;
import com.welrelix.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;
import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.mscapi.nativeLib64.NativeAPILoader;

public class MSCapiTest {

    private static final int CALG_PRO_EXPORT = 0x661f;

    private static final byte[] DATA = "Данные для подписи и шифрования: 0123456789".getBytes();

    private static MSCapi capi;

    /**
     * Bumped by alias() and again by certificate() for each serial number, so aliases, CNs and
     * serials differ between calls.
     */
    private static int serial = 0;

    @BeforeClass
    public static void start() throws Exception {
        capi = new MSCapi();
    }

    /**
     * The counter keeps aliases apart within a run, and the nanoTime suffix keeps them apart from
     * containers left by earlier runs.
     */
    static String alias() {
        return "test-" + (++serial) + "-" + System.nanoTime();
    }

    static byte[] resource(String name) throws Exception {
        try (InputStream is = MSCapiTest.class.getResourceAsStream("/gost/" + name)) {
            return is.readAllBytes();
        }
    }

    // A certificate for the key of a public key blob, made with the library's own classes.
    static byte[] certificate(byte[] pubKeyBlob) throws Exception {
        // The blob supplies both parameter OIDs and the raw key for the certificate's
        // SubjectPublicKeyInfo.
        PublicKeyBlob pkb = PublicKeyBlob.parse(pubKeyBlob);
        Set rdn = new Set();
        rdn.add(new Sequence(new Quantum[] { new ObjectIdentifier("2.5.4.3"), new UTF8String("Тест " + serial) }));
        Sequence name = new Sequence(new Quantum[] { rdn });
        ContextSpecific version = new ContextSpecific((byte) 0);
        version.add(new com.welrelix.asn1.Integer(2));
        Date now = new Date();
        Sequence validity = new Sequence(new Quantum[] { new UniversalTime(now),
                new UniversalTime(new Date(now.getTime() + 86400000L)) });
        AlgorithmIdentifier keyAlg = new AlgorithmIdentifier("1.2.643.2.2.19", new Object[] { pkb.oid_key_exch, pkb.oid_cp_param });
        // Version [0] 2 marks v3. Issuer and subject are the same name, the signature algorithm is
        // an empty AlgorithmIdentifier, and validity runs from now for 86400000 ms, one day.
        Sequence tbs = new Sequence(new Quantum[] { version, new com.welrelix.asn1.Integer(++serial),
                new AlgorithmIdentifier(), name, validity, name, new SubjectPublicKeyInfo(keyAlg, pkb.publicKey) });
        // The outer SEQUENCE repeats the empty algorithm and carries 64 zero bytes with 0 unused
        // bits as the signature.
        return new Sequence(new Quantum[] { tbs, new AlgorithmIdentifier(), new BitString(new byte[64], (byte) 0) }).serialize();
    }

    @Test
    public void startsOverTheNativeLibrary() throws Exception {
        assertEquals("MS CAPI 2.0", capi.getCryptoServiceName());
        assertEquals(new MSCapi().getCSPName(), capi.getCSPName());
        assertNotNull(capi.getCSPVersion());
        assertEquals("" + capi.getVersion(), capi.getKernelVersion());

        File dir = Files.createTempDirectory("mscapi").toFile();
        // load extracts the library into the given folder under the platform file name for mscapi
        // and returns its absolute path; a second load into the same folder returns the same path.
        String path = new NativeAPILoader().load(dir);
        assertEquals(new File(dir, System.mapLibraryName("mscapi")).getAbsolutePath(), path);
        assertEquals(path, new NativeAPILoader().load(dir));
        assertTrue(new File(path).delete() && dir.delete());
        try {
            // An anonymous subclass declared in this test's package must fail to load with
            // CryptoException.
            new AbstractNativeAPILoader() { }.load(dir);
            fail();
        } catch (CryptoException x) {
        }
    }

    @Test
    public void createsKeyPairs() throws Exception {
        String alias = alias();
        MSCapiKey key = (MSCapiKey) capi.createKeyPair(alias, "p");
        assertEquals(alias, key.getAlias());
        byte[] blob = capi.exportPubKey(key, "p");
        assertArrayEquals(blob, key.getPubKeyBlob());
        // The first 16 bytes must be the PUBLICKEYBLOB header that PublicKeyBlob.parse checks,
        // read through IOUtil's lowercase hex.
        assertEquals("06200000" + "24aa0000" + "4d414731" + "00020000", ru.bravanor.cryptoservice.utils.IOUtil.bytesToHex(Arrays.copyOf(blob, 16)));
        assertEquals(64, PublicKeyBlob.parse(blob).publicKey.length);
        try {
            // A second pair under an alias already in use is refused.
            capi.createKeyPair(alias, "p");
            fail();
        } catch (CryptoException x) {
        }

        // newKeyObj reopens the container by alias alone; exporting its public key then works with
        // a null password.
        MSCapiKey obj = (MSCapiKey) capi.newKeyObj(alias);
        assertEquals(alias, obj.getAlias());
        assertEquals(capi.getCSPName(), obj.getCspName());
        assertNotEquals(0, obj.getCspType());
        assertArrayEquals(blob, capi.exportPubKey(obj, null));
    }

    // The stand-in's provider contexts that are still open.
    static int openProviders() throws Exception {
        // Reads by reflection the static providers field of the class named CapiStandIn and
        // returns its size.
        java.lang.reflect.Field f = Class.forName("CapiStandIn").getDeclaredField("providers");
        f.setAccessible(true);
        return ((java.util.Set<?>) f.get(null)).size();
    }

    @Test
    public void hashesWholeStreamAndParts() throws Exception {
        int open = openProviders();
        byte[] hash = capi.hash(DATA);
        // The stream form, given 7 as its second argument, must produce the same digest as the
        // whole array.
        assertArrayEquals(hash, capi.hash(new ByteArrayInputStream(DATA), 7));
        HashHandler h = (HashHandler) capi.initHash();
        // An incremental hash fed 10 bytes and then the rest, with true only on the last call,
        // must give the same digest.
        capi.hash(h, Arrays.copyOf(DATA, 10), false);
        assertArrayEquals(hash, capi.hash(h, Arrays.copyOfRange(DATA, 10, DATA.length), true));
        capi.releaseHash(h);
        // releaseHash clears the handle to 0 and the open provider count returns to its starting
        // value, so the hash holds no context after release.
        assertEquals(0, h.getHHash());
        assertEquals(open, openProviders());
        assertFalse(Arrays.equals(hash, capi.hash(Arrays.copyOf(DATA, 10))));
    }

    @Test
    public void signsDataHashesAndByCertificate() throws Exception {
        String alias = alias();
        Key key = capi.createKeyPair(alias, "p");
        byte[] blob = capi.exportPubKey(key, "p");
        assertTrue(capi.verify(blob, DATA, capi.sign(key, "p", DATA)));
        assertTrue(capi.verifyHash(blob, capi.hash(DATA), capi.signHash(key, "p", capi.hash(DATA))));

        byte[] cert = certificate(blob);
        try {
            // Signing by certificate finds the key only once the certificate sits in the private
            // store under the key's alias.
            capi.sign(cert, "p", DATA, 0);
            fail("not in the store yet");
        } catch (CryptoException x) {
        }
        capi.setCertToPrivateStore(alias, cert);
        assertTrue(capi.verify(blob, DATA, capi.sign(cert, "p", DATA, 0)));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Key key = capi.createKeyPair(alias(), "right");
        // Each iteration makes exactly one call, chosen by i, and each must throw: a wrong
        // password, a null password, and a wrong password on certificate import.
        for (int i = 0; i < 3; i++) {
            try {
                if (i == 0) capi.sign(key, "wrong", DATA);
                if (i == 1) capi.signHash(key, null, capi.hash(DATA));
                if (i == 2) capi.importX509(key, "wrong", certificate(capi.exportPubKey(key, null)));
                fail("call " + i);
            } catch (CryptoException x) {
            }
        }
    }

    @Test
    public void verifiesOnlyTheSignedData() throws Exception {
        Key key = capi.createKeyPair(alias(), null);
        byte[] blob = capi.exportPubKey(key, null);
        byte[] signature = capi.sign(key, null, DATA);
        assertTrue(capi.verify(blob, new ByteArrayInputStream(DATA), 5, signature));
        byte[] other = DATA.clone();
        other[0]++;
        assertFalse(capi.verify(blob, other, signature));
        assertFalse(capi.verify(blob, new ByteArrayInputStream(other), 5, signature));
        assertFalse(capi.verify(capi.exportPubKey(capi.createKeyPair(alias(), null), null), DATA, signature));
        byte[] cert = certificate(blob);
        try {
            capi.verifyX509(cert, new byte[][] { cert }, null, false, null);
            fail("no certificate is taken as verified");
        } catch (UnsupportedOperationException x) {
        }
    }

    @Test
    public void exportsPublicKeyBlobs() throws Exception {
        Key key = capi.createKeyPair(alias(), null);
        byte[] blob = capi.exportPubKey(key, null);
        // The certificate's key survives the trip into a blob unchanged, equal to the native
        // export byte for byte.
        assertArrayEquals(blob, capi.exportPubKeyFromX509(certificate(blob)));

        byte[] fromRequest = capi.exportPubKeyFromPKCS10(resource("req.der"));
        // req.der and cert.der hold the same key, so the request and the certificate give equal
        // blobs.
        assertArrayEquals(fromRequest, capi.exportPubKeyFromX509(resource("cert.der")));
        PublicKeyBlob pkb = PublicKeyBlob.parse(fromRequest);
        assertEquals("1.2.643.2.2.35.1", pkb.oid_key_exch);
        assertEquals("1.2.643.2.2.30.1", pkb.oid_cp_param);
        try {
            capi.exportPubKeyFromX509(resource("req.der"));
            fail();
        } catch (CryptoException x) {
        }
    }

    @Test
    public void keepsCertificatesInContainers() throws Exception {
        String alias = alias();
        Key key = capi.createKeyPair(alias, "p");
        // A new container has no certificate, so export fails until importX509 runs.
        try {
            capi.exportX509(key);
            fail("no certificate yet");
        } catch (CryptoException x) {
        }
        byte[] cert = certificate(capi.exportPubKey(key, "p"));
        capi.importX509(key, "p", cert);
        assertArrayEquals(cert, capi.exportX509(capi.newKeyObj(alias)));
        // A key object built with the certificate bytes returns that same array, not a copy.
        assertSame(cert, capi.exportX509(new MSCapiKey(null, cert, null, 1)));
        try {
            // A key object made from null alone has no certificate to give.
            capi.exportX509(new MSCapiKey(null));
            fail();
        } catch (CryptoException x) {
        }
    }

    @Test
    public void encryptsForRecipientsAndDecrypts() throws Exception {
        Key sender = capi.createKeyPair(alias(), null);
        Key a = capi.createKeyPair(alias(), "a");
        Key b = capi.createKeyPair(alias(), "b");
        Key outsider = capi.createKeyPair(alias(), null);
        Object[] blobs = { capi.exportPubKey(a, "a"), capi.exportPubKey(b, "b") };

        // The sender's key and both recipient blobs set up one encryption; the data goes through
        // in two pieces, with true marking the last.
        Object enc = capi.initEncrypt(sender, blobs, CALG_PRO_EXPORT);
        byte[] first = capi.encrypt(enc, Arrays.copyOf(DATA, 20), false);
        byte[] rest = capi.encrypt(enc, Arrays.copyOfRange(DATA, 20, DATA.length), true);
        byte[] iv = capi.getIv(enc);
        // There is one session key per recipient blob, in blob order: keys[0] opens for a and
        // keys[1] for b.
        SessionKey[] keys = capi.getSessionKeys(enc);
        capi.releaseEncrypt(enc);
        byte[] encrypted = concat(first, rest);
        assertEquals(16, iv.length);
        assertEquals(2, keys.length);
        assertFalse(Arrays.equals(DATA, encrypted));
        // Each session key is KeyTransport DER; its public key is the sender's, and its encryption
        // parameter set is 1.2.643.2.2.31.1.
        KeyTransport kt = new KeyTransport(keys[0].getSessionKey());
        assertArrayEquals(PublicKeyBlob.parse(capi.exportPubKey(sender, null)).publicKey, kt.getPublicKey());
        assertEquals("1.2.643.2.2.31.1", kt.getEncryptOID());

        Object dec = capi.initDecrypt(a, "a", iv, keys[0]);
        assertArrayEquals(DATA, capi.decrypt(dec, encrypted));
        capi.releaseDecrypt(dec);
        dec = capi.initDecrypt(b, "b", iv, keys[1]);
        // b decrypts in two parts split at byte 9, and the pieces join to give the plain data.
        byte[] head = capi.decrypt(dec, Arrays.copyOf(encrypted, 9), false);
        byte[] tail = capi.decrypt(dec, Arrays.copyOfRange(encrypted, 9, encrypted.length), true);
        capi.releaseDecrypt(dec);
        assertArrayEquals(DATA, concat(head, tail));

        // Neither an outsider nor another recipient's key opens a session key.
        for (Key k : new Key[] { outsider, b }) {
            try {
                // keys[0] is wrapped for a alone, so both the outsider and b fail at initDecrypt.
                capi.initDecrypt(k, null, iv, keys[0]);
                fail();
            } catch (CryptoException x) {
            }
        }
    }

    @Test
    public void encryptsWithFreshSenderKey() throws Exception {
        Key a = capi.createKeyPair(alias(), null);
        // With null as the sender key, initEncrypt still produces a session key that a can open.
        Object enc = capi.initEncrypt(null, new Object[] { capi.exportPubKey(a, null) }, CALG_PRO_EXPORT);
        byte[] encrypted = capi.encrypt(enc, DATA);
        Object dec = capi.initDecrypt(a, null, capi.getIv(enc), capi.getSessionKeys(enc)[0]);
        capi.releaseEncrypt(enc);
        assertArrayEquals(DATA, capi.decrypt(dec, encrypted));
    }

    @Test
    public void findsKeysByMode() throws Exception {
        String inContainer = alias(), inStore = alias(), bare = alias();
        Key k = capi.createKeyPair(inContainer, null);
        byte[] containerCert = certificate(capi.exportPubKey(k, null));
        capi.importX509(k, null, containerCert);
        byte[] storeCert = certificate(capi.exportPubKey(capi.createKeyPair(inStore, null), null));
        capi.setCertToPrivateStore(inStore, storeCert);
        capi.setCertToPrivateStore(inContainer, containerCert);
        capi.createKeyPair(bare, null);

        // In mode 1 the store key has source 2 and its certificate. In mode 2 the container key
        // has source 1, and the store-only and bare keys are absent. Mode 0 holds every key, and
        // mode 3 has the bare key without a certificate but not the container key.
        Map<String, MSCapiKey> store = keys(1), containers = keys(2), all = keys(0), noCerts = keys(3);
        assertEquals(2, store.get(inStore).getSource());
        assertArrayEquals(storeCert, store.get(inStore).getX509ctx());
        assertArrayEquals(capi.hashSHA1(storeCert), store.get(inStore).getThumbprint());
        assertEquals(1, containers.get(inContainer).getSource());
        assertFalse(containers.containsKey(inStore) || containers.containsKey(bare));
        // A key in both places is listed once, as found in the store.
        assertEquals(2, all.get(inContainer).getSource());
        assertTrue(all.containsKey(inStore));
        assertTrue(noCerts.containsKey(bare));
        assertNull(noCerts.get(bare).getX509ctx());
        assertFalse(noCerts.containsKey(inContainer));

        boolean listed = false;
        for (Object c : capi.getCertsFromPrivateStore()) {
            listed |= Arrays.equals(storeCert, (byte[]) c);
        }
        assertTrue(listed);
        try {
            // Storing a certificate under an alias that has no container is refused.
            capi.setCertToPrivateStore(alias(), storeCert);
            fail();
        } catch (CryptoException x) {
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static Map<String, MSCapiKey> keys(int mode) {
        Map<String, MSCapiKey> byAlias = new HashMap<>();
        for (Key key : capi.getKeys(mode)) {
            // put returns the previous value for that alias, so a non-null result means the
            // listing named the alias twice.
            assertNull(byAlias.put(key.getAlias(), (MSCapiKey) key));
        }
        return byAlias;
    }
}
