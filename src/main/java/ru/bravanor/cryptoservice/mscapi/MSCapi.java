package ru.bravanor.cryptoservice.mscapi;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.cipher.asn1ext.PKCS10;
import com.welrelix.cipher.asn1ext.X509certificate;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.welrelix.cipher.asn1ext.notions.KeyTransport;
import com.welrelix.cipher.asn1ext.notions.SubjectPublicKeyInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.bravanor.cryptoservice.AbstractNativeAPILoader;
import ru.bravanor.cryptoservice.CryptoException;
import ru.bravanor.cryptoservice.CryptoServiceAbstract;
import ru.bravanor.cryptoservice.JNIException;
import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.Provider;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.utils.IOUtil;

public class MSCapi extends CryptoServiceAbstract {
    /**
     * The MS CAPI wrapper version.
     */
    private static final String MSCAPI_WRAPPER_VERSION = "5.0.3";

    /**
     * Default logger.
     */
    private static final Logger log = Logger.getLogger(MSCapi.class.getName());

    private static final String NATIVE_API32_LOADER =
            "ru.bravanor.cryptoservice.mscapi.nativeLib32.NativeAPILoader";

    private static final String NATIVE_API64_LOADER =
            "ru.bravanor.cryptoservice.mscapi.nativeLib64.NativeAPILoader";

    private static final int CSP_TYPE = 0;
    private static final int CSP_NAME = 1;

    private static final int PI_CONTAINER_NAME = 0;
    private static final int PI_CSP_NAME       = 1;
    private static final int PI_CSP_TYPE       = 2;
    private static final int PI_KEY_TYPE       = 3;


    private static int ENC_SENDER_PUBKEYBLOB = 0;
    private static int ENC_IV                = 1;
    private static int ENC_SESSION_KEYS      = 2;
    private static int ENC_OR_DEC_DATA       = 3;
    private static int H_PROVIDER            = 4;
    private static int H_KEY                 = 5;

    /**
    * Наименование.
    */
    private static final String CryptoServiceName = "MS CAPI 2.0";

    /**
     * Контейнер не создается при установке контекста
     */
    public static final int CRYPT_VERIFYCONTEXT = 0xf0000000;
    /**
     * Создается новый контейнер
     */
    public static final int CRYPT_NEWKEYSET = 0x00000008;
    /**
     * Удаляется существующий контейнер
     */
    public static final int CRYPT_DELETEKEYSET = 0x00000010;
    /**
     * Для доступа к сертификатам используется локальное хранилище системы
     */
    public static final int CRYPT_MACHINE_KEYSET = 0x00000020;
    /**
     * Всегда вызывается без интерфейса пользователя, даже когда интерфейс
     * задается функцией CPSetProvParam
     */
    public static final int CRYPT_SILENT = 0x00000040;

    /**
     * Доступ к хранилищу личных сертификатов текущего пользователя.
     */
    public static final int CERT_SYSTEM_STORE_CURRENT_USER = 1 << 16;
     /**
     * Доступ к хранилищу личных сертификатов локальной машины.
     */
    public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE = 2 << 16;


    /**
     * A flag for single or multi process operations
     */
    private boolean multiplyCSP;

    /**
     * MS CAPI dll library.
     */
    private Object cpshelldll;

    /**
     * Log dir.
     */
    private String cipherLogDir;

    /**
     * The mscapi dll version.
     */
    private int cpShellDllVersion;

    /**
     * The Crypto Service Provider.
     */
    private String cpShellVersion;

    /**
     * The Crypto Service Provider name.
     */
    private String cspName;

    /**
     * The Crypto Service Provider version.
     */
    private String cspVersion;

    /**
     * A list of mscapi providers.
     */
    private Map<String, String> providers;

    /**
     * A universal provider.
     */
    private Provider provider;

    // <editor-fold defaultstate="collapsed" desc="Native functions">
    /************************************************************
     * Native Methods
     * **********************************************************
     */
    /**
     * В адаптируемом слое до всех вызовов интерфейса драйвера вызвать один раз.
     * Возвращает тип и имя криптопровайдера.
     *
     * @param multiplyCSP A multiProcess or singleProcess flag.
     * @param algId A DES or GOST89 algorithm ID.
     * @return [0] - provider type, [1] - provider name
     */
    private static native Object[] Initialize(boolean multiplyCSP, int algId);

    /**
     * Получение версии криптод PS_CPGetVersion.
     *
     * @return версия Crypto CSP.
     */
    private static native int GetVersion();

