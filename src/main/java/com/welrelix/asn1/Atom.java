package com.welrelix.asn1;

import java.io.InputStream;
import java.util.Arrays;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

//Базовый класс всех кодируемых значений.

abstract class Atom implements Quantum, Types
{
	// Наименование тега в ХML
	
	protected static final String TAG_ID = "id";
	protected static final String TAG_VALUE = "value";
	
	//Формат префикса.
	
	class Prefix
	{
		byte type = 0; 		 // Тип данных.
		int size = 0;  		 // Размер префикса.
		int dataLength = 0;  // Размер данных.
		
		int getLength()
		{
			return size+dataLength;
		}
		
		// Длина кодированного элемента во входных данных, вместе с его маркером конца 00 00.
		int getEncodedLength()
		{
			return isUndefinedLength?getLength()+2:getLength();
		}
		
		/**
		 * When true, dataLength is -1 and the prefix gives no end for the block.
		 */
		boolean isUndefinedLength = false; // Если true - то размер был кодирован как неопределённый (байт длины 0x80).
	}
	
	protected byte[] value = null; 
	protected Prefix prefix = new Prefix();
	
	@Override
	public byte getType() 
	{
		return prefix.type;
	}
	
	@Override
	public boolean isContextSpecific() 
	{
		return false;
	}
	
	@Override
	public boolean isContextDefine() 
	{
		return false;
	}
	
	@Override
	public int getPrefixSize() 
	{
		return prefix.size;
	}
	
	protected byte[] getValue()
	{
		return value;
	}
	
	// Декодировать префикс.

	protected void decodePrefix(byte[] content, int offset) throws Asn1Exception
	{
		prefix.type = content[offset];
		// Декодируем длинну значения.
		try
		{		
			// A length byte of 0x80 marks indefinite length: the prefix is two bytes and
			// dataLength becomes -1.
			if(content[offset+1]==(byte)0x80)
			{
				prefix.size = 2;
				prefix.dataLength = -1;
				prefix.isUndefinedLength = true;
			}
			else
			if((content[offset+1]&0xFF)>0x80)
			{
				// Long form: the low seven bits give the count of length bytes that follow,
				// big-endian. Example: 82 01 2C gives count 2, dataLength 0x012C = 300, size 4.
				// The sum adds onto the field's initial 0.
				int count = content[offset+1]&0x7F;
				int multiply = 1;
				prefix.size = 2+count;
				for(int i=0;i<count;i++)
				{
					byte b = content[offset+1+count-i];
					prefix.dataLength = prefix.dataLength+((b<0)?(b+256):b)*multiply;
					multiply = multiply<<8;
				}
			}
			else
			{
				prefix.size = 2;
				prefix.dataLength = content[offset+1];
			}
		} catch (Exception x) 
		{
			// Reading past the end of content lands here and is reported as a bad prefix.
			throw new Asn1Exception("Неверный префикс блока данных.");
		} 
		// Skipped for indefinite length, since the end is not known from the prefix.
		if(prefix.dataLength!=-1 && offset+prefix.getLength()>content.length)
			throw new Asn1Exception(Errors.TOO_BIG_SIZE_OF_DATA);
	}

	// Декодировать префикс.

	protected void decodePrefix(byte type, InputStream is) throws Asn1Exception
	{
		prefix.type = type;
		// Декодируем длинну значения.
		try
		{		
			byte sizeFlag;
			// Читаем первый байт длины.
			sizeFlag = (byte)is.read();
			if(sizeFlag==(byte)0x80)
			{
				prefix.size = 2;
				prefix.dataLength = -1;
				prefix.isUndefinedLength = true;
			}
			else
			if((sizeFlag&0xFF)>0x80)
			{
				int count = sizeFlag&0x7F;
				byte[] sizeData = new byte[count];
				// The length bytes may arrive over several reads; fewer than count means end of data.
				if(is.readNBytes(sizeData, 0, count)!=count)
					throw new Asn1Exception(Errors.UNEXPECTIT_END_OF_DATA);
				int multiply = 1;
				prefix.size = 2+count;
				for(int i=0;i<count;i++)
				{
					byte b = sizeData[count-1-i];
					// Only the lowest four length bytes may be nonzero, and a set top bit is
					// rejected below, so the length fits a positive int.
					if(i>=4 && b!=0)
						throw new Asn1Exception("Неверный префикс блока данных.");
					prefix.dataLength = prefix.dataLength+((b<0)?(b+256):b)*multiply;
					multiply = multiply<<8;
				}
				if(prefix.dataLength<0)
					throw new Asn1Exception("Неверный префикс блока данных.");
			}
			else
			{
				prefix.size = 2;
				prefix.dataLength = sizeFlag;
			}	
		} catch (Exception x) 
		{
			// Every failure above, including the specific messages, reaches the caller as this one
			// message.
			throw new Asn1Exception("Неверный префикс блока данных.");
		} 
	}

	//Кодируем тип данные и размер.

