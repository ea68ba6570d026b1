/*
 * Holds the content bytes of an IA5String element, built from a Java string for encoding or
 * decoded from a byte array or an input stream. Both decode paths check the tag, let decodePrefix
 * fill the inherited prefix, then take prefix.dataLength content bytes into value. serialize and
 * the XML writer read value back. A zero length leaves value null, which toPrintableString shows
 * as an empty string.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/** класс элемента последовательности (IA5String).
 */
public class IA5String extends Atom {
	
	/** конструктор для серилизации.
	 */
	public IA5String(String string) throws Asn1Exception {
		prefix.type = IA5STRING;
		// A null string throws NullPointerException inside encodeASCII, and its catch turns that
		// into ASCII_ENCODING_ERROR.
		value = encodeASCII(string);
	}
	
	/** конструктор с единоразовым декодированием.
	 */
	public IA5String(byte[] content, int offset) throws Asn1Exception {
		decode(content, offset);
	}
	
	/** конструктор с инкрементальным потоком.
	 */
	public IA5String(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		decode(first_byte, is);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte[] content, int offset) throws Asn1Exception {
		return new IA5String(content, offset);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		return new IA5String(first_byte, is);
	}
	
	/** сериализация.
	 */	
	public byte[] serialize() {
		return encodeData(value);
	}
	
	/** отображение.
	 */	
	public String toPrintableString() throws Asn1Exception {
		return (value == null) ? "" : decodeASCII(value);
	}

	/** раскодируем.
	 */
	private void decode(byte[] content, int offset) throws Asn1Exception {
		// Cleared first so an element with zero content length ends up with a null value rather
		// than stale bytes.
		value = null;
		if (content[offset] != IA5STRING) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(IA5STRING));
		}
		decodePrefix(content, offset);
		if (prefix.dataLength > 0) {
			// The bytes left after the header must cover the content. With a 10-byte array, offset
			// 0, a 2-byte header and a length of 9, 9 exceeds 8, so decoding fails before
			// arraycopy could run past the end.
			if (prefix.dataLength > content.length - offset - prefix.size) {
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			}
			value = new byte[prefix.dataLength];
			System.arraycopy(content, offset + prefix.size, value, 0, prefix.dataLength);
		}
	}

	/** раскодируем.
	 */
	private void decode(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		value = null;
		if (first_byte != IA5STRING) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(first_byte), String.valueOf(IA5STRING));
		}
		decodePrefix(first_byte, is);
		if (prefix.dataLength > 0) {
			value = readData(is, prefix.dataLength);
		}
	}

	/** закодируем ASCII строку.
	 */
	private byte[] encodeASCII(String string) throws Asn1Exception {
		byte[] b = null;
		try {
			b = string.getBytes("ASCII");
		} catch (Exception x) {
			throw new Asn1Exception(Errors.ASCII_ENCODING_ERROR, x);
		}
		return b;
	}
	
	/** раскодируем ASCII строку.
	 */
	private String decodeASCII(byte[] bytes) throws Asn1Exception {
		String string = null;
		try {
			string = new String(bytes, "ASCII");
		} catch (Exception x) {
			throw new Asn1Exception(Errors.ASCII_DECODING_ERROR, x);
		}
		return string;
	}
	
	
	/** прочитаем данные из потока.
	 */
	private static byte[] readData(InputStream is, int length) throws Asn1Exception, IOException {
		// Reads in chunks because read may return fewer bytes than asked. For 20000 bytes the
		// buffer is 8192 and the reads take at most 8192, 8192 and 3616. Sizing by min(length,
		// 8192) keeps short items from allocating 8 KB.
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int n = is.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			}
			data.write(buffer, 0, n);
			remaining -= n;
		}
		return data.toByteArray();
	}

	/** let there be XML!
	 */
	public void serialize(Element parent) throws Asn1Exception {
		createChild(parent, getClass().getSimpleName(), toPrintableString());
	}

}
