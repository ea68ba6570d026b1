/*
 * Holds the raw content bytes of an OCTET STRING element, set directly from an array or decoded
 * from a byte array or input stream. Decoding checks the tag, lets decodePrefix fill prefix, then
 * copies prefix.dataLength bytes into value. getOctetString, serialize and toPrintableString all
 * read that same array; toPrintableString shows it as hex through bytesToHex.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/** класс элемента последовательности (OctetString).
 */
public class OctetString extends Atom {

	/** конструктор для серилизации.
	 */
	public OctetString(byte[] bytes) {
		prefix.type = OCTETSTRING;
		// Keeps the caller's array itself, so changing that array afterwards changes what
		// serialize encodes.
		value = bytes;
	}
	
	/** конструктор с единоразовым декодированием.
	 */
	public OctetString(byte[] bytes, int offset) throws Asn1Exception {
		decode(bytes, offset);
	}
	
	/** конструктор с инкрементальным потоком.
	 */
	public OctetString(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		decode(first_byte, is);
	}

	/** copy constructor
	 */
	protected OctetString(OctetString octetString) {
		// Shares prefix and value with the source object rather than copying either.
		prefix = octetString.prefix;
		value = octetString.value;  
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte[] content, int offset) throws Asn1Exception {
		return new OctetString(content, offset);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		return new OctetString(first_byte, is);
	}

	/** получить значение.
	 */
	public byte[] getOctetString() {
		// Returns the held array itself, or null when the decoded content was empty.
		return value;
	}
	
	/** сериализация.
	 */	
	public byte[] serialize() {
		return encodeData(value);
	}
	
	/** отображение.
	 */	
	public String toPrintableString() {
		String string = "";
		if (value != null) {
			string = bytesToHex(value);
		}
		return string;
	}
	
	/** раскодируем.
	 */
	private void decode(byte[] bytes, int offset) throws Asn1Exception {
		value = null;
		if (bytes[offset] != OCTETSTRING) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(bytes[offset]), String.valueOf(OCTETSTRING));
		}
		decodePrefix(bytes, offset);
		if (prefix.dataLength > 0) {
			// The declared length must fit in the bytes after the header; otherwise decoding stops
			// with UNEXPECTIT_END_OF_DATA before any copy.
			if (prefix.dataLength > bytes.length - offset - prefix.size) {
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			}
			value = new byte[prefix.dataLength];
			System.arraycopy(bytes, offset + prefix.size, value, 0, prefix.dataLength);
		}
	}

	/** раскодируем.
	 */
	private void decode(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		value = null;
		if (first_byte != OCTETSTRING) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(first_byte), String.valueOf(OCTETSTRING));
		}
		decodePrefix(first_byte, is);
		if (prefix.dataLength > 0) {
			value = readData(is, prefix.dataLength);
		}
	}

	/** прочитаем данные из потока.
	 */
	private static byte[] readData(InputStream is, int length) throws Asn1Exception, IOException {
		// Appends chunks of at most 8192 bytes until length is reached, since read may deliver
		// less than asked.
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
