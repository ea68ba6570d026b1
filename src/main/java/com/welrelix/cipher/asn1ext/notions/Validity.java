/*
 * Checks that a decoded Validity SEQUENCE starts with two Asn1Date elements, then reads them as
 * Date values through Asn1Date.getDate.
 */
package com.welrelix.cipher.asn1ext.notions;

import com.welrelix.asn1.Asn1Date;
import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.Sequence;
import com.welrelix.cipher.asn1ext.Asn1ExtException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The object for X.509 Validity: notBefore and notAfter, each UTCTime or GeneralizedTime.<p>
 */
public class Validity extends Sequence {

    public Validity(Sequence seq) throws Asn1ExtException {
        super(seq);
        if (size() < 2 || !(get(0) instanceof Asn1Date) || !(get(1) instanceof Asn1Date)) {
            throw new Asn1ExtException("Неверная структура X.509 сертификата%1.", ", период");
        }
    }

    public Date getNotBefore() throws Asn1Exception {
        return ((Asn1Date) get(0)).getDate();
    }

    public Date getNotAfter() throws Asn1Exception {
        return ((Asn1Date) get(1)).getDate();
    }

    /**
     * Uses a new SimpleDateFormat on each call, in the default locale and time zone. The result
     * does not depend on this object's dates.
     */
    public String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

}
