package ru.bravanor.cryptoservice;

/**
 * An error of a crypto service, with its code (0 when it came with a message).
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public CryptoException(int code) {
        super("Ошибка криптосервиса [" + code + "].");
        this.code = code;
    }

    public CryptoException(int code, Throwable cause) {
        super("Ошибка криптосервиса [" + code + "].", cause);
        this.code = code;
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