    /**
     * Возвращает список криптопровайдеров.
     *
     * @return пары [тип, имя] криптопровайдеров
     */
    private static native Object[] GetProviders();

    /**
     * Устанавливает активный crypto provider.
     *
     * @param cspType A type.
     * @param cspName A name.
     */
    private static native void SetProvider(String cspType, String cspName);

    /**
     * Получение имени криптопровайдера.
     *
     * @return имя Crypto CSP.
     * @throws JNIException
     */
    private static native String GetCSPName() throws JNIException;

    private static native int GetCSPType() throws JNIException;

    private static native String GetCSPVersion();

    /**
     * Searhs a key by the alias, and sign data provided.
     *
     * @param alias A container name
     * @param data Data to sign
     * @param pass contrainer password
     * @return A signature
     */
    private static native byte[] SignData(String alias, byte[] data, byte[] pass);

    /**
     * Sign the data using specified certificate.
     *
     * @param x509der Certificate
     * @param data Data to sign
     * @param pass Container password
     * @param certType certType
     * @return A signature
     */
    private static native byte[] SignData(byte[] x509der, byte[] data, byte[] pass, int certType);

    /**
     * Verifies a signature over the data with a public key blob.
     */
    private static native boolean VerifySign(byte[] data, byte[] signature, byte[] pubkeyblob);

    /**
     * Calculates Hash over the bytearray sent in. Uses the ID-GOSTR3411-94 OID for hash, at
     * present.
     *
     * @param data A byte array to execute a checksum calculation
     * @return paramHashOut A hash
     */
    private static native byte[] Hash3411(byte[] data);

    /**
     * Calculates Hash over the bytearray sent in. Uses the ID-GOSTR3411-94 OID for hash, at
     * present.
     *
     * @param hHash A hash handler
     * @param data A byte array to execute a checksum calculation
     * @param isLast Is last call
     * @return paramHashOut A hash for the last call, otherwise null.
     */
    private static native byte[] Hash3411(long hHash, byte[] data, boolean isLast);

    /**
     * Calculates a SHA-1 hash over the bytearray sent in.
     *
     * @param data A byte array to execute a checksum calculation
     * @return paramHashOut A hash
     */
    private static native byte[] HashSHA1(byte[] data);

    /**
     * Create PublicKeyBlob and PrivateKeyBlob.
     *
     * @param containerName the container name.
     * @param pass Paswword
     * @return the public key блоб.
     */
    private static native byte[] CreateKey(String containerName, byte[] pass);

    /**
     * Exports a pubkey of the specified container.
     *
     * @param alias A container name
     * @return key A very buffer to take the pub key blob into
     */
    private static native byte[] ExportPubKey(String alias);

    private static native byte[] ExportPrvKey(String alias, byte[] pass);

    private static native byte[] ExportPrvKeyPKCS8(String alias, String pass);

    private static native void ImportPrvKey(long hProv, byte[] keyBlob, byte[] pass, long hKey);

    /**
     * Exports a x509 certificate from the specified container or certificate.
     *
     * @param alias The container name or the certificate.
     * @return x509der A certificate buffer
     */
    private static native byte[] ExportCert(String alias) throws JNIException;

    /**
     * Installs x509der in the specified container.
     *
     * @param alias The container name
     * @param x509der A certificate buffer
     * @param pass Password
     */
    private static native void ImportCert(String alias, byte[] x509der, byte[] pass);

    /**
     * Installs x509der in the specified provide context.
     *
     * @param hProv Provide context.
     * @param x509der A certificate buffer
     * @param pass Password
     */
    private static native void ImportCert(long hProv, byte[] x509der, byte[] pass);

    /**
     * Encrypts a data block.
     *
     * @param alias A container name
     * @param pubKeyBlobs An array of bytearray objects that represent Public key blob of the
     * recipient
     * @param exchangeKeyExportAlgId An ALG_SID that represents the block cipher that will be used
     * for exporting the Session key
     * @param data A data block
     * @return Encoded data
     */
    private static native Object[] Encrypt(String alias, Object[] pubKeyBlobs, int exchangeKeyExportAlgId, byte[] data);

    /**
     * Decrypts a data block.
     *
     * @param alias A container name
     * @param pubUserKey Public key blob
     * @param sv 8-byte vector
     * @param exportedKey Exported encrypt key
     * @param algId A DES or GOST89 algorithm ID
     * @param encryptedData A data to decode
     * @return Decoded data
     */
    private static native Object[] Decrypt(String alias, byte[] pubUserKey, byte[] sv, byte[] exportedKey, int algId,
            Object[] encryptedData);

