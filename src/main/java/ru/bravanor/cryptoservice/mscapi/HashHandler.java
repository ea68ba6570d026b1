package ru.bravanor.cryptoservice.mscapi;

/**
 * A running hash: its provider context and hash handles.
 */
public class HashHandler {

    private final long hProv;

    private long hHash;

    public HashHandler(long hProv, long hHash) {
        this.hProv = hProv;
        this.hHash = hHash;
    }

    public long getHProv() {
        return hProv;
    }

    public long getHHash() {
        return hHash;
    }

    public void setHHash(long hHash) {
        this.hHash = hHash;
    }
}
