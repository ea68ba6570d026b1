/*
 * Holds the content bytes of an INTEGER element as big-endian two's complement, built from an int,
 * from text through hexToBytes, or by decoding from a byte array or stream. Decoding checks the
 * tag, lets decodePrefix fill prefix, then copies prefix.dataLength bytes into value. intValue,
 * toPrintableString and both serialize methods read that array.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.w3c.dom.Element;

/** класс элемента последовательности (Integer).
 */
public class Integer extends Atom {

	public Integer() {
		prefix.type = INTEGER;
	}
	
	/** copy constructor
	 */
	protected Integer(Integer integer) {
		// Takes the other object's prefix and value references instead of copying them, so later
		// changes to either prefix are seen by both.
		prefix  = integer.prefix;
		value = integer.value;  
	}
	
	/** конструктор для серилизации.
	 */
	public Integer(int integer) {
		prefix.type = INTEGER;
		// toByteArray gives the shortest two's-complement form. 127 gives 7F, 128 gives 00 80 so
		// the sign bit stays clear, and -1 gives FF.
		value = BigInteger.valueOf(integer).toByteArray();
	}
	
	/** конструктор с единоразовым декодированием.
	 */
	public Integer(byte[] content, int offset) throws Asn1Exception {
		decode(content, offset);
	}
	
	/** конструктор с инкрементальным потоком.
	 */
	public Integer(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		decode(first_byte, is);
	}

	/** конструктор для серилизации.
	 */
	public Integer(String string) {
		prefix.type = INTEGER;
		value = hexToBytes(string);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte[] content, int offset) throws Asn1Exception {
		return new Integer(content, offset);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		return new Integer(first_byte, is);
	}
		
	/** вернем целое BigInteger
	 */
	public BigInteger intValue() {
		BigInteger value = null;
		if (this.value != null) {
			// Reads value as signed, so FF gives -1 and 00 FF gives 255. With no content the
			// method returns null.
			value = new BigInteger(this.value);
		}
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
	private void decode(byte[] content, int offset) throws Asn1Exception {
		value = null;
		if (content[offset] != INTEGER) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(INTEGER));
		}
		decodePrefix(content, offset);
		if (prefix.dataLength > 0) {
			// Rejects a length larger than the bytes left after the header, so arraycopy never
			// runs past the array.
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
		if (first_byte != INTEGER) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(first_byte), String.valueOf(INTEGER));
		}
		decodePrefix(first_byte, is);
		if (prefix.dataLength > 0) {
			value = readData(is, prefix.dataLength);
		}
	}
	
			
	/** прочитаем данные из потока.
	 */
	private static byte[] readData(InputStream is, int length) throws Asn1Exception, IOException {
		// Loops because a single read may return fewer bytes than asked. A return of -1 before
		// length bytes arrive means the stream ended inside the element.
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
