/*
 * Holds an ASN.1 VisibleString as raw content bytes. The bytes are built from a Java String
 * encoded as ASCII, or decoded from a byte array or a stream after the tag byte is checked.
 * toPrintableString turns the bytes back into a String through an ASCII reader, and the XML
 * serialize method writes that text as a child element. A zero content length leaves value null,
 * and the printable form is then the empty string.
 */
package com.welrelix.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;

import org.w3c.dom.Element;

public class VisibleString extends Atom {

	
	
	/**
	 * Creates an instance with only the tag set; value stays null, so it prints as an empty
	 * string.
	 */
	public VisibleString() {
		prefix.type = VISIBLESTRING;
	}
	
	
	public VisibleString( String str ) throws Asn1Exception {
		prefix.type = VISIBLESTRING;
		try {
			// A null argument throws inside this try and is reported as ASCII_DECODING_ERROR, like
			// an encoding failure.
			value = str.getBytes( "ASCII" );
		}catch( Exception x ) {
			throw new Asn1Exception(Errors.ASCII_DECODING_ERROR, x);
		}
	}
	
	
	public VisibleString( byte[] value, int offset ) throws Asn1Exception {
		decode( value, offset );
	}
	
	
	public VisibleString( byte type, InputStream is ) throws Asn1Exception, IOException {
		decode( type, is );
	}
	
	
    static Atom create( byte[] content, int offset  ) throws Asn1Exception {
    	return new VisibleString( content, offset );
    }
    
    
    static Atom create( byte type, InputStream is ) throws Asn1Exception, IOException {
    	return new VisibleString( type, is );
    }
    
    
	@Override
	public byte[] serialize() {
		return encodeData( value );
	}
	
	@Override
	public String toPrintableString() throws Asn1Exception {
		String visibleString = "";
		if( value != null ) {
			visibleString = decodeASCII( value );
		}
		return visibleString;
	}
	
	
	private void decode( byte[] content, int offset ) throws Asn1Exception {
		value = null;
		if( content[offset] != VISIBLESTRING ) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(VISIBLESTRING) );
		}
		decodePrefix( content, offset );
		// Any non-zero length is copied here, including a single byte.
		if( prefix.dataLength > 0 ) {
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
		if( type != VISIBLESTRING ) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(type), String.valueOf(VISIBLESTRING) );
		}
		decodePrefix( type, is );
		if( prefix.dataLength > 0 ) {
			value = readContent( is, prefix.dataLength );
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, looping over short reads; end of
	 * stream before that count raises UNEXPECTIT_END_OF_DATA.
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
	
	
	private String decodeASCII( byte[] content ) throws Asn1Exception {
		String asciiString = "";
		ByteArrayInputStream bytes = new ByteArrayInputStream( content );
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(bytes, "ASCII");
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[32];
			int size;
			// The loop ends when read returns -1 at the end of the bytes. The ASCII decoder
			// replaces bytes above 0x7F with the replacement character instead of raising an
			// error.
			while ((size = reader.read(buffer)) > 0) {
			    CharBuffer cb = CharBuffer.wrap(buffer, 0, size);
			    sb.append(cb);
			}
			asciiString = sb.toString();
		}catch( Exception x ) {
			throw new Asn1Exception(Errors.ASCII_DECODING_ERROR, x);
		}finally {
			// Errors from close are ignored because the string has already been built.
			try{
				if( reader != null ) {
					reader.close();
					reader = null;
				}
			}catch( Exception x ) {
				
			}
		}
		return asciiString;
	}
	
	
	@Override
	public void serialize( Element parent ) throws Asn1Exception {
		createChild( parent, getClass().getSimpleName(), toPrintableString() );
	}
	
}