	protected byte[] encodeData(byte[] content)
	{
		// Overwrites prefix length and size; prefix.type must already hold the tag. Example: 300
		// bytes give size 4 and the header 82 01 2C.
		prefix.dataLength = (content==null)?0:content.length;
		prefix.size = 1;
		if(prefix.dataLength<128)
			prefix.size = 2;
		else
		{
			prefix.size = 3;
			int length = prefix.dataLength;
			while(length>255)
			{
				length = length/256;
				prefix.size++;
			}
		}
		//Создаем результирущий массив байт.
		byte[] result = new byte[prefix.getLength()];
		result[0] = prefix.type;
		if(prefix.size==2)
			result[1] = (byte)prefix.dataLength;
		if(prefix.size>2)
		{
			result[1] = (byte)(0x80+prefix.size-2);
			int length = prefix.dataLength;
			for(int i=2;i<prefix.size;i++)
			{
				int grade = 1<<8*(prefix.size-i-1);
				result[i] = (byte)(length/grade);
				length = length-(result[i]*grade);
			}
		}
		if(content!=null)
			System.arraycopy(content, 0, result, prefix.size, content.length);
		return result;
	}

	// Преобразование массива байт в строку HEX.

	protected String bytesToHex(final byte[] content, String splitter)
	{
		// Two lowercase digits per byte, splitter only between bytes: {0x0A, 0xFF} with ":" gives
		// "0a:ff".
		StringBuilder hex = new StringBuilder();
		int b;
		int eob = content.length-1;
		for(int i=0;i<content.length;i++)
		{
			b = (content[i]<0)?content[i]+256:content[i];
			String v = java.lang.Integer.toHexString(b);
			if(v.length()==1)
				hex.append('0');	
			hex.append(v);
			if(splitter!=null && i!=eob)
				hex.append(splitter);
		}
		return hex.toString();	
	}

	// Преобразование массива байт в строку HEX.

	protected String bytesToHex(final byte[] content)
	{
		return bytesToHex(content, null);
	}

	// Преобразование строки HEX в массив байт.

	protected byte[] hexToBytes(String hex)
	{
		// A trailing odd character is ignored.
		int length = hex.length()/2;
		byte[] content = new byte[length];
		int pos;
		for(int i=0;i<length;i++)
		{
			pos = i*2;
			int hi = Character.digit(hex.charAt(pos), 16);
			int lo = Character.digit(hex.charAt(pos+1), 16);
			content[i] = (byte)(0xff&((hi << 4) | lo));
		}
		return content;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Методы для сериализации в формат XML
	///////////////////////////////////////////////////////////////////////////////////////////////////
		
	//Создание дочернего тега
	protected Element createChild(Element parent, String name, String value)
	{
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		if(value!=null)
			child.setTextContent(value);
		return child;
	}
		
	//Создание дочернего тега с поддержкой пространств имен
	protected Element createChildNS(Element parent, String ns, String name, String value)
	{
		String ns_prefix = "";
		String ns_url = "";
		// ns has the form "prefix=url"; without '=' both parts stay empty.
		int sp = ns.indexOf('=');
		if(sp!=-1)
		{
			ns_prefix = ns.substring(0, sp);
			ns_url = ns.substring(sp+1);
		}
		Element child = parent.getOwnerDocument().createElementNS(ns_url, name);
		child.setPrefix(ns_prefix);
		parent.appendChild(child);
		if(value!=null)
			child.setTextContent(value);
		return child;
	}
		
	//Создание дочернего тега с поддержкой пространств имен и заливкой содержимого в специальную CDATA секцию.
	protected Element createCDataChildNS(Element parent, String ns, String name, String value)
	{
		//Определение пространства имен
		String ns_prefix = "";
		String ns_url = "";
		int sp = ns.indexOf('=');
		if(sp!=-1)
		{
			ns_prefix = ns.substring(0, sp);
			ns_url = ns.substring(sp+1);
		}
		Element child = parent.getOwnerDocument().createElementNS(ns_url, name);
		child.setPrefix(ns_prefix);
		parent.appendChild(child);
		if(value!=null)
		{
			CDATASection cdata = parent.getOwnerDocument().createCDATASection(value);
			child.appendChild(cdata);
		}
		return child;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Общие методы классов
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
	//Сравнить два объекта
	@Override
	public boolean equals(Quantum q)
	{
		//Если типы не совпали, вернем false;
		Atom a = (Atom)q;
		// q must be an Atom, or the cast above throws. An object without a value equals nothing,
		// not even itself.
		if(getType()!=q.getType())
			return false;
		//Если в одном из объектов отсутствует значение, или не совпадает размер значения, вернем false
		if(value==null || a.getValue()==null || value.length!=a.getValue().length)
			return false;
		//Сравнение двух массивов.
		return Arrays.equals(value, a.getValue());
	}
	
	//Привести объект к требуемому типу.
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Quantum> T asType()
	{
		// Unchecked: a wrong T fails with ClassCastException where the caller uses the result.
		return (T)this;
	}	
}
