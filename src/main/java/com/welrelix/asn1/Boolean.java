package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

//Класс описывает кодируемые значения типа Boolean.

public class Boolean extends Atom
{

	//Создать из логического значения.
	public Boolean(boolean value)
	{
		prefix.type = BOOLEAN; 
		// True is stored as the byte 0xFF, as DER asks, false as 0; decoding takes any nonzero byte as true.
		this.value = (value)?new byte[]{(byte)0xFF}:new byte[]{0};
	}

	//Сделать копию.
	protected Boolean(Boolean value)
	{
		// Shares prefix and value with the source instead of copying them.
		this.prefix = value.prefix;
		this.value = value.value;
	}

	// Создать из массива байт, по заданному смещению.

	public Boolean(byte[] content, int offset) throws Asn1Exception 
	{
		decode(content, offset);
	}

	//Создать из потока.

	public Boolean(byte type, InputStream is) throws Asn1Exception, IOException
	{
		decode(type, is);
	}

	//Создать из массива байт, по заданному смещению.
	static Atom create(byte[] content, int offset) throws Asn1Exception
	{
		return new Boolean(content, offset);
	}

	//Создать из потока.
	static Atom create(byte type, InputStream is) throws Asn1Exception, IOException
	{
		return new Boolean(type, is);
	}

	// Получить значение.

	public boolean isTrue()
	{
		boolean result = false;
		// Only the first byte decides; missing content counts as false.
		if(value!=null && value[0]!=0) 
		    result = true;
		return result;
	}

	public boolean isFalse()
	{
		return !isTrue();
	}

	/// Сериализовать.
	
	@Override
	public byte[] serialize() 
	{
		return encodeData(value);
	}


	@Override
	public String toPrintableString() 
	{
		boolean result = false;
		// Any nonzero byte prints TRUE, so {0, 1} prints TRUE while isTrue() returns false.
		if(value!=null)
		for(int i=0;i<value.length && !result;i++)
			if(value[i]!=0) 
			    result = true;
		return (result)?"TRUE":"FALSE";
	}

	// Декодировать значение строго по заданному смещению в массиве байт.

	private void decode(byte[] content, int offset) throws Asn1Exception 
	{
		value = null;
		if(content[offset]!=BOOLEAN)
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(BOOLEAN));
		decodePrefix(content, offset);
		// Zero or indefinite length leaves value null, read as false.
		if(prefix.dataLength>0)
		{
			value = new byte[prefix.dataLength];
			System.arraycopy(content, offset+prefix.size, value, 0, prefix.dataLength);
		}
	}

	// Декодировать значение из потока.

	private void decode(byte type, InputStream is) throws Asn1Exception, IOException 
	{
		value = null;
		if(type!=BOOLEAN)
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(type), String.valueOf(BOOLEAN));
		decodePrefix(type, is);
		if(prefix.dataLength>0)
			value = readValue(is, prefix.dataLength);
	}

	// Прочитать из потока заданное количество байт.

	private static byte[] readValue(InputStream is, int length) throws Asn1Exception, IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[4096];
		int remaining = length;
		while(remaining>0)
		{
			// read may return fewer bytes than asked; the loop continues until length bytes
			// arrive, and -1 ends it with an error.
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
		createChild(parent, getClass().getSimpleName(), toPrintableString());
	}
}
