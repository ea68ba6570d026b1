package com.welrelix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

//Класс описывает кодируемые значения типа ContextDefine.

public class ContextDefine extends Atom
{

	public ContextDefine(byte[] content)
	{
		// 0x80: context-specific class, primitive, tag number 0.
		prefix.type = CONTEXTDEFINE;
		value = content;
	}
	
	public ContextDefine(ContextDefine context)
	{
		this.prefix = context.prefix;
		this.value = context.value;
	}

	//Создать из массива байт, по заданному смещению.
	public ContextDefine(byte[] content, int offset) throws Asn1Exception
	{
		decode(content, offset);
	}

	//Создать из потока.
	public ContextDefine(byte type, InputStream is) throws Asn1Exception, IOException
	{
		decode(type, is);
	}

	//Создать из массива байт, по заданному смещению.
	static Atom create(byte[] content, int offset) throws Asn1Exception
	{
		return new ContextDefine(content, offset);
	}

	//Создать из потока.
	static Atom create(byte type, InputStream is) throws Asn1Exception, IOException
	{
		return new ContextDefine(type, is);
	}

	// Получить контекст.

	public byte[] getContext()
	{
		return getValue();
	}
	
	@Override
	public String toPrintableString()
	{
		String printableString = "";
		if(value!=null)
			printableString = bytesToHex(value);
		return printableString;
	}

	// Декодировать ContextDefine строго по заданному смещению в массиве байт.

	private void decode(byte[] content, int offset) throws Asn1Exception 
	{
		// The sign extension of the type byte to int is what the mask test relies on.
		// Accepts type bytes 0x80 to 0x9F: 0x83 gives -125 & ~0x1F = -128 and passes, 0xA0 gives
		// -96 and fails.
		if((content[offset]&~0x1F)!=CONTEXTDEFINE)
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(content[offset]), String.valueOf(CONTEXTDEFINE));
		// prefix.type keeps the actual type byte, so serialize writes it back rather than 0x80.
		decodePrefix(content, offset);
		// Zero or indefinite length leaves value null, printed as an empty string.
		if(prefix.dataLength>0)
		{
			value = new byte[prefix.dataLength];
			System.arraycopy(content, offset+prefix.size, value, 0, prefix.dataLength);
		}	
	}

	// Декодировать ContextDefine из потока.

	private void decode(byte type, InputStream is) throws Asn1Exception, IOException 
	{
		if((type&~0x1F)!=CONTEXTDEFINE)
			throw new Asn1Exception(Errors.INVALID_TAG, String.valueOf(type), String.valueOf(CONTEXTDEFINE));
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
			int count = is.read(buffer, 0, Math.min(buffer.length, remaining));
			if(count<0)
				throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
			data.write(buffer, 0, count);
			remaining -= count;
		}
		return data.toByteArray();
	}
	
	@Override
	public boolean isContextDefine()
	{
		return true;
	}

	// Кодировать ContextDefine.
	@Override
	public byte[] serialize() throws Asn1Exception
	{
		// A null value encodes as a bare two-byte prefix with length 0.
		return encodeData(value);
	}

	//Сериализовать в DOM.
	@Override
	public void serialize(Element parent) throws Asn1Exception 
	{
		createChild(parent, getClass().getSimpleName(), toPrintableString());
	}

}
