package ru.bravanor.cryptoservice;

/**
 * A key of a crypto service: its container alias and, when known, its certificate.
 */
public class Key {

    private final String alias;

    private final byte[] x509ctx;

    public Key(String alias, byte[] x509ctx) {
        this.alias = alias;
        this.x509ctx = x509ctx;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The DER certificate of the key, or null.
     */
    public byte[] getX509ctx() {
        return x509ctx;
    }
}