    /**
     * This function enumerates the containers in a Crypto Context.
     *
     * @return An array of container names
     */
    private static native Object[] GetKeyContainers() throws JNIException;

    /**
     * Checks whether the specified password is equal to the password used in acquiring the specified
     * container (key).
     *
     * @param alias A container name
     * @param pass A pass to verify
     * @return 0 If a password is successfully verified, a nonzero error code otherwise.
     */
    private static native int VerifyPassword(String alias, String pass);

    /**
     * Инициализация для шифрования асинхронно.
     *
     * @param alias A container name
     * @param pubkeyblobs
     * @param exchangeKeyExportAlgId
     * @return Encrypt handler
     */
    private static native Object[] AcquireEncryptHandler(String alias, Object[] pubkeyblobs, int exchangeKeyExportAlgId);

    /**
     * Шифрование асинхронно.
     *
     * @param handler Handle
     * @param isLast Is the final block
     * @param data A data to encode
     */
    private static native void EncryptData(Object[] handler, boolean isLast, byte[] data);

    /**
     * Инициализация для расшифровки.
     *
     * @param alias A container name
     * @param sbParams A creation params for SimpleBlob
     * @param pbParams A creation params for PublicKeyBlob
     * @param sv 8-byte vector
     * @param keyId sessionKey ID
     * @return Decrypt handler
     */
    private static native Object[] AcquireDecryptHandler(String alias, byte[] pbParams, byte[] sv, byte[] sbParams,
            int keyId);

    /**
     * Инициализация расшифровка по существующему сеансовому ключу.
     *
     * @param keyid sessionKey ID
     * @param pbParams A creation params for PublicKeyBlob
     * @param sv 8-byte vector
     * @param sbParams A creation params for SimpleBlob
     * @param algId An algorithm ID for a session key
     * @return Decrypt handler
     */
    private static native Object[] AcquireDecryptHandler(byte[] keyid, byte[] pbParams, byte[] sv, byte[] sbParams,
            int algId);

    /**
     * Дешифрование асинхронно.
     *
     * @param handler Handle
     * @param isLast Is the final block
     * @param crypted A data to decode
     */
    private static native void DecryptData(Object[] handler, boolean isLast, byte[] crypted);

    /**
     * Release Handler.
     *
     * @param hfile Handle
     */
    private static native void ReleaseHandler(Object[] hfile);

    /**
     * This function changes the password, or allows the password to be set for the first time on an
     * existing private key.
     *
     * @param alias A container name
     * @param oldPin Old pin
     * @param newPin New pin
     */
    private static native void ChangePin(String alias, byte[] oldPin, byte[] newPin);

    /**
     * Generates a passed length random sequence of bytes.
     *
     * @param length Array length
     * @return Random sequence of bytes
     */
    private static native byte[] GenRandom(int length);

    /**
     * Get hProv (CryptAcquireContext).
     *
     * @param pass login password parameter value
     * @param flags processing flags (CRYPT_VERIFYCONTEXT, CRYPT_DELETEKEYSET, CRYPT_NEWKEYSET,
     * CRYPT_MACHINE_KEYSET, CRYPT_SILENT)
     * @return A provider context handler
     */
    private static native long GetProviderContext(String pass, int flags);

    /**
     * Release provide context handler.
     *
     * @param hProv Provide context handler
     */
    private static native void ReleaseProviderContext(long hProv);

    /**
     * Frees hHash.
     *
     * @param hHash A hash handler
     */
    private static native void ReleaseHashContext(long hHash);

    /**
     * Frees Key.
     *
     * @param hKey A key
     */
    private static native void ReleaseKey(long hKey);

    /**
     * Get hHash (CryptCreateHash).
     *
     * @param hProv Provide context handler
     * @return A hash handler
     */
    private static native long GetHash3411Context(long hProv);

    /**
     * Сreac a key.
     *
     * @param hProv Provide context handler
     * @return A key handler
     */
    private static native long NewKey(long hProv);

    /**
     * Obtains a long-term public or private key from a key container. Get hKey
     * (CryptGetUserKey).
     *
     * @param hProv Provide context
     * @param keySpec
     * @return Handler for the retrieved key
     */
    private static native long GetKey(long hProv, int keySpec);

    /**
     * Creates a random session key for a specified cryptographic service provider (CSP). Get hKey
     * (CryptGenKey).
     *
     * @param hProv Provide context
     * @param algId
     * @return Handler for the retrieved key
     */
    private static native long GenKey(long hProv, int algId);

