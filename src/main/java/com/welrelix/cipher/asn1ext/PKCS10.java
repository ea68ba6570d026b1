/*
 * Represents a PKCS#10 certification request as a three-slot sequence: request info, signature
 * algorithm and signature. Each wrapper object is stored both in its field and, through set, in
 * its slot, so getters and serialization see the same object. Parsing requires the first element
 * to be a SEQUENCE. The second and third are wrapped only when their types match; otherwise the
 * raw element stays in place and its getter returns null. The empty constructor fills slots 0 and
 * 1, and setSignature fills slot 2.
 */
package com.welrelix.cipher.asn1ext;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.BitString;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Types;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;
import com.welrelix.cipher.asn1ext.notions.CertificationRequestInfo;
import com.welrelix.cipher.asn1ext.notions.Signature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PKCS10 extends Sequence {


	
	private CertificationRequestInfo certificationRequestInfo = null;
	private AlgorithmIdentifier algorithmIdentifier = null;
	private Signature signature = null;






	public PKCS10() {
		// Slot 2 is left unset until setSignature is called.
		super( 3 );
		set( 0, certificationRequestInfo = new CertificationRequestInfo() );
		set( 1, algorithmIdentifier = new AlgorithmIdentifier() );
	}





	public PKCS10( byte[] content )  throws Asn1Exception, Asn1ExtException {
		super( content, 0 );
		// The size check comes first so get(0) is not reached on an empty sequence.
		if( size() < 1 || get(0).getType() != Types.SEQUENCE ) {
			throw new Asn1ExtException( "Неверная структура PKCS#10 данных." );
		}

		set( 0, certificationRequestInfo = new CertificationRequestInfo( (Sequence)get(0) ) );
		// The algorithm identifier and signature are optional: a missing element or a different
		// type leaves the field null.
		if( size() > 1 && get(1).getType() == Types.SEQUENCE ) {
			set( 1, algorithmIdentifier = new AlgorithmIdentifier( (Sequence)get(1) ) );
		}
		if( size() > 2 && get(2).getType() == Types.BITSTRING ) {
			set( 2, signature = new Signature( (BitString)get(2) ) );
		}
	}

	


	
	// геттеры
	// =========================================================================================================================================
	public CertificationRequestInfo getCertificationRequestInfo() {
		return certificationRequestInfo;
	}


	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}


	public Signature getSignature() {
		return signature;
	}

	
	

	
	// сеттеры
	// =========================================================================================================================================
	public void setCertificationRequestInfo( byte[] theCertificationRequestInfo ) throws Asn1Exception {
		set( 0, certificationRequestInfo = new CertificationRequestInfo( theCertificationRequestInfo ) );
	}

	/**
	 * Replaces slot 2 and the field together so they always refer to the same Signature.
	 */
	public void setSignature( byte[] theSignature ) {
		set( 2, signature = new Signature( theSignature ) );
	}
	
	
	
	
	
	public void serialize( Document doc ) throws Asn1Exception {
		Element root = doc.createElement( getClass().getSimpleName() );
		doc.appendChild( root );
		
		// Walks the slots rather than the fields, so raw elements that were never wrapped are
		// serialized too.
		for( int i = 0; i < size(); i++ ) {
			get(i).serialize( root );
		}

	}

}
