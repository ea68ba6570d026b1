/*
 * Holds the content bytes of a NumericString element, taken from a Java string through ASCII
 * encoding or decoded from a byte array or input stream. Decoding checks the tag, calls
 * decodePrefix to fill the inherited prefix, then reads prefix.dataLength bytes into value.
 * serialize encodes that array, and toPrintableString turns it back into text.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/** класс элемента последовательности (NumericString).
 */
public class NumericString extends Atom {
	
	/** конструктор для серилизации.
	 */
	public NumericString(String string) throws Asn1Exception {
		prefix.type = NUMERICSTRING;
		// encodeASCII wraps any failure into ASCII_ENCODING_ERROR, including a null string, so the
		// caller sees an Asn1Exception.
		value = encodeASCII(string);
	}
	
	/** конструктор с единоразовым декодированием.
	 */
	public NumericString(byte[] content, int offset) throws Asn1Exception {
		decode(content, offset);
	}
	
	/** конструктор с инкрементальным потоком.
	 */
	public NumericString(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		decode(first_byte, is);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte[] content, int offset) throws Asn1Exception {
		return new NumericString(content, offset);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		return new NumericString(first_byte, is);
	}		
		
	/** сериализация.
	 */	
	public byte[] serialize() {
		return encodeData(value);
	}
	
	/** отображение.
	 */	
	public String toPrintableString() throws Asn1Exception {
		// A decoded element with zero content has a null value and shows as an empty string rather
		// than failing in decodeASCII.
		return (value == null) ? "" : decodeASCII(value);
	}
	
	/** раскодируем.
	 */
	private void decode(byte[] content, int offset) throws Asn1Exception {
		value = null;
		if (content[offset] != NUMERICSTRING) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(NUMERICSTRING));
		}
		decodePrefix(content, offset);
		// Skipped for zero length, which leaves value null. Otherwise the content must fit in what
		// follows the header: offset 4 in a 20-byte array with a 3-byte header leaves 13 bytes, so
		// a length of 14 fails.
		if (prefix.dataLength > 0) {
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
		if (first_byte != NUMERICSTRING) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(first_byte), String.valueOf(NUMERICSTRING));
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
		// Keeps reading until length bytes have arrived, since read may stop short. If the stream
		// ends first, UNEXPECTIT_END_OF_DATA is thrown instead of returning a short value.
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
		// The element text is the decoded string, so an ASCII decoding failure surfaces here as an
		// Asn1Exception.
		createChild(parent, getClass().getSimpleName(), toPrintableString());
	}

}
