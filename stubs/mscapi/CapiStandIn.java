/*
 * STAND-IN: the native side of MSCapi. On Windows, MSCapi's natives are a wrapper DLL over
 * MS CryptoAPI and its GOST provider, host software that these machines lack. libmscapi.so, built
 * from mscapi.c beside this file, hands each native call of MSCapi to the static method of the
 * same name and signature here. This class is the provider, in memory, doing real work with the
 * JDK's own crypto in place of GOST:
 *   keys:       EC secp256r1, the 64 key bytes are X||Y (for GOST R 34.10-2001);
 *   Hash3411:   SHA-256 (for GOST R 34.11-94);
 *   signature:  ECDSA over the hash, P1363 form r||s;
 *   key wrap:   KEK = SHA-256(ECDH secret || UKM), encryptedKey = session key XOR KEK,
 *               MAC = the first 4 bytes of HmacSHA256(KEK, session key);
 *   data:       AES-256/CTR with a 16-byte IV (for GOST 28147-89).
 * Blobs use the PUBLICKEYBLOB and SIMPLEBLOB layouts of the library's own PublicKeyBlob and
 * SimpleBlob. Failures that a provider reports are thrown as JNIException.
 */

import com.welrelix.asn1.Asn1Exception;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.bravanor.cryptoservice.JNIException;
import ru.bravanor.cryptoservice.mscapi.PublicKeyBlob;
import ru.bravanor.cryptoservice.mscapi.SimpleBlob;

final class CapiStandIn {

    static final String CSP_NAME = "Stand-in GOST R 34.10-2001 CSP";
    static final int CSP_TYPE = 75;
    static final String KEY_EXCH_OID = "1.2.643.2.2.35.1";
    static final String CP_PARAM_OID = "1.2.643.2.2.30.1";
    static final String ENCRYPT_OID = "1.2.643.2.2.31.1";

    /** A key container: its key pair, password (null for none) and certificate. */
    private static final class Container {
        KeyPair keys;
        byte[] pass;
        byte[] cert;
    }

    private static final Map<String, Container> containers = new LinkedHashMap<>();
    /** The private certificate store: a certificate to its container name. */
    private static final Map<ByteBuffer, String> store = new LinkedHashMap<>();
    private static final Map<Long, MessageDigest> hashes = new HashMap<>();
    /** The provider contexts handed out and not yet released. */
    private static final Set<Long> providers = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();
    private static long handles = 0;

    private CapiStandIn() {
    }

    static synchronized Object[] Initialize(boolean multiplyCSP, int algId) {
        return new Object[] { "" + CSP_TYPE, CSP_NAME };
    }

    static int GetVersion() {
        return 0x0100;
    }

    static Object[] GetProviders() {
        return new Object[] { new Object[] { "" + CSP_TYPE, CSP_NAME } };
    }

    static void SetProvider(String cspType, String cspName) {
    }

    static String GetCSPName() {
        return CSP_NAME;
    }

    static int GetCSPType() {
        return CSP_TYPE;
    }

    static String GetCSPVersion() {
        return "1.0";
    }

    static synchronized byte[] CreateKey(String containerName, byte[] pass) throws JNIException {
        if (containers.containsKey(containerName)) {
            throw new JNIException("Контейнер [" + containerName + "] уже существует.");
        }
        Container c = new Container();
        try {
            c.keys = newKeyPair();
        } catch (GeneralSecurityException x) {
            throw new JNIException(x.getMessage());
        }
        c.pass = pass;
        containers.put(containerName, c);
        return blob(c.keys.getPublic());
    }

    static synchronized Object[] GetKeyContainers() {
        return containers.keySet().toArray();
    }

    static synchronized byte[] ExportPubKey(String alias) throws JNIException {
        return blob(container(alias).keys.getPublic());
    }

    static synchronized byte[] ExportCert(String alias) throws JNIException {
        Container c = container(alias);
        if (c.cert == null) {
            throw new JNIException("В контейнере [" + alias + "] нет сертификата.");
        }
        return c.cert;
    }

    static synchronized void ImportCert(String alias, byte[] x509der, byte[] pass) throws JNIException {
        open(alias, pass).cert = x509der;
    }

