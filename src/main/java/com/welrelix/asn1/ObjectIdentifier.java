/*
 * Holds the content bytes of an object identifier and converts between them and dotted text such
 * as 1.2.840. encodeIdentifier packs the first two arcs into one number and writes each number in
 * base 128, most significant group first, with the high bit set on every byte but the last.
 * decodeIdentifier and decodeSubidentifier undo this for toPrintableString. Decoding from an array
 * or stream checks the tag, lets decodePrefix fill prefix and copies prefix.dataLength bytes into
 * value. The XML writer adds a name attribute when OIDLib returns one for the dotted form.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** класс элемента последовательности (ObjectIdentifier).
 */
public class ObjectIdentifier extends Atom {

	public ObjectIdentifier() {
		prefix.type = OBJECTIDENTIFIER;
	}
	
	/** конструктор для серилизации.
	 */
	public ObjectIdentifier(String identifier) {
		prefix.type = OBJECTIDENTIFIER;
		value = encodeIdentifier(identifier);
	}

	/** конструктор с единоразовым декодированием.
	 */
	public ObjectIdentifier(byte[] content, int offset) throws Asn1Exception {
		decode(content, offset);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte[] content, int offset) throws Asn1Exception {
		return new ObjectIdentifier(content, offset);
	}

	/** конструктор с инкрементальным потоком.
	 */
	public ObjectIdentifier(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		decode(first_byte, is);
	}

	/** фабрика для автоматического анализа.
	 */
	static Atom create(byte first_byte, InputStream is) throws Asn1Exception, IOException {
		return new ObjectIdentifier(first_byte, is);
	}

	/** изменить идентификатор.
	 */
	public void setOobjectIdentifier(String identifier) {
		// Replaces only the content bytes; the tag set by the constructor is kept.
		value = encodeIdentifier(identifier);
	}
					
	/** сериализация.
	 */	
	public byte[] serialize() {
		return encodeData(value);
	}
	
	/** отображение.
	 */	
	public String toPrintableString() {
		StringBuilder string = new StringBuilder();
		if (value != null) {
			// Joins the arcs with dots, so content 2A 86 48 prints as 1.2.840.
			List<Long> ints = decodeIdentifier(value);
			for (int i=0; i<ints.size(); i++) {
				if (i > 0) {
					string.append(".");
				}
				string.append(ints.get(i));
			}
		}
		return string.toString();
	}
	

	/** раскодируем.
	 */
	private void decode(byte[] content, int offset) throws Asn1Exception {
		value = null;
		if (content[offset] != OBJECTIDENTIFIER) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(OBJECTIDENTIFIER));
		}
		decodePrefix(content, offset);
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
		if (first_byte != OBJECTIDENTIFIER) {
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(first_byte), String.valueOf(OBJECTIDENTIFIER));
		}
		decodePrefix(first_byte, is);
		if (prefix.dataLength > 0) {
			value = readData(is, prefix.dataLength);
		}
	}

	
	/** закодировать идентификатор.
	 */
	private byte[] encodeIdentifier(String identifier) {
		List<Byte> bytes = new ArrayList<Byte>();
		// A string with no dot yields one part and thus an empty result. A non-numeric arc makes
		// Long.parseLong throw NumberFormatException.
		String[] parts = identifier.split("\\.");
		if (parts.length > 1) {
			// The first two arcs share one subidentifier, first*40+second, so 1.2 gives 42 and
			// 2.100 gives 180, which takes two bytes as any other arc of 128 or more.
			long[] arcs = new long[parts.length - 1];
			arcs[0] = Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]);
			for (int i=2; i<parts.length; i++) {
				arcs[i - 1] = Long.parseLong(parts[i]);
			}
			for (long i_oid : arcs) {
				long c_oid = i_oid;
				int levels = 1;
				// Counts the 7-bit groups needed. 840 divides down to 6 after one step, so levels
				// is 2.
				while (c_oid > 127) {
					c_oid = c_oid / 128;
					levels++;
				}
				c_oid = i_oid;
				for (int n=0; n<levels; n++) {
					// grade is the weight of the current group. For 840 it is 128 and then 1,
					// giving groups 6 and 72. The first group becomes 0x86 because more follow, so
					// 840 encodes as 86 48.
					long grade = 1L << (7 * (levels - 1 - n));
					byte b = (byte)(c_oid / grade);
					c_oid -= b * grade;
					if ((n+1) < levels) {
						b = (byte)(b | 0x80);
					}
					bytes.add(b);
				}
			}
		}
		byte[] result = new byte[bytes.size()];
		for (int i=0; i<result.length; i++) {
			result[i] = bytes.get(i);
		}
		return result;
	}
	
	// значения декодированного элемента идентификатора.
	private List<Long> decodeIdentifier(byte[] bytes) {
		List<Long> values = new ArrayList<Long>();
		if (bytes.length > 0) {
			List<java.lang.Integer> subparts = new ArrayList<java.lang.Integer>();
			for (int i=0; i<bytes.length; i++) {
				byte b = bytes[i];
				int v = (int)(b < 0 ? b + 256 : b);
				subparts.add(v & 0x7f);
				// A clear high bit ends a subidentifier. Bytes after the last such byte never
				// complete one and add no value.
				if ((b & 0x80) == 0) {
					long identifier = decodeSubidentifier(subparts);
					if (values.isEmpty()) {
						// Reverses the packing of the first two arcs, so 42 gives 1 and 2; from 80
						// on the first arc is 2, so 1079 gives 2 and 999.
						long b1 = Math.min(identifier / 40, 2);
						values.add(b1);
						identifier -= 40 * b1;
					}
					values.add(identifier);
					subparts.clear();
				}
			}
		}
		return values;
	}
	
	// раскодировать идентификатор.
	private long decodeSubidentifier(List<java.lang.Integer> subparts) {
		long identifier = 0;
		long multiply = 1;
		int size = subparts.size();
		for (int i=0; i<size; i++) {
			// Walks from the last group, which has weight 1, back to the first, so [6, 72] gives
			// 72 + 6*128 = 840.
			identifier += subparts.get(size - i - 1) * multiply;
			multiply *= 128;
		}
		return identifier;
	}
	
	/** прочитаем данные из потока.
	 */
	private static byte[] readData(InputStream is, int length) throws Asn1Exception, IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] buffer = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			// A short read is normal, so the loop continues until length bytes arrive. A return of
			// -1 first raises UNEXPECTIT_END_OF_DATA.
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
		String oid = toPrintableString();
		String name = OIDLib.getOIDName(oid);
		Element e = createChild(parent, getClass().getSimpleName(), oid);
		// When OIDLib gives null, the element carries only the dotted text.
		if (name != null) {
			e.setAttribute("name", name);
		}
	}

}