    /**
     * Get hKey (CryptDeriveKey).
     *
     * @param hProv Provide context
     * @param algId
     * @return Handler for the retrieved key
     */
    private static native long DeriveKey(long hProv, int algId);

    /**
     * Sign a hash (CryptSignHash).
     *
     * @param hKey Key handler
     * @param data
     * @param hashLen
     * @return A buffer that receives the signature.
     */
    private static native byte[] Sign(long hKey, byte[] data, boolean hashLen);

    /**
     * Verify a hash signature.
     *
     * @param hKey Key handler
     * @param hHash Hash.
     * @param data
     * @param hashLen
     * @param hSignature
     * @param verify
     * @return True if signature is legal.
     */
    private static native boolean Verify(long hKey, long hHash, byte[] hashLen, byte[] hSignature, byte[] data,
            boolean verify);

    /**
     * Encrypt data with a key.
     *
     * @param hKey Key handler
     * @param encryptHandlerID Encrypt handler ID
     * @param message
     * @param mode
     * @param sessionKey
     * @return The encryption result
     */
    private static native Object[] EncryptTest(long hKey, long encryptHandlerID, byte[] message, int mode,
            byte[] sessionKey);

    /**
     * Dencrypt data with a key.
     *
     * @param hKey Key handler
     * @param encryptHandlerID Encrypt handler ID
     * @param message
     * @param bufLen
     * @param keySize
     * @param mode
     * @param sessionKey
     * @return The decryption result
     */
    private static native Object[] DecryptTest(long hKey, long encryptHandlerID, byte[] message, byte[] bufLen,
            byte[] keySize, int mode, Object[] sessionKey);

    /**
     * Signs a message with the key.
     *
     * @param hKey Key handler
     * @param message
     * @return A signature
     */
    private static native byte[] SignDataTest(long hKey, byte[] message);

    /**
     * Verify signature.
     *
     * @param hKey Key handler
     * @param hHash Hash.
     * @param message
     * @param signature
     * @return True if signature is legal.
     */
    private static native boolean VerifySignTest(long hKey, long hHash, byte[] message, byte[] signature);

    /**
     * Export public key.
     *
     * @param hKey
     * @return The public key blob
     */
    private static native byte[] ExportPubKeyTest(long hKey);

    private static native int CreateExchangeKey(long hProv, long hKey, byte[] receivePubKey, byte[] sessionKey,
            int algId);

    /**
     * Use container to sign the hash provided.
     *
     * @param alias A container name
     * @param pass An entry password if needed
     * @param hash Hash to sign
     * @return A signature if success
     */
    private static native byte[] SignHash(String alias, byte[] pass, byte[] hash);

    /**
     * Use PrivateKeyBlob to sign the hash provided.
     *
     * @param keyBlob PrivateKeyBlob
     * @param pass An entry password if needed
     * @param hash Hash to sign
     * @return A signature if success
     */
    private static native byte[] SignHash(byte[] keyBlob, byte[] pass, byte[] hash);

    /**
     * Use PublicKeyBlob to verify the signature.
     *
     * @param pubKeyBlob PublicKeyBlob
     * @param hash A signed hash
     * @param signature A signature
     * @return True If success, false - otherwise.
     */
    private static native boolean VerifyHash(byte[] pubKeyBlob, byte[] hash, byte[] signature);

    /**
     * Gets the certs from the private store.
     *
     * @return An array of X509 binaries
     * @throws JNIException A JNI exception
     */
    private static native Object[] GetCertsFromPrivateStore() throws JNIException;

    /**
     * Install the certificate to the private store with the same key parameters as in x509 binaries.
     *
     * @param containerName A container name to use.
     * @param x509der X509 binary sequence
     * @throws JNIException
     */
    private static native void SetCertToPrivateStore(String containerName, byte[] x509der) throws JNIException;

    /**
     * Gets the container name, csp name and csp type associated with X509 binary.
     *
     * @param x509der X509 binary
     * @return An Object with the array: [0] - container name, [1] - csp name, [2] - csp type.
     * @throws JNIException A JNI error.
     */
    private static native Object[] GetProvInfoFromCert(byte[] x509der) throws JNIException;

    // </editor-fold>
    /**
     * Default constructor.
     *
     * @param multiplyCSP A MS CAPI single or multi process flag.
     * @throws CryptoException A loading or ln library error.
     */
    public MSCapi(boolean multiplyCSP) throws CryptoException {
        this(multiplyCSP, 1);
    }

