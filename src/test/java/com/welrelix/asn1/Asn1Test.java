/*
 * Checks the ASN.1 classes end to end. Each test builds a tree from objects or decodes one from
 * hex DER, either from an array with a start offset or from an InputStream. It then compares the
 * result with expected hex, values, XML or other trees. The hex helpers turn spaced hex text into
 * bytes and back. sample() and SAMPLE are a matched pair that several tests share.
 */
package com.welrelix.asn1;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Asn1Test
{
	/**
	 * Spaces are dropped first so tests can group bytes; the pair count is length / 2, so an odd
	 * trailing digit would be ignored.
	 */
	static byte[] hex(String s)
	{
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) java.lang.Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static Element root() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element e = doc.createElement("root");
		doc.appendChild(e);
		return e;
	}

	/**
	 * The formatter is fixed to UTC, so the same text yields the same Date on any machine.
	 */
	static Date utc(String yyyyMMddHHmmss) throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(yyyyMMddHHmmss);
	}

	// One element of every type.
	static Sequence sample() throws Exception
	{
		Sequence s = new Sequence();
		s.add(new Boolean(true));
		s.add(new Integer(300));
		s.add(new Enumerated(2));
		s.add(new BitString(new byte[] { (byte) 0xa0 }, (byte) 5));
		s.add(new OctetString(new byte[] { 1, 2 }));
		s.add(new Null());
		s.add(new ObjectIdentifier("1.2.840.113549"));
		s.add(new UTF8String("Я"));
		s.add(new NumericString("5"));
		s.add(new PrintableString("Ab"));
		s.add(new IA5String("a@"));
		s.add(new VisibleString("vis"));
		s.add(new BMPString("A"));
		s.add(new UniversalTime(utc("20200305140709")));
		Set set = new Set();
		set.add(new Integer(7));
		s.add(set);
		ContextSpecific cs = new ContextSpecific((byte) 3);
		cs.add(new Null());
		s.add(cs);
		s.add(new ContextDefine(new byte[] { 9 }));
		return s;
	}

	/**
	 * Expected DER of sample(); serialize must produce it exactly, and decoding it must give back
	 * 17 elements of the matching classes.
	 */
	static final String SAMPLE = "30 4f 01 01 ff 02 02 01 2c 0a 01 02 03 02 05 a0 04 02 01 02 05 00"
			+ " 06 06 2a 86 48 86 f7 0d 0c 02 d0 af 12 01 35 13 02 41 62 16 02 61 40 1a 03 76 69 73"
			+ " 1e 02 00 41 17 0d 32 30 30 33 30 35 31 34 30 37 30 39 5a 31 03 02 01 07"
			+ " a3 02 05 00 80 01 09";

	@Test
	public void encodesEveryType() throws Exception
	{
		assertEquals(SAMPLE.replace(" ", ""), hex(sample().serialize()));
		// 300 content bytes need the long length form: the OCTET STRING header is 04 82 01 2c
		// (0x12c = 300), and the SEQUENCE holds 4 + 300 = 304 = 0x130 bytes, hence 30 82 01 30.
		Sequence big = new Sequence();
		big.add(new OctetString(new byte[300]));
		assertEquals("30820130048201 2c".replace(" ", ""), hex(big.serialize()).substring(0, 16));
	}

	@Test
	public void decodesBytesThroughFactory() throws Exception
	{
		// Offset 0 starts decoding at the first byte; the decoder creates each element as its own
		// class, which the loop checks in order.
		Sequence s = new Sequence(hex(SAMPLE), 0);
		assertEquals(17, s.size());
		Class<?>[] types = { Boolean.class, Integer.class, Enumerated.class, BitString.class, OctetString.class,
				Null.class, ObjectIdentifier.class, UTF8String.class, NumericString.class, PrintableString.class,
				IA5String.class, VisibleString.class, BMPString.class, UniversalTime.class, Set.class,
				ContextSpecific.class, ContextDefine.class };
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], s.get(i).getClass());
		assertEquals(SAMPLE.replace(" ", ""), hex(s.serialize()));

		// Indefinite length, and a GeneralizedTime.
		Sequence u = new Sequence(hex("30 80 02 01 05 18 0f 32 30 35 30 30 31 30 32 30 33 30 34 30 35 5a 00 00"), 0);
		// Both time types are read through Asn1Date; 2050 is written with a four-digit year, which
		// GeneralizedTime allows.
		assertEquals(2, u.size());
		assertEquals(utc("20500102030405"), ((Asn1Date) u.get(1)).getDate());
	}

	@Test
	public void decodesStreams() throws Exception
	{
		// This constructor reads the tag itself, unlike the Integer one below, which takes the tag
		// byte already read plus the stream positioned at the length.
		Sequence s = new Sequence(new ByteArrayInputStream(hex(SAMPLE)));
		assertEquals(SAMPLE.replace(" ", ""), hex(s.serialize()));
		InputStream is = new ByteArrayInputStream(hex("02 01 07"));
		Integer i = new Integer((byte) is.read(), is);
		assertEquals(7, i.intValue().intValue());
		// A one-byte NumericString and a BIT STRING of the unused-bits byte alone keep the stream in
		// step with the next element.
		Sequence n = new Sequence(new ByteArrayInputStream(hex("30 0c 12 01 35 03 01 00 02 01 07 02 01 08")));
		assertEquals("5", n.get(0).toPrintableString());
		assertEquals(8, ((Integer) n.get(3)).intValue().intValue());
		assertEquals("5", new NumericString(hex("12 01 35"), 0).toPrintableString());
	}

	@Test
	public void lengthBytesArriveInParts() throws Exception
	{
		// 200 is above 127, so both lengths use the long form, and the decoder must assemble them
		// across separate one-byte reads.
		byte[] der = new Sequence(new Quantum[] { new OctetString(new byte[200]) }).serialize();
		// Hands out one byte per read, as a slow socket would.
		InputStream slow = new SequenceInputStream(new ByteArrayInputStream(der, 0, 3),
				new ByteArrayInputStream(der, 3, der.length - 3)) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException
			{
				return super.read(b, off, Math.min(len, 1));
			}
		};
		Sequence s = new Sequence(slow);
		assertEquals(200, ((OctetString) s.get(0)).getOctetString().length);
	}

	@Test
	public void nestedIndefiniteLengths() throws Exception
	{
		byte[] nested = hex("30 80 30 80 30 80 02 01 05 00 00 00 00 02 01 06 00 00");
		for (Sequence s : new Sequence[] { new Sequence(nested, 0), new Sequence(new ByteArrayInputStream(nested)) })
		{
			assertEquals(2, s.size());
			assertEquals(6, ((Integer) s.get(1)).intValue().intValue());
			// Re-encoding uses definite lengths: 020105 is 3 bytes, wrapped it is 5, wrapped again
			// 7, and 7 + 3 for 020106 gives 0x0a.
			assertEquals("300a30053003020105020106", hex(s.serialize()));
		}
		// An indefinite SEQUENCE sits inside a definite one of length 0x0a, so its 00 00
		// terminator counts toward the outer length: 7 + 3 = 10.
		byte[] inDefinite = hex("30 0a 30 80 02 01 05 00 00 02 01 06");
		assertEquals(2, new Sequence(inDefinite, 0).size());
		assertEquals(2, new Sequence(new ByteArrayInputStream(inDefinite)).size());
		Set set = new Set(hex("31 80 a0 80 02 01 05 00 00 02 01 06 00 00"), 0);
		assertEquals(2, set.size());
		ContextSpecific cs = new ContextSpecific(hex("a0 80 30 80 30 80 05 00 00 00 00 00 02 01 06 00 00"), 0);
		assertEquals(2, cs.size());
	}

	@Test
	public void readsValuesBack() throws Exception
	{
		Sequence s = new Sequence(hex(SAMPLE), 0);
		assertTrue(((Boolean) s.get(0)).isTrue());
		assertEquals(BigInteger.valueOf(300), ((Integer) s.get(1)).intValue());
		// toPrintableString gives the INTEGER's content bytes as hex, 300 = 0x012c, not the
		// decimal value.
		assertEquals("012c", s.get(1).toPrintableString());
		assertEquals("02", s.get(2).toPrintableString());
		BitString bits = (BitString) s.get(3);
		assertEquals(5, bits.getUnusedbits());
		assertArrayEquals(new byte[] { (byte) 0xa0 }, bits.getBitString());
		assertArrayEquals(new byte[] { 1, 2 }, ((OctetString) s.get(4)).getOctetString());
		assertEquals("1.2.840.113549", s.get(6).toPrintableString());
		assertEquals("Я", s.get(7).toPrintableString());
		assertEquals("Ab", s.get(9).toPrintableString());
		assertEquals("a@", s.get(10).toPrintableString());
		assertEquals("vis", s.get(11).toPrintableString());
		assertEquals("A", s.get(12).toPrintableString());
		assertEquals(utc("20200305140709"), ((Asn1Date) s.get(13)).getDate());
		assertEquals(3, ((ContextSpecific) s.get(15)).getNumber());
		assertArrayEquals(new byte[] { 9 }, ((ContextDefine) s.get(16)).getContext());
		// Empty strings print as "".
		assertEquals("", new IA5String(hex("16 00"), 0).toPrintableString());
		assertEquals("", new NumericString(hex("12 00"), 0).toPrintableString());
	}

	@Test
	public void writesXml() throws Exception
	{
		Element root = root();
		Sequence s = new Sequence();
		s.add(new ObjectIdentifier("2.5.4.3"));
		s.add(new ObjectIdentifier("1.2.3"));
		s.add(new Enumerated(10));
		s.add(new IA5String(""));
		s.add(new BitString(new byte[] { 1 }, (byte) 0));
		s.serialize(root);
		Element seq = (Element) root.getFirstChild();
		assertEquals("Sequence", seq.getTagName());
		Element oid = (Element) seq.getChildNodes().item(0);
		assertEquals("ObjectIdentifier", oid.getTagName());
		assertEquals("2.5.4.3", oid.getTextContent());
		// A known OID gets a readable name attribute; 1.2.3 below gets none.
		assertEquals("Общее имя", oid.getAttribute("name"));
		assertFalse(((Element) seq.getChildNodes().item(1)).hasAttribute("name"));
		assertEquals("0a", seq.getChildNodes().item(2).getTextContent());
		assertEquals("", seq.getChildNodes().item(3).getTextContent());
		assertEquals("0", ((Element) seq.getChildNodes().item(4)).getAttribute("unusedbits"));
		// Slots and entries left null are skipped, as in serialize().
		Sequence slots = new Sequence(2);
		// Slot 0 of the Sequence and entry 1 of the SetOf stay null, so each writes one child.
		slots.set(1, new Null());
		SetOf<Null> entries = new SetOf<>(2);
		entries.setOf(0, new Null());
		slots.serialize(root);
		entries.serialize(root);
		assertEquals(1, root.getChildNodes().item(1).getChildNodes().getLength());
		assertEquals(1, root.getChildNodes().item(2).getChildNodes().getLength());
	}

	@Test
	public void comparesTrees() throws Exception
	{
		// The decoded tree and the hand-built one must compare equal, element by element and
		// through the nested Set.
		Sequence a = new Sequence(hex("30 0b 02 01 05 31 06 04 01 01 0c 01 41"), 0);
		Sequence b = new Sequence();
		b.add(new Integer(5));
		Set set = new Set();
		set.add(new OctetString(new byte[] { 1 }));
		set.add(new UTF8String("A"));
		b.add(set);
		assertTrue(a.equals(b));
		set.set(1, new UTF8String("B"));
		assertFalse(a.equals(b));
		assertFalse(a.equals(new Sequence(new Quantum[] { new Integer(5) })));
		assertFalse(new Integer(1).equals(new Enumerated(1)));
	}

	@Test
	public void typedCollections() throws Exception
	{
		SequenceOf<Integer> seq = new SequenceOf<>();
		seq.addOf(new Integer(1));
		seq.addOf(new Integer(2));
		Integer second = seq.get(1);
		assertEquals(2, second.intValue().intValue());
		assertEquals("3006020101020102", hex(seq.serialize()));
		SetOf<OctetString> set = new SetOf<>(2);
		set.setOf(1, new OctetString(new byte[] { 5 }));
		set.setOf(0, new OctetString(new byte[] { 4 }));
		set.addOf(new OctetString(new byte[] { 6 }));
		// Slots filled in the order 1 then 0, plus an appended entry, encode in slot order: 4, 5,
		// 6.
		assertEquals("3109040104040105040106", hex(set.serialize()));
		try
		{
			// The untyped add and set inherited by typed collections throw
			// UnsupportedOperationException, even for an ASN.1 value.
			seq.add(new Null());
			fail();
		} catch (UnsupportedOperationException x)
		{
		}
		try
		{
			set.set(0, new Null());
			fail();
		} catch (UnsupportedOperationException x)
		{
		}
	}

	@Test
	public void contextSpecificTags() throws Exception
	{
		ContextSpecific cs = new ContextSpecific((byte) 1);
		cs.add(new Integer(5));
		// Changing the number after construction changes the written tag: [2] constructed is 0xa2.
		cs.setNumber((byte) 2);
		assertEquals("a203020105", hex(cs.serialize()));
		ContextSpecific high = new ContextSpecific(hex("b0 02 05 00"), 0);
		// The tag number is the low five bits: 0xb0 & 0x1f = 16, and in the stream case below 0xbe
		// & 0x1f = 30, with the tag byte passed in already read.
		assertEquals(16, high.getNumber());
		assertEquals("b0020500", hex(high.serialize()));
		assertEquals(30, new ContextSpecific((byte) 0xbe, new ByteArrayInputStream(hex("02 05 00"))).getNumber());
	}

	@Test
	public void objectIdentifierArcs() throws Exception
	{
		// The first two arcs share one subidentifier, 2 * 40 + 100 = 180, which base 128 writes as
		// 81 34; arc 3 follows as 03.
		assertEquals("06038134 03".replace(" ", ""), hex(new ObjectIdentifier("2.100.3").serialize()));
		assertEquals("2.100.3", new ObjectIdentifier(hex("06 03 81 34 03"), 0).toPrintableString());
		// Decoding reverses this: 88 37 is 8 * 128 + 55 = 1079, and 1079 - 80 = 999 under first
		// arc 2. The value 27 is 39, which is below 40, so the first arc is 0.
		assertEquals("2.999", new ObjectIdentifier(hex("06 02 88 37"), 0).toPrintableString());
		assertEquals("0.39", new ObjectIdentifier(hex("06 01 27"), 0).toPrintableString());
		// Round-trips arcs beyond the 32-bit int range: 4294967295 is 2^32 - 1 and 34359738368 is
		// 2^35.
		for (String oid : new String[] { "1.2.4294967295", "1.2.643.2.2.35.1", "1.2.34359738368" })
			assertEquals(oid, new ObjectIdentifier(new ObjectIdentifier(oid).serialize(), 0).toPrintableString());
	}

	@Test
	public void utcTimeYearsFollowX509() throws Exception
	{
		// The years sit at the edges of the two-digit UTCTime window, 2049 and 1950, plus a leap
		// day; each must decode to the same instant.
		for (String t : new String[] { "20491231235959", "19500101000000", "20000229120000" })
		{
			byte[] der = new UniversalTime(utc(t)).serialize();
			assertEquals(t, utc(t), new UniversalTime(der, 0).getDate());
		}
	}
}
