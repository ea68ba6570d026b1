/*
 * The short program a caller of MSCapi writes: start the service, create a key pair in a
 * container, hash and sign a file and verify the signature, then encrypt the file for that key and
 * decrypt it back. After the build (mvn -B test), from the project's root:
 *
 *     java -cp target/classes:target/test-classes examples/Example.java FILE
 */

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import ru.bravanor.cryptoservice.Key;
import ru.bravanor.cryptoservice.SessionKey;
import ru.bravanor.cryptoservice.mscapi.MSCapi;
import ru.bravanor.cryptoservice.utils.IOUtil;

public class Example {

    /** CALG_PRO_EXPORT, the algorithm that exports a session key for a recipient. */
    private static final int CALG_PRO_EXPORT = 0x661f;

    public static void main(String[] args) throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(args[0]));
        String pass = "secret";

        MSCapi capi = new MSCapi();
        System.out.println("Service: " + capi.getCryptoServiceName() + ", provider: " + capi.getCSPName()
                + " " + capi.getCSPVersion());

        Key key = capi.createKeyPair("example-" + System.currentTimeMillis(), pass);
        byte[] pubKeyBlob = capi.exportPubKey(key, pass);

        System.out.println("Hash: " + IOUtil.bytesToHex(capi.hash(data)));
        byte[] signature = capi.sign(key, pass, data);
        System.out.println("Signature: " + IOUtil.bytesToHex(signature));
        System.out.println("Signature verified: " + capi.verify(pubKeyBlob, data, signature));

        Object encryptor = capi.initEncrypt(null, new Object[] { pubKeyBlob }, CALG_PRO_EXPORT);
        byte[] encrypted = capi.encrypt(encryptor, data);
        byte[] iv = capi.getIv(encryptor);
        SessionKey sessionKey = capi.getSessionKeys(encryptor)[0];
        capi.releaseEncrypt(encryptor);
        System.out.println("Encrypted: " + encrypted.length + " bytes");

        Object decryptor = capi.initDecrypt(key, pass, iv, sessionKey);
        byte[] decrypted = capi.decrypt(decryptor, encrypted);
        capi.releaseDecrypt(decryptor);
        System.out.println("Decrypted back to the file: " + Arrays.equals(data, decrypted));
    }
}
