package com.welrelix.asn1;

import java.util.Date;

//Интерфейс с методом получения даты.

public interface Asn1Date
{
	// Метод позволяет получить дату в предсталении стандартного класса Date.
	
	public Date getDate() throws Asn1Exception;
}
