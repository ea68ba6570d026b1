package ru.bravanor.cryptoservice;

/**
 * An error raised by the native side of a crypto service.
 */
public class JNIException extends Exception {

    private static final long serialVersionUID = 1L;

    public JNIException(String message) {
        super(message);
    }
}
