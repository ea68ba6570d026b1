/*
 * Checked exception for the library's failures; the two-argument and three-argument string
 * constructors fill the %1 and %2 placeholders in the message with the given values.
 */
package com.welrelix.asn1;

//Класс исключительных ситуаций библиотеки.
	
public class Asn1Exception extends Exception 
{

	private static final long serialVersionUID = 1L;
	
	public Asn1Exception(String message)
	{
		super(message);
	}
	
	public Asn1Exception(String message, Throwable x)
	{
		super(message, x);
	}

	public Asn1Exception(String message, String param)
	{
		// String.replace substitutes every occurrence of %1, not only the first.
		super(message.replace("%1", param));
	}

	public Asn1Exception(String message, String param1, String param2)
	{
		super(message.replace("%1", param1).replace("%2", param2));
	}

}
