package ru.bravanor.cryptoservice.mscapi;

import ru.bravanor.cryptoservice.Key;

/**
 * A key of MS CAPI: a container, with its provider, public key blob or certificate.
 */
public class MSCapiKey extends Key {

    private byte[] pubKeyBlob;

    private byte[] thumbprint;

    /**
     * Where the key was found: 1 - a key container, 2 - the private certificate store.
     */
    private int source;

    private String cspName;

    private int cspType;

    public MSCapiKey(String alias) {
        super(alias, null);
    }

    public MSCapiKey(String alias, byte[] pubKeyBlob) {
        super(alias, null);
        this.pubKeyBlob = pubKeyBlob;
    }

    public MSCapiKey(String alias, byte[] x509, byte[] thumbprint, int source) {
        super(alias, x509);
        this.thumbprint = thumbprint;
        this.source = source;
    }

    public byte[] getPubKeyBlob() {
        return pubKeyBlob;
    }

    public byte[] getThumbprint() {
        return thumbprint;
    }

    public int getSource() {
        return source;
    }

    public String getCspName() {
        return cspName;
    }

    public void setCspName(String cspName) {
        this.cspName = cspName;
    }

    /**
     * @return The provider type, 0 when unset.
     */
    public int getCspType() {
        return cspType;
    }

    public void setCspType(int cspType) {
        this.cspType = cspType;
    }

    public void setCspType(String cspType) {
        this.cspType = Integer.parseInt(cspType);
    }
}
