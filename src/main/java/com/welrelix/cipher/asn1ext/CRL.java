/*
 * Parses a DER-encoded certificate revocation list into its first three top-level elements: the
 * to-be-signed list, the signature algorithm and the signature bit string. Before wrapping each
 * element it checks the element count and each type, and throws Asn1ExtException with the same
 * message for any mismatch. The getters return the parts captured at construction.
 * serialize(Document) adds a root element named after the class and writes each child element into
 * it.
 */
package com.welrelix.cipher.asn1ext;

import com.welrelix.asn1.Asn1Exception;
import com.welrelix.asn1.BitString;
import com.welrelix.asn1.Sequence;
import com.welrelix.asn1.Types;
import com.welrelix.cipher.asn1ext.notions.AlgorithmIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CRL extends Sequence {


	private TBSCertList tbsCertList = null;
	private AlgorithmIdentifier signatureAlgorithm = null;
	private BitString signatureValue = null;

	
	public CRL( byte[] crl ) throws Asn1Exception {
		super( crl, 0 );

		// More than three elements are accepted; the getters ignore the extras.
		if( this.size() < 3 ) {
			throw new Asn1ExtException("Неверная структура CRL.");
		}
		
		if( get(0).getType() != Types.SEQUENCE ) {
			throw new Asn1ExtException("Неверная структура CRL.");
		}
		tbsCertList = new TBSCertList( (Sequence)(get(0)) );

		if( get(1).getType() != Types.SEQUENCE ) {
			throw new Asn1ExtException("Неверная структура CRL.");
		}
		signatureAlgorithm = new AlgorithmIdentifier( (Sequence)(get(1)) );
		
		if( get(2).getType() != Types.BITSTRING ) {
			throw new Asn1ExtException("Неверная структура CRL.");
		}
		signatureValue = get(2).asType();

	}
	
	
	
	
	public TBSCertList getTbsCertList() {
		return tbsCertList;
	}


	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return signatureAlgorithm;
	}

	
	public BitString getSignatureValue() {
		return signatureValue;
	}


	
	public void serialize( Document doc ) throws Asn1Exception {
		Element e = doc.createElement( getClass().getSimpleName() );
		doc.appendChild( e );
		// Writes the elements of the backing array in decoded order, including any beyond the
		// third.
		for( int i = 0; i < sequence.length; i++ ) {
			sequence[i].serialize( e );
		}
	}



}