    /**
     * Default constructor.
     *
     * @param multiplyCSP A MS CAPI single or multi process flag.
     * @param algId A current encryption algorithm.
     * @throws CryptoException
     */
    public MSCapi(boolean multiplyCSP, int algId) throws CryptoException {
        this.multiplyCSP = multiplyCSP;
        this.algId = algId;
        providers = new HashMap<>();

        initialize(multiplyCSP, algId);

        try {
            cpShellDllVersion = GetVersion();

            cspName = GetCSPName();
            cspVersion = GetCSPVersion();

            Object[] ps = GetProviders();
            for (Object p : ps) {
                Object[] s = (Object[]) p;
                providers.put((String) s[CSP_NAME], (String) s[CSP_TYPE]);
            }

            log.log(
                    Level.INFO,
                    String.format("The Crypto Service Provider is %s, version %s", cspName, cspVersion)
            );
        } catch (Throwable x) {
            log.log(Level.SEVERE, "JNI MS CAPI library a loading error.", x);
            throw new CryptoException(1, x);
        }
    }

    /**
     * Default constructor.
     *
     * @throws CryptoException LError
     */
    public MSCapi() throws CryptoException {
        this(true);
    }

    // <editor-fold defaultstate="collapsed" desc="Initialization">
    /**
     * Initialize a library and native calls.
     *
     * @param multiplyCSP MultyProcess flag
     * @param algId Algorithm id
     * @return The current instance
     * @throws CryptoException
     */
    private MSCapi initialize(boolean multiplyCSP, int algId) throws CryptoException {
        final String nativeClass = isX86() ? NATIVE_API32_LOADER : NATIVE_API64_LOADER;
        String libPath = null;
        try {
            Class<AbstractNativeAPILoader> nativeAPI_class = (Class<AbstractNativeAPILoader>) Class.forName(nativeClass);
            AbstractNativeAPILoader loader = nativeAPI_class.newInstance();
            libPath = loader.load(new File(tempDir));
            System.load(libPath);
            Object[] providerInfo = Initialize(multiplyCSP, algId);
            this.provider = new Provider(Integer.parseInt((String) providerInfo[0]), (String) providerInfo[1]);
            log.log(
                    Level.INFO,
                    String.format("The MS CAPI Library %s version was initialized successfully. The Crypto provider is: %s",
                            getVersion(), provider.name)
            );

        } catch (ClassNotFoundException x) {
            log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.", nativeClass), x);
            throw new CryptoException(2, x);
        } catch (InstantiationException x) {
            log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.", nativeClass), x);
            throw new CryptoException(2, x);
        } catch (IllegalAccessException x) {
            log.log(Level.SEVERE, MessageFormat.format("The class: {0} has not been loaded before.", nativeClass), x);
            throw new CryptoException(2, x);
        } catch (UnsatisfiedLinkError x) {
            log.log(Level.SEVERE, MessageFormat.format("Loading native library {0} fail.", libPath), x);
            throw new CryptoException(2, x);
        }

        return this;

    }
    // </editor-fold>

    private byte[] getEncOrDecData(Object data) {
        return (byte[]) ((Object[]) data)[ENC_OR_DEC_DATA];
    }

    private byte[] getPublicKeyBlob(Object data) {
        return (byte[]) ((Object[]) data)[ENC_SENDER_PUBKEYBLOB];
    }

    private byte[] getIV(Object data) {
        return (byte[]) ((Object[]) data)[ENC_IV];
    }

    private int getSessionKeySize(Object data) {
        return ((Object[]) ((Object[]) data)[ENC_SESSION_KEYS]).length;
    }

    private byte[] getSessionKey(Object data, int i) {
        return (byte[]) ((Object[]) ((Object[]) data)[ENC_SESSION_KEYS])[i];
    }

    /**
     * Creates new Key.
     *
     * @param alias A container name to initialize a new Key instance.
     * @return A new instance.
     */
    @Override
    public Key newKeyObj(String alias) throws CryptoException {
        MSCapiKey k = new MSCapiKey(alias);
        k.setCspName(getCSPName());
        k.setCspType(getCSPType());

        return k;
    }

