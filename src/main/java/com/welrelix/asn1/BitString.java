package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

//Класс описывает кодируемые значения типа BitString.

public class BitString extends Atom
{
	/**
	 * Count of unused bits in the last byte; it travels as the first content byte, ahead of value.
	 */
	byte unusedbits;

	public BitString()
	{
		prefix.type = BITSTRING;
		unusedbits = 0;
	}

	public BitString(BitString bitString)
	{
		this.prefix = bitString.prefix;
		this.value = bitString.value;
		this.unusedbits = bitString.unusedbits;
	}

	//Создать из массива байт
	public BitString(byte[] value, byte unusedbits)
	{
		prefix.type = BITSTRING;
		// The array is kept as given, not copied.
		this.value = value;
		this.unusedbits = unusedbits;
	}

	//Создать из массива байт, по заданному смещению.
	public BitString(byte[] value, int offset) throws Asn1Exception
	{
		decode(value, offset);
	}

	//Создать из потока.
	public BitString(byte type, InputStream is) throws Asn1Exception, IOException
	{
		decode(type, is);
	}

	//Создать из массива байт, по заданному смещению.
	static Atom create(byte[] content, int offset) throws Asn1Exception
	{
		return new BitString(content, offset);
	}

	//Создать из потока.
	static Atom create(byte type, InputStream is) throws Asn1Exception, IOException
	{
		return new BitString(type, is);
	}

	public byte[] getBitString()
	{
		return value;
	}

	public byte getUnusedbits()
	{
		return unusedbits;
	}

	//Сериализовать.
	
	@Override
	public byte[] serialize() 
	{
		// Example: value {0xA0} with unusedbits 5 encodes as 03 02 05 A0; a null value still
		// writes the unused-bits byte alone.
		byte[] data = null;
		if(value!=null)
		{
			data = new byte[value.length+1];
			System.arraycopy(value, 0, data, 1, value.length);
		}
		else
			data = new byte[1];
		data[0] = unusedbits;
		return encodeData(data);
	}

	@Override
	public String toPrintableString()
	{
		String printableString = "";
		if(value!=null)
			printableString = bytesToHex(value);
		return printableString;
	}

	// Декодировать BitString строго по заданному смещению в массиве байт.

	private void decode(byte[] content, int offset) throws Asn1Exception 
	{
		value = null;
		if(content[offset]!=BITSTRING)
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(BITSTRING));
		decodePrefix(content, offset);
		// Content of one byte (only the unused-bits count) or indefinite length leaves value null
		// and unusedbits at its default 0.
		if(prefix.dataLength>1)
		{
			unusedbits = content[offset+prefix.size];
			value = new byte[prefix.dataLength-1];
			System.arraycopy(content, offset+prefix.size+1, value, 0, prefix.dataLength-1);
		}
	}

	// Декодировать BitString из потока.

	private void decode(byte type, InputStream is) throws Asn1Exception, IOException 
	{
		value = null;
		if(type!=BITSTRING)
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(type), String.valueOf(BITSTRING));
		decodePrefix(type, is);
		// The unused-bits byte is read even when it is the whole content, so the stream stays in
		// step with the declared length.
		if(prefix.dataLength>0)
		{
			unusedbits = (byte)is.read();
			// -1 here is end of stream from read().
			if(unusedbits==-1)
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			if(prefix.dataLength>1)
				value = readValue(is, prefix.dataLength-1);
		}
	}

	// Прочитать из потока заданное количество байт.

	private static byte[] readValue(InputStream is, int length) throws Asn1Exception, IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[4096];
		int remaining = length;
		while(remaining>0)
		{
			// read may return fewer bytes than asked, so the loop runs until the length is filled
			// or the stream ends.
			int count = is.read(buffer, 0, Math.min(buffer.length, remaining));
			if(count<0)
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			data.write(buffer, 0, count);
			remaining -= count;
		}
		return data.toByteArray();
	}
	
	@Override
	public void serialize(Element parent) throws Asn1Exception 
	{
		Element e = createChild(parent, getClass().getSimpleName(), toPrintableString());
		// The unused-bits count goes to an attribute because the text holds only the hex of value.
		e.setAttribute("unusedbits", ""+unusedbits);
	}

}
