package ru.bravanor.cryptoservice;

/**
 * A session key encoded for one recipient.
 */
public class SessionKey {

    private final byte[] sessionKey;

    public SessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }
}