    @Override
    public int getVersion() throws CryptoException {
        try {
            return GetVersion();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public String getKernelVersion() throws CryptoException {
        return "" + this.getVersion();
    }

    @Override
    public String getCryptoServiceName() throws CryptoException {
        return CryptoServiceName;
    }

    @Override
    public String getCSPName() throws CryptoException {
        try {
            return GetCSPName();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public String getCSPVersion() throws CryptoException {
        return this.cspVersion;
    }

    private int getCSPType() throws CryptoException {
        try {
            return GetCSPType();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public Key createKeyPair(String alias, String pass) throws CryptoException {
        try {
            byte[] pubkeyblob = CreateKey(alias, pass == null ? null : pass.getBytes());
            return new MSCapiKey(alias, pubkeyblob);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public void changePassword(Key key, String pass, String newPass) throws CryptoException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object initHash() throws CryptoException {
        try {
            long hProv = GetProviderContext(null, CRYPT_VERIFYCONTEXT);
            long hHash;
            try {
                hHash = GetHash3411Context(hProv);
            } catch (Throwable x) {
                ReleaseProviderContext(hProv);
                throw x;
            }

            return new HashHandler(hProv, hHash);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public void releaseHash(Object hashHandler) throws CryptoException {
        try {
            HashHandler hh = (HashHandler) hashHandler;
            if (hh.getHHash() != 0) {
                ReleaseHashContext(hh.getHHash());
                ReleaseProviderContext(hh.getHProv());
                hh.setHHash(0);
            }
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] hash(Object handle, byte[] data, boolean isLast) throws CryptoException {
        return Hash3411(((HashHandler) handle).getHHash(), data, isLast);
    }

    @Override
    public byte[] hash(InputStream is, int blocksize) throws IOException, CryptoException {
        HashHandler handler = null;
        try {
            final byte[] buffer = new byte[blocksize];
            BufferedInputStream bis = new BufferedInputStream(is, blocksize);
            int len;

            handler = (HashHandler) initHash();
            while ((len = bis.read(buffer)) > 0) {
                final byte[] blockdata = len == blocksize ? buffer : Arrays.copyOfRange(buffer, 0, len);
                hash(handler, blockdata, false);
            }
            return hash(handler, null, true);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        } finally {
            if (handler != null) {
                try {
                    if (handler.getHHash() != 0) {
                        ReleaseHashContext(handler.getHHash());
                    }
                } catch (Exception x) {
                }
                try {
                    if (handler.getHProv() != 0) {
                        ReleaseProviderContext(handler.getHProv());
                    }
                } catch (Exception x) {
                }
            }
        }
    }

    @Override
    public byte[] hash(byte[] data) throws CryptoException {
        try {
            return Hash3411(data);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] signHash(Key key, String pass, byte[] hash) throws CryptoException {
        try {
            MSCapiKey mskey = (MSCapiKey) key;
            SetProvider(""+(mskey.getCspType() == 0 ? GetCSPType() : mskey.getCspType()), mskey.getCspName() == null ? GetCSPName() : mskey.getCspName());
            return SignHash(key.getAlias(), pass == null ? null : pass.getBytes(), hash);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] sign(Key key, String pass, byte[] data) throws CryptoException {
        try {
            return SignData(key.getAlias(), data, pass == null ? null : pass.getBytes());
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    public byte[] sign(byte[] x509der, String pass, byte[] data, int certType) throws CryptoException {
        try {
            return SignData(x509der, data, pass == null ? null : pass.getBytes(), certType);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] exportPubKey(Key key, String pass) throws CryptoException {
        try {
            return ExportPubKey(key.getAlias());
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] exportPubKeyFromX509(byte[] x509Der) throws CryptoException {
        try {
            return new PublicKeyBlob(new X509certificate(x509Der)).serialize();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] exportPubKeyFromPKCS10(byte[] p10) throws CryptoException {
        try {
            return new PublicKeyBlob(new PKCS10(p10)).serialize();
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] exportX509(Key key) throws CryptoException {
        try {
            if (key.getX509ctx() != null) return key.getX509ctx();
            else if (key.getAlias() == null) throw new CryptoException(64);
            return ExportCert(key.getAlias());
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public void importX509(Key key, String pass, byte[] x509Der) throws CryptoException {
        try {
            ImportCert(key.getAlias(), x509Der, pass == null ? null : pass.getBytes());
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verifyHash(byte[] pubkeyblob, byte[] hash, byte[] signature) throws CryptoException {
        try {
            return VerifyHash(pubkeyblob, hash, signature);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verify(byte[] pubkeyblob, byte[] data, byte[] signature) throws CryptoException {
        try {
            return VerifySign(data, signature, pubkeyblob);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public boolean verify(byte[] pubkeyblob, InputStream is, int blocksize, byte[] signature) throws CryptoException, IOException {
        try {
            return VerifyHash(pubkeyblob, hash(is, blocksize), signature);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public Object initEncrypt(Key key, Object[] pubkeyblobs, int exchangeKeyExportAlgId) throws CryptoException {
        try {
            String alias = key != null ? key.getAlias() : null;
            return AcquireEncryptHandler(alias, pubkeyblobs, exchangeKeyExportAlgId);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public void releaseEncrypt(Object handler) throws CryptoException {
        try {
            ReleaseHandler((Object[]) handler);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] encrypt(Object handler, byte[] datablock, boolean isLast) throws CryptoException {
        try {
            EncryptData((Object[]) handler, isLast, datablock);
            return getEncOrDecData(handler);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] encrypt(Object handler, byte[] data) throws CryptoException {
        try {
            EncryptData((Object[]) handler, true, data);
            return getEncOrDecData(handler);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public Object initDecrypt(Key key, String pass, byte[] iv, SessionKey sessionKey) throws CryptoException {
        try {

            KeyTransport kt = new KeyTransport(sessionKey.getSessionKey());
            byte[] sk = kt.getSessionKey();
            byte[] sv = kt.getUKM();
            byte[] mk = kt.getSessionKeyMac();
            byte[] pk = kt.getPublicKey();
            String keyExchOID = kt.getPublicKey_keyExchangeParam_1_OID();
            String cpParamOID = kt.getPublicKey_keyExchangeParam_2_OID();
            String algOID = kt.getEncryptOID();

            byte[] pkb = new PublicKeyBlob(keyExchOID, cpParamOID, pk).serialize();
            byte[] skb = new SimpleBlob(sv, sk, mk, algOID).serialize();

            MSCapiKey mskey = (MSCapiKey) key;
            SetProvider(""+(mskey.getCspType() == 0 ? GetCSPType() : mskey.getCspType()), mskey.getCspName() == null ? GetCSPName() : mskey.getCspName());

            return AcquireDecryptHandler(key.getAlias(), pkb, iv, skb, 26143);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public void releaseDecrypt(Object handler) throws CryptoException {
        try {
            ReleaseHandler((Object[]) handler);
        } catch (Throwable x) {
            throw new CryptoException(x.getMessage(), x.getCause());
        }
    }

    @Override
    public byte[] decrypt(Object handler, byte[] datablock, boolean isLast) throws CryptoException {
        try {
            DecryptData((Object[]) handler, isLast, datablock);
            return getEncOrDecData(handler);
        } catch (Exception x) {
            throw new CryptoException(28, x);
        }
    }

    @Override
    public byte[] decrypt(Object handler, byte[] data) throws CryptoException {
        return decrypt(handler, data, true);
    }

    @Override
    public byte[] getIv(Object encryptHandler) {
        return getIV(encryptHandler);
    }

    @Override
    public SessionKey[] getSessionKeys(Object encryptHandler) {
        SessionKey[] sessionKeys = new SessionKey[getSessionKeySize(encryptHandler)];

        PublicKeyBlob pkb = null;
        try {
            pkb = PublicKeyBlob.parse(getPublicKeyBlob(encryptHandler));
        } catch (Exception x) {
            throw new IllegalArgumentException(x.getMessage(), x.getCause());
        }

        for (int i = 0; i < sessionKeys.length; i++) {
            try {
                SimpleBlob sb = new SimpleBlob(getSessionKey(encryptHandler, i));

                Object[] encryptParameters = new Object[]{pkb.oid_key_exch, pkb.oid_cp_param};
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier("1.2.643.2.2.19", encryptParameters);

                sessionKeys[i] = new SessionKey(new KeyTransport(sb.encryptedKey, sb.macKey, sb.encryptOID, new SubjectPublicKeyInfo(algorithmIdentifier, pkb.publicKey), sb.sv).serialize());
            } catch (Asn1Exception x) {
                throw new IllegalArgumentException(x.getMessage(), x.getCause());
            }

        }

        return sessionKeys;
    }

    @Override
    public Key[] getKeys(int mode) {
        Map<String, MSCapiKey> keyMap = new HashMap<>();

        if (mode == 0 || mode == 1) {
            try {
                Object[] certs = GetCertsFromPrivateStore();
                if (certs != null && certs.length > 0) {
                    for (Object o : certs) {
                        byte[] cert = (byte[]) o;

                        try {
                            Object[] provInfo = GetProvInfoFromCert(cert);
                            String certCspName = (String) provInfo[PI_CSP_NAME];

                            // Only certificates bound to a known provider are taken.
                            if (!providers.containsKey(certCspName)) {
                                continue;
                            }

                            byte[] thumbprint = hashSHA1(cert);
                            String alias = (String) provInfo[PI_CONTAINER_NAME];
                            int certCspType = (int) provInfo[PI_CSP_TYPE];
                            MSCapiKey key = new MSCapiKey(alias, cert, thumbprint, 2);
                            key.setCspName(certCspName);
                            key.setCspType(certCspType);
                            keyMap.put(IOUtil.bytesToHex(exportPubKeyFromX509(cert)), key);
                        } catch (CryptoException x) {
                            log.log(Level.INFO, "An error arised when a thumbprint was been calculating or getting provider infos.");
                        } 
                    }
                } else {
                    log.log(Level.INFO, "A method GetCertsFromPrivateStore did not return keys.");
                }
            } catch (JNIException x) {
                log.log(Level.INFO, "The method GetCertsFromPrivateStore arised an error.");
            }
        }

        if (mode == 0 || mode == 2) {
            try {
                SetProvider(""+provider.type, provider.name);

                Object[] keys = GetKeyContainers();
                if (keys != null && keys.length > 0) {
                    for (Object key_cont : keys) {
                        String alias = (String) key_cont;

                        try {
                            String pubkey = IOUtil.bytesToHex(ExportPubKey(alias));

                            if (!keyMap.containsKey(pubkey)) {
                                byte[] cert = ExportCert(alias);

                                if (cert == null) {
                                    log.log(Level.INFO, "The key container [" + alias + "] has no a certificate.");
                                } else {
                                    byte[] thumbprint = hashSHA1(cert);
                                    MSCapiKey key = new MSCapiKey(alias, cert, thumbprint, 1);
                                    key.setCspName(provider.name);
                                    key.setCspType(""+provider.type);

                                    keyMap.put(pubkey, key);
                                }
                            }

                        } catch (JNIException x) {
                            log.log(Level.INFO, "The key container [" + alias + "] has no a certificate.");
                        } catch (CryptoException x) {
                            log.log(Level.INFO, "An error arised when a thumbprint was been calculating or getting provider infos.");
                        }
                    }
                } else {
                    log.log(Level.INFO, "A method getKeyContainers did not return keys for CSP: " + provider.name);
                }

            } catch (JNIException x) {
                log.log(Level.INFO, "The method GetKeyContainers arised an error.");
            }
        }

        if (mode == 3) {
            for (String csp : providers.keySet()) {
                try {
                    SetProvider(providers.get(csp), csp);

                    Object[] keys = GetKeyContainers();
                    if (keys != null && keys.length > 0) {
                        for (Object key_cont : keys) {
                            String alias = (String) key_cont;

                            try {
                                ExportCert(alias);
                            } catch (JNIException x) {
                                String pubkey = IOUtil.bytesToHex(ExportPubKey(alias));
                                MSCapiKey key = new MSCapiKey(alias, null, null, 1);
                                key.setCspName(csp);
                                key.setCspType(providers.get(csp));
                                keyMap.put(pubkey, key);
                            }
                        }
                    } else {
                        log.log(Level.INFO, "A method getKeyContainers did not return keys for CSP: " + csp);
                    }

                } catch (JNIException x) {
                    log.log(Level.INFO, "The method GetKeyContainers arised an error.");
                }
            }
        }

        return keyMap.values().toArray(new MSCapiKey[keyMap.size()]);
    }

    // Certificate verification is not implemented yet: no certificate is taken as verified.
    @Override
    public int verifyX509(byte[] x509Der, byte[][] trustedX509Der, byte[] crlDer, boolean isMandatoryCRL, byte[][] untrustedX509Der) throws CryptoException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getX509Error(int errorCode) {
        return null;
    }

    @Override
    public String[] extractDistributionPoints(byte[] x509Der) throws CryptoException {
        return null;
    }

    @Override
    public String[] extractAuthorityInfoAccess(byte[] x509Der) throws CryptoException {
        return null;
    }

    public Object[] getCertsFromPrivateStore() throws CryptoException {
        try {
            return GetCertsFromPrivateStore();
        } catch (JNIException x) {
            throw new CryptoException(34, x);
        }
    }

    public void setCertToPrivateStore(String containerName, byte[] x509der) throws CryptoException {
        try {
            SetCertToPrivateStore(containerName, x509der);
        } catch (JNIException x) {
            throw new CryptoException(33, x);
        }
    }
}
