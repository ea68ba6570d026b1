/*
 * Holds a BMPString value as raw UTF-16BE bytes, with no tag or length. It is built from a Java
 * string, or decoded from a byte array at an offset or from a stream whose tag byte was already
 * read, and the tag is checked first. serialize wraps the bytes with Atom's tag and length prefix.
 * toPrintableString turns the bytes back into text, and the DOM serializer writes that text as a
 * child element named after the class.
 */
package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

//Класс описывает кодируемые значения типа BMPString.

public class BMPString extends Atom
{

	private static final String ENCODING = "UTF-16BE";
	

	public BMPString(String string) throws Asn1Exception
	{
		prefix.type = BMPSTRING;
		try
		{
			// Each char becomes two bytes with no byte-order mark, so "A" becomes 00 41; a null
			// string fails inside the try and is wrapped as an encoding error.
			value = string.getBytes(ENCODING);
		} catch (Exception x) 
		{
			throw new Asn1Exception(Errors.UNICODE_ENCODING_ERROR, x);
		} 
	}
	
	public BMPString(byte[] value, int offset) throws Asn1Exception
	{
		decode(value, offset);
	}
	
	public BMPString(byte type, InputStream is) throws Asn1Exception, IOException
	{
		decode(type, is);
	}

	//Сделать копию.
	protected BMPString(BMPString bmpString)
	{
		// The copy shares the same Prefix object and byte array as its source, so encodeData on
		// either one rewrites the prefix sizes seen by both.
		this.prefix = bmpString.prefix;
		this.value = bmpString.value;
	}
	
	//Создать из массива байт, по заданному смещению.
	static Atom create(byte[] content, int offset) throws Asn1Exception
	{
		return new BMPString(content, offset);
	}

	//Создать из потока.
	static Atom create(byte type, InputStream is) throws Asn1Exception, IOException
	{
		return new BMPString(type, is);
	}
	
	/// Сериализовать.
	
	@Override
	public byte[] serialize() 
	{
		return encodeData(value);
	}


	@Override
	public String toPrintableString() throws Asn1Exception 
	{
		String printableString = "";
		if(value!=null)
			printableString = decodeUNICODE(value);
		return printableString;
	}

	// Декодировать BMPString строго по заданному смещению в массиве байт.

	private void decode(byte[] content, int offset) throws Asn1Exception 
	{
		value = null;
		if(content[offset]!=BMPSTRING)
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(BMPSTRING));
		decodePrefix(content, offset);
		// An indefinite length leaves dataLength at -1 and an empty one leaves 0; both keep value
		// null, which prints as an empty string.
		if(prefix.dataLength>0)
		{
			value = new byte[prefix.dataLength];
			// decodePrefix has already checked that offset plus prefix and data length fits in
			// content, so this copy stays in bounds.
			System.arraycopy(content, offset+prefix.size, value, 0, prefix.dataLength);
		}
	}

	// Декодировать BMPString из потока.

	private void decode(byte type, InputStream is) throws Asn1Exception, IOException 
	{
		value = null;
		if(type!=BMPSTRING)
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(type), String.valueOf(BMPSTRING));
		decodePrefix(type, is);
		if(prefix.dataLength>0)
			value = readValue(is, prefix.dataLength);
	}

	// Прочитать из потока заданное количество байт.

	private static byte[] readValue(InputStream is, int length) throws Asn1Exception, IOException
	{
		// Capacity is capped so a huge declared length allocates nothing up front; the stream may
		// return fewer bytes per read, so the loop continues until the count is met.
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[4096];
		int remaining = length;
		while(remaining>0)
		{
			int count = is.read(buffer, 0, Math.min(buffer.length, remaining));
			if(count<0)
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			data.write(buffer, 0, count);
			remaining -= count;
		}
		return data.toByteArray();
	}
	
	// Кодировать BMPString.
	
	protected byte[] encode()
	{
		byte[] result = null;
		int length = prefix.size+prefix.dataLength;
		if(length>0)
		{
			result = new byte[length+1];
			result[0] = 30;
		}
		return result;
	}

	// Декодировать из UNICODE.
	
	private String decodeUNICODE(byte[] content) throws Asn1Exception 
	{
		String unicodeString = "";
	    try 
	    {
	      unicodeString = new String(content, ENCODING);
	    } catch (Exception x)
	    {
	    	throw new Asn1Exception(Errors.UNICODE_DECODING_ERROR, x);
	    }
	    return unicodeString;
	}
	
	@Override
	public void serialize(Element parent) throws Asn1Exception 
	{
		createChild(parent, getClass().getSimpleName(), toPrintableString());
	}

}