    static synchronized Object[] GetCertsFromPrivateStore() {
        return store.keySet().stream().map(ByteBuffer::array).toArray();
    }

    static synchronized void SetCertToPrivateStore(String containerName, byte[] x509der) throws JNIException {
        container(containerName);
        store.put(ByteBuffer.wrap(x509der.clone()), containerName);
    }

    static synchronized Object[] GetProvInfoFromCert(byte[] x509der) throws JNIException {
        return new Object[] { storedContainer(x509der), CSP_NAME, CSP_TYPE };
    }

    static byte[] Hash3411(byte[] data) {
        return sha256().digest(data);
    }

    static synchronized long GetProviderContext(String pass, int flags) {
        providers.add(++handles);
        return handles;
    }

    static synchronized void ReleaseProviderContext(long hProv) {
        providers.remove(hProv);
    }

    static synchronized long GetHash3411Context(long hProv) {
        hashes.put(++handles, sha256());
        return handles;
    }

    static synchronized byte[] Hash3411(long hHash, byte[] data, boolean isLast) throws JNIException {
        MessageDigest md = hashes.get(hHash);
        if (md == null) {
            throw new JNIException("Неверный дескриптор хэша.");
        }
        if (data != null) {
            md.update(data);
        }
        return isLast ? md.digest() : null;
    }

    static synchronized void ReleaseHashContext(long hHash) {
        hashes.remove(hHash);
    }

    static synchronized byte[] SignHash(String alias, byte[] pass, byte[] hash) throws JNIException {
        try {
            Signature s = Signature.getInstance("NONEwithECDSAinP1363Format");
            s.initSign(open(alias, pass).keys.getPrivate(), random);
            s.update(hash);
            return s.sign();
        } catch (GeneralSecurityException x) {
            throw new JNIException(x.getMessage());
        }
    }

    static byte[] SignData(String alias, byte[] data, byte[] pass) throws JNIException {
        return SignHash(alias, pass, Hash3411(data));
    }

    static synchronized byte[] SignData(byte[] x509der, byte[] data, byte[] pass, int certType) throws JNIException {
        return SignData(storedContainer(x509der), data, pass);
    }

    static boolean VerifyHash(byte[] pubKeyBlob, byte[] hash, byte[] signature) throws JNIException {
        try {
            Signature s = Signature.getInstance("NONEwithECDSAinP1363Format");
            s.initVerify(publicKey(pubKeyBlob));
            s.update(hash);
            return s.verify(signature);
        } catch (GeneralSecurityException x) {
            throw new JNIException(x.getMessage());
        }
    }

    static boolean VerifySign(byte[] data, byte[] signature, byte[] pubkeyblob) throws JNIException {
        return VerifyHash(pubkeyblob, Hash3411(data), signature);
    }

    /**
     * [0] the sender's PUBLICKEYBLOB, [1] the IV, [2] a SIMPLEBLOB per recipient, [3] the last
     * output, [4] a provider handle, [5] the cipher.
     */
    static synchronized Object[] AcquireEncryptHandler(String alias, Object[] pubkeyblobs, int algId) throws JNIException {
        try {
            KeyPair sender = alias == null ? newKeyPair() : container(alias).keys;
            byte[] sessionKey = new byte[32];
            byte[] iv = new byte[16];
            random.nextBytes(sessionKey);
            random.nextBytes(iv);
            Object[] simpleBlobs = new Object[pubkeyblobs.length];
            for (int i = 0; i < pubkeyblobs.length; i++) {
                byte[] ukm = new byte[8];
                random.nextBytes(ukm);
                byte[] kek = kek(sender.getPrivate(), publicKey((byte[]) pubkeyblobs[i]), ukm);
                simpleBlobs[i] = new SimpleBlob(ukm, xor(sessionKey, kek), mac(kek, sessionKey), ENCRYPT_OID).serialize();
            }
            return handler(blob(sender.getPublic()), iv, simpleBlobs, Cipher.ENCRYPT_MODE, sessionKey);
        } catch (GeneralSecurityException x) {
            throw new JNIException(x.getMessage());
        }
    }

