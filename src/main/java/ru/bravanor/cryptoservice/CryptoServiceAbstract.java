/*
 * Declares the operations a concrete crypto service implements and gives it shared state: the
 * current encryption algorithm id, a temp folder path read from java.io.tmpdir when the object is
 * built, a 32-bit JVM check, and a SHA-1 helper done in Java. The handle-based methods come in
 * groups. A handle from initHash, initEncrypt or initDecrypt is passed to the matching hash,
 * encrypt or decrypt calls and then to its release method. The IV and session keys are read from
 * an encrypt handle through getIv and getSessionKeys, and initDecrypt takes them back together
 * with the recipient's key and password.
 */
package ru.bravanor.cryptoservice;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The base of a crypto service: keys, hashes, signatures, certificates and encryption.
 */
public abstract class CryptoServiceAbstract {

    /**
     * The current encryption algorithm.
     */
    protected int algId;

    /**
     * The folder for temporary files: the JVM's java.io.tmpdir.
     */
    protected String tempDir = System.getProperty("java.io.tmpdir");

    /**
     * @return True for a 32-bit JVM.
     */
    protected boolean isX86() {
        // Reads sun.arch.data.model, so a JVM that does not set that property counts as not
        // 32-bit.
        return "32".equals(System.getProperty("sun.arch.data.model"));
    }

    /**
     * Calculates a SHA-1 hash, as a certificate thumbprint is taken.
     *
     * @param data Data to hash
     * @return The hash
     * @throws CryptoException SHA-1 is not available.
     */
    public byte[] hashSHA1(byte[] data) throws CryptoException {
        try {
            // Takes a fresh MessageDigest instance on each call and digests the whole array at
            // once, so calls share no state.
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException x) {
            // A missing SHA-1 algorithm surfaces as a CryptoException with code 0 and the original
            // exception as its cause.
            throw new CryptoException(x.getMessage(), x);
        }
    }

    public abstract Key newKeyObj(String alias) throws CryptoException;

    public abstract int getVersion() throws CryptoException;

    public abstract String getKernelVersion() throws CryptoException;

    public abstract String getCryptoServiceName() throws CryptoException;

    public abstract String getCSPName() throws CryptoException;

    public abstract String getCSPVersion() throws CryptoException;

    public abstract Key createKeyPair(String alias, String pass) throws CryptoException;

    public abstract void changePassword(Key key, String pass, String newPass) throws CryptoException;

    public abstract Object initHash() throws CryptoException;

    public abstract void releaseHash(Object hashHandler) throws CryptoException;

    public abstract byte[] hash(Object handle, byte[] data, boolean isLast) throws CryptoException;

    public abstract byte[] hash(InputStream is, int blocksize) throws IOException, CryptoException;

    public abstract byte[] hash(byte[] data) throws CryptoException;

    public abstract byte[] signHash(Key key, String pass, byte[] hash) throws CryptoException;

    public abstract byte[] sign(Key key, String pass, byte[] data) throws CryptoException;

    public abstract byte[] exportPubKey(Key key, String pass) throws CryptoException;

    public abstract byte[] exportPubKeyFromX509(byte[] x509Der) throws CryptoException;

    public abstract byte[] exportPubKeyFromPKCS10(byte[] p10) throws CryptoException;

    public abstract byte[] exportX509(Key key) throws CryptoException;

    public abstract void importX509(Key key, String pass, byte[] x509Der) throws CryptoException;

    public abstract boolean verifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature) throws CryptoException;

    public abstract boolean verify(byte[] pubkeyblob, byte[] data, byte[] signature) throws CryptoException;

    public abstract boolean verify(byte[] pubkeyblob, InputStream is, int blocksize, byte[] signature)
            throws CryptoException, IOException;

    public abstract Object initEncrypt(Key key, Object[] pubkeyblobs, int exchangeKeyExportAlgId) throws CryptoException;

    public abstract void releaseEncrypt(Object handler) throws CryptoException;

    public abstract byte[] encrypt(Object handler, byte[] datablock, boolean isLast) throws CryptoException;

    public abstract byte[] encrypt(Object handler, byte[] data) throws CryptoException;

    public abstract Object initDecrypt(Key key, String pass, byte[] iv, SessionKey sessionKey) throws CryptoException;

    public abstract void releaseDecrypt(Object handler) throws CryptoException;

    public abstract byte[] decrypt(Object handler, byte[] datablock, boolean isLast) throws CryptoException;

    public abstract byte[] decrypt(Object handler, byte[] data) throws CryptoException;

    public abstract byte[] getIv(Object encryptHandler);

    public abstract SessionKey[] getSessionKeys(Object encryptHandler);

    public abstract Key[] getKeys(int mode);

    public abstract int verifyX509(byte[] x509Der, byte[][] trustedX509Der, byte[] crlDer, boolean isMandatoryCRL,
            byte[][] untrustedX509Der) throws CryptoException;

    public abstract String getX509Error(int errorCode);

    public abstract String[] extractDistributionPoints(byte[] x509Der) throws CryptoException;

    public abstract String[] extractAuthorityInfoAccess(byte[] x509Der) throws CryptoException;
}
