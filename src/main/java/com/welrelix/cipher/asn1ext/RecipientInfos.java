/*
 * A SET of recipient entries in which SEQUENCE elements are turned into RecipientInfo objects. The
 * stream constructor replaces them in place and keeps any other elements at their positions. The
 * constructor that takes an existing Set adds only the sequences and drops the rest. Lookup by
 * certificate compares the certificate's serial number with each entry's issuer serial number.
 */
package com.welrelix.cipher.asn1ext;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.Quantum;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Set;
import com.welrelix.asn1.Types;

import java.io.IOException;
import java.io.InputStream;

public class RecipientInfos extends Set {


	public RecipientInfos() {
	}
	
	
	
	
	public RecipientInfos( byte type, InputStream is ) throws Asn1Exception, IOException {
		super( type, is );
		// In-place replacement keeps indexes stable, so non-sequence elements can remain between
		// RecipientInfo entries.
		for( int i = 0; i < set.size(); i++ ) {
			Quantum q = set.get(i);
			if( q.getType() == Types.SEQUENCE ) {
				set.set( i, new RecipientInfo( (Sequence)q ) );
			}
		}
	}


	
	
	public RecipientInfos( Set set ) throws Asn1ExtException, Asn1Exception {
		for( int i = 0; i < set.size(); i++ ) {
			// Non-sequence elements are skipped, so indexes here can differ from those in the
			// source set.
			if( set.get(i).getType() == Types.SEQUENCE ) {
				add( new RecipientInfo( (Sequence)set.get(i) ) );
			}
		}
	}
	
	

	
	
	public void addRecipientInfo( RecipientInfo recipient ) {
		add( recipient );
	}
	
	
	public RecipientInfo getRecipientInfo( int index ) {
		// The cast throws ClassCastException if the element at index is not a RecipientInfo, which
		// can happen after the stream constructor.
		return (RecipientInfo)get( index );
	}
	
	
	/**
	 * Returns the first recipient whose issuer serial number equals the certificate's serial
	 * number, or null if none matches. Elements of other recipient kinds are skipped.
	 */
	public RecipientInfo getRecipientInfoByX509( X509certificate x509 ) {
		RecipientInfo recipientInfo = null;
		com.welrelix.asn1.Integer serialNumber = x509.getCertificateInfo().getSerialNumber();
		// The loop condition stops the scan at the first match.
		for( int i = 0; i < size() && recipientInfo == null; i++ ) {
			// The instanceof check runs first so getRecipientInfo's cast is never reached for
			// other element kinds.
			if( get(i) instanceof RecipientInfo && serialNumber.equals( getRecipientInfo(i).getIssuerSerialNumber() ) ) {
				recipientInfo = getRecipientInfo(i);
			}
		}
		return recipientInfo;
	}
	
	
}
