package ru.bravanor.cryptoservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Unpacks the native library that lies on the class path beside the concrete loader's class.
 */
public abstract class AbstractNativeAPILoader {

    /**
     * Copies the library into dir, replacing the file rather than rewriting it, since a library
     * that a JVM has loaded must not change under it.
     *
     * @param dir The folder to copy into.
     * @return The absolute path of the copy.
     * @throws CryptoException The library is missing or cannot be copied.
     */
    public String load(File dir) throws CryptoException {
        String name = System.mapLibraryName("mscapi");
        try (InputStream is = getClass().getResourceAsStream(name)) {
            if (is == null) {
                throw new CryptoException("Библиотека " + name + " не найдена.", null);
            }
            File lib = new File(dir, name);
            Files.copy(is, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return lib.getAbsolutePath();
        } catch (IOException x) {
            throw new CryptoException(x.getMessage(), x);
        }
    }
}