    static synchronized Object[] AcquireDecryptHandler(String alias, byte[] pbParams, byte[] iv, byte[] sbParams, int keyId)
            throws JNIException {
        try {
            SimpleBlob sb = new SimpleBlob(sbParams);
            byte[] kek = kek(container(alias).keys.getPrivate(), publicKey(pbParams), sb.sv);
            byte[] sessionKey = xor(sb.encryptedKey, kek);
            if (!Arrays.equals(sb.macKey, mac(kek, sessionKey))) {
                throw new JNIException("Имитовставка сессионного ключа не совпадает.");
            }
            return handler(pbParams, iv, new Object[] { sbParams }, Cipher.DECRYPT_MODE, sessionKey);
        } catch (GeneralSecurityException | Asn1Exception x) {
            throw new JNIException(x.getMessage());
        }
    }

    static void EncryptData(Object[] handler, boolean isLast, byte[] data) throws JNIException {
        run(handler, isLast, data);
    }

    static void DecryptData(Object[] handler, boolean isLast, byte[] crypted) throws JNIException {
        run(handler, isLast, crypted);
    }

    static void ReleaseHandler(Object[] hfile) {
        hfile[5] = null;
    }

    private static Object[] handler(byte[] senderBlob, byte[] iv, Object[] simpleBlobs, int mode, byte[] sessionKey)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
        return new Object[] { senderBlob, iv, simpleBlobs, null, ++handles, cipher };
    }

    private static void run(Object[] handler, boolean isLast, byte[] data) throws JNIException {
        Cipher cipher = (Cipher) handler[5];
        if (cipher == null) {
            throw new JNIException("Дескриптор шифрования освобождён.");
        }
        byte[] in = data == null ? new byte[0] : data;
        try {
            handler[3] = isLast ? cipher.doFinal(in) : cipher.update(in);
        } catch (GeneralSecurityException x) {
            throw new JNIException(x.getMessage());
        }
        if (handler[3] == null) {
            handler[3] = new byte[0];
        }
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"), random);
        return g.generateKeyPair();
    }

    private static Container container(String alias) throws JNIException {
        Container c = containers.get(alias);
        if (c == null) {
            throw new JNIException("Контейнер [" + alias + "] не найден.");
        }
        return c;
    }

    private static Container open(String alias, byte[] pass) throws JNIException {
        Container c = container(alias);
        if (c.pass != null && !Arrays.equals(c.pass, pass)) {
            throw new JNIException("Неверный пароль контейнера [" + alias + "].");
        }
        return c;
    }

    private static String storedContainer(byte[] x509der) throws JNIException {
        String alias = store.get(ByteBuffer.wrap(x509der));
        if (alias == null) {
            throw new JNIException("Сертификат не найден в личном хранилище.");
        }
        return alias;
    }

    private static byte[] blob(PublicKey key) throws JNIException {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] xy = new byte[64];
        unsigned(w.getAffineX(), xy, 0);
        unsigned(w.getAffineY(), xy, 32);
        try {
            return new PublicKeyBlob(KEY_EXCH_OID, CP_PARAM_OID, xy).serialize();
        } catch (Asn1Exception x) {
            throw new JNIException(x.getMessage());
        }
    }

    private static PublicKey publicKey(byte[] blob) throws GeneralSecurityException, JNIException {
        byte[] xy;
        try {
            xy = PublicKeyBlob.parse(blob).publicKey;
        } catch (Asn1Exception x) {
            throw new JNIException(x.getMessage());
        }
        if (xy.length != 64) {
            throw new JNIException("Неверная длина открытого ключа.");
        }
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOf(xy, 32)), new BigInteger(1, Arrays.copyOfRange(xy, 32, 64)));
        AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
        curve.init(new ECGenParameterSpec("secp256r1"));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, curve.getParameterSpec(ECParameterSpec.class)));
    }

    private static byte[] kek(PrivateKey own, PublicKey other, byte[] ukm) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(own);
        ka.doPhase(other, true);
        MessageDigest md = sha256();
        md.update(ka.generateSecret());
        return md.digest(ukm);
    }

    private static byte[] mac(byte[] kek, byte[] sessionKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(kek, "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(sessionKey), 4);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    private static void unsigned(BigInteger v, byte[] to, int offset) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, to, offset + 32 - n, n);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException x) {
            throw new IllegalStateException(x);
        }
    }

}
