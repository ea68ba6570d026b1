/*
 * Represents a NULL element, which carries no content. The no-argument constructor sets only the
 * tag, and both decode paths check the tag and header and reject any element that declares
 * content. value stays null, so serialize encodes nothing after the header.
 */
package com.welrelix.asn1;

import java.io.InputStream;

import org.w3c.dom.Element;

/** класс элемента последовательности (Null).
 */
public class Null extends Atom {
	
	public Null() {
		prefix.type = NULL;
	}

	/** конструктор с единоразовым декодированием.
	 */
	public Null(byte[] content, int offset) throws Asn1Exception {
		decode(content, offset);
	}
	
	/** конструктор с инкрементальным потоком.
	 */
	public Null(byte first_byte, InputStream is) throws Asn1Exception {
		decode(first_byte, is);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte[] content, int offset) throws Asn1Exception {
		return new Null(content, offset);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte first_byte, InputStream is) throws Asn1Exception {
		return new Null(first_byte, is);
	}		
	
	/** сериализация.
	 */	
	public byte[] serialize() {
		return encodeData(value);
	}
	
	/** отображение.
	 */	
	public String toPrintableString() {
		// Always NULL whatever the header held, as no content is kept.
		return "NULL";
	}
	
	/** раскодируем.
	 */
	private void decode(byte[] content, int offset) throws Asn1Exception {
		value = null;
		if (content[offset] != NULL) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(NULL));
		}
		decodePrefix(content, offset);
		// Any content length above zero fails with INVALID_NULL_VALUE, since a NULL element must
		// be empty.
		if (prefix.dataLength > 0) {
			throw new Asn1Exception(Errors.INVALID_NULL_VALUE);
		}
	}

	/** раскодируем.
	 */
	private void decode(byte first_byte, InputStream is) throws Asn1Exception {
		value = null;
		if (first_byte != NULL) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(first_byte), String.valueOf(NULL));
		}
		decodePrefix(first_byte, is);
		if (prefix.dataLength > 0) {
			throw new Asn1Exception(Errors.INVALID_NULL_VALUE);
		}
	}
	
	/** let there be XML!
	 */
	public void serialize(Element parent) throws Asn1Exception {
		// Passes null as the text, so the XML child is written with no value.
		createChild(parent, getClass().getSimpleName(), null);
	}

}
