/*
 * Holds an ASN.1 UTCTime value as raw content bytes. The bytes are built from a Date, formatted in
 * UTC as twelve digits plus a trailing Z, or decoded from a byte array or a stream after the tag
 * byte is checked. getDate parses the stored bytes back into a Date. toPrintableString formats
 * that Date for display, and the XML serialize method writes that display text. A declared content
 * length of 0 or 1 leaves value null, and getDate then fails with INVALID_UTC_TIME_VALUE.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class UniversalTime extends Atom implements Asn1Date {

	
	
	
	
	public UniversalTime( byte[] value, int offset ) throws Asn1Exception {
		decode( value, offset );
	}
	
	public UniversalTime( byte type, InputStream is ) throws Asn1Exception, IOException {
		decode( type, is );
	}
	
	
    static Atom create( byte[] content, int offset ) throws Asn1Exception {
    	return new UniversalTime( content, offset );
    }
    
    
    static Atom create( byte type, InputStream is ) throws Asn1Exception, IOException {
    	return new UniversalTime( type, is );
    }

    
	public UniversalTime( Date date ) throws Asn1Exception {
		prefix.type = UNIVERSALTIME;
		SimpleDateFormat sdf = new SimpleDateFormat( "yyMMddHHmmss" );
		sdf.setTimeZone( TimeZone.getTimeZone("UTC") );
		// The pattern always yields twelve digits, so the stored value is 13 bytes: the digits
		// followed by Z.
		this.value = (sdf.format(date) + "Z").getBytes();
	}

	
	@Override
	public byte[] serialize() {
		return encodeData( value );
	}
	
	public String toPrintableString() throws Asn1Exception {
		// The formatter is left at the JVM default time zone, so the displayed time can differ
		// from the UTC digits stored in value.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy'г.' HH:mm:ss" );
		return sdf.format( getDate() );
	}
	
	private void decode( byte[] content, int offset ) throws Asn1Exception {
		value = null;
		if( content[offset] != UNIVERSALTIME ) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(UNIVERSALTIME) );
		}
		decodePrefix( content, offset );
		// Only content longer than one byte is copied; lengths 0 and 1 leave value null.
		if( prefix.dataLength > 1 ) {
			// Rejects a declared length larger than the bytes left after the tag and length
			// header.
			if( prefix.dataLength > content.length - offset - prefix.size ) {
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			}
			value = new byte[prefix.dataLength];
			System.arraycopy(content, offset+prefix.size, value, 0, prefix.dataLength );
		}
	}

	
	private void decode( byte type, InputStream is ) throws Asn1Exception, IOException {
		value = null;
		if( type != UNIVERSALTIME ) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(type), String.valueOf(UNIVERSALTIME) );
		}
		decodePrefix( type, is );
		if( prefix.dataLength > 1 ) {
			value = readContent( is, prefix.dataLength );
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, looping because read may return fewer
	 * bytes than asked; end of stream before that count raises UNEXPECTIT_END_OF_DATA.
	 */
	private static byte[] readContent( InputStream is, int length ) throws Asn1Exception, IOException {
		byte[] buffer = new byte[Math.min( length, 8192 )];
		ByteArrayOutputStream out = new ByteArrayOutputStream( buffer.length );
		int remaining = length;
		while( remaining > 0 ) {
			int n = is.read( buffer, 0, Math.min( buffer.length, remaining ) );
			if( n < 0 ) {
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			}
			out.write( buffer, 0, n );
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	
	public Date getDate() throws Asn1Exception {
		Date d = null;
		try {
			String sd = new String(value);
			// A trailing Z in either case becomes -0000 so the Z pattern letter, which expects a
			// numeric offset, can parse it; for example 12 digits plus Z becomes 12 digits plus
			// -0000.
			if( sd.substring(sd.length()-1).equalsIgnoreCase("Z") ) {
				sd = sd.substring( 0, sd.length()-1 ) + "-0000";
			}
			// The two-digit year follows X.509 (RFC 5280): 50 to 99 are 19xx, 00 to 49 are 20xx.
			// Values without seconds fail to parse.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssZ");
			sdf.set2DigitYearStart(new Date(-631152000000L)); // 1950-01-01 00:00:00 UTC
			d = sdf.parse(sd);
		}catch( Exception x ) {
			// Any failure is wrapped here, including the NullPointerException from a null value
			// and parse errors from malformed digits.
			throw new Asn1Exception(Errors.INVALID_UTC_TIME_VALUE, x);
		}
		return d;
	}
	
	
	@Override
	public void serialize( Element parent ) throws Asn1Exception {
		// Adds an XML child named after the runtime class, whose text is the formatted date, so a
		// bad value fails here too.
		createChild( parent, getClass().getSimpleName(), toPrintableString() );
	}

}
