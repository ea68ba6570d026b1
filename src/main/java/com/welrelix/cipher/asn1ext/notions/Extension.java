/*
 * Reads or builds one X.509 Extension SEQUENCE and caches its OID, criticality and value in
 * fields. The parsing constructor takes the OID from the first element and the value from the
 * last, so both the two-element and three-element encodings work. The building constructor sizes
 * the SEQUENCE to match the encoding it writes.
 */
package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.ObjectIdentifier;
import com.welrelix.asn1.OctetString;
import com.welrelix.asn1.Sequence;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

/**
 * The object for X.509 Extension: extnID, critical BOOLEAN DEFAULT FALSE and extnValue.<p>
 */
public class Extension extends Sequence {
    private ObjectIdentifier extnID;
    private boolean critical = false;
    private OctetString extnValue;

    public Extension(Sequence seq) throws Asn1ExtException {
        super(seq);
        if (size() < 2 || !(get(0) instanceof ObjectIdentifier) || !(get(size() - 1) instanceof OctetString)) {
            throw new Asn1ExtException("Неверная структура расширения%1.", "");
        }
        extnID = (ObjectIdentifier) get(0);
        // Element 1 is the flag only in the three-element form; in the two-element form it is the
        // OctetString, and critical stays false.
        if (get(1) instanceof com.welrelix.asn1.Boolean) {
            critical = ((com.welrelix.asn1.Boolean) get(1)).isTrue();
        }
        extnValue = (OctetString) get(size() - 1);
    }

    /**
     * The BOOLEAN is written only for a critical extension, since FALSE is the default.
     */
    public Extension(String oid, boolean critical, OctetString value) {
        // For a critical extension, size 3 puts TRUE at index 1 and the value at 2; otherwise the
        // value lands at index 1.
        super(critical ? 3 : 2);
        set(0, extnID = new ObjectIdentifier(oid));
        if (critical) {
            set(1, new com.welrelix.asn1.Boolean(true));
        }
        set(size() - 1, extnValue = value);
        this.critical = critical;
    }

    public String getObjectIdentifier() {
        return extnID.toPrintableString();
    }

    public boolean isCritical() {
        return critical;
    }

    public OctetString getExtnValue() {
        return extnValue;
    }

    /**
     * Hex of the extnValue octets.
     */
    @Override
    public String toPrintableString() {
        return extnValue.toPrintableString();
    }

}
