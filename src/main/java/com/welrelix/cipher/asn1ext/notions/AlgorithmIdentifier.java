package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Null;
import com.welrelix.asn1.ObjectIdentifier;
import com.welrelix.asn1.Sequence;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

/**
 * The object for X.509 AlgorithmIdentifier: the algorithm OID and optional parameters.<p>
 */
public class AlgorithmIdentifier extends Sequence {

    /**
     * GOST R 34.11-94 with GOST R 34.10-2001, the algorithm a new request is signed with.
     */
    public static final String DEFAULT_ALGORITHM = "1.2.643.2.2.3";

    private ObjectIdentifier algorithm;

    /**
     * Creates { 1.2.643.2.2.3, NULL }.
     */
    public AlgorithmIdentifier() {
        super(2);
        set(0, algorithm = new ObjectIdentifier(DEFAULT_ALGORITHM));
        set(1, new Null());
    }

    /**
     * Wraps { OID, parameters OPTIONAL }.
     */
    public AlgorithmIdentifier(Sequence seq) throws Asn1ExtException {
        super(seq);
        if (size() < 1 || !(get(0) instanceof ObjectIdentifier)) {
            throw new Asn1ExtException("Неверная структура идентификатора алгоритма.");
        }
        algorithm = (ObjectIdentifier) get(0);
    }

    /**
     * Creates { OID, SEQUENCE of the parameters as OIDs }.
     */
    public AlgorithmIdentifier(String oid, Object[] params) {
        super(2);
        Sequence parameters = new Sequence(params.length);
        for (int i = 0; i < params.length; i++) {
            parameters.set(i, new ObjectIdentifier(String.valueOf(params[i])));
        }
        set(0, algorithm = new ObjectIdentifier(oid));
        set(1, parameters);
    }

    public ObjectIdentifier getAlgorithm() {
        return algorithm;
    }

    /**
     * Retrieves the dotted OID at the index of the parameters SEQUENCE.
     * @return the OID, or null when the parameters hold no OID there.
     */
    public String getParameterOID(int index) {
        String oid = null;
        if (size() > 1 && get(1) instanceof Sequence) {
            Sequence parameters = (Sequence) get(1);
            if (parameters.size() > index && parameters.get(index) instanceof ObjectIdentifier) {
                oid = ((ObjectIdentifier) parameters.get(index)).toPrintableString();
            }
        }
        return oid;
    }

}
