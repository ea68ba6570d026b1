package com.welrelix.cipher.asn1ext;

import com.welrelix.asn1.Asn1Exception;

/**
 * Thrown when decoded ASN.1 data does not have the structure that a certificate notion expects.
 */
public class Asn1ExtException extends Asn1Exception {

    private static final long serialVersionUID = 1L;

    public Asn1ExtException(String message) {
        super(message);
    }

    /**
     * Every "%1" in the message is replaced by param.
     */
    public Asn1ExtException(String message, String param) {
        super(message, param);
    }

}
