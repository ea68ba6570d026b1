/*
 * Russian message templates passed to Asn1Exception for decoding and encoding failures. Callers
 * pass the found tag and the expected tag as the extra arguments for INVALID_TAG's %1 and %2, and
 * the found tag for UNKNOWN_TAG's %1.
 */
package com.welrelix.asn1;

public class Errors {

    public static final String INVALID_TAG = "Неверный тег [%1], ожидался [%2].";

    public static final String UNKNOWN_TAG = "Неожиданный тег [%1].";

    public static final String UNEXPECTIT_END_OF_DATA = "Неожиданный конец данных.";

    public static final String TOO_BIG_SIZE_OF_DATA = "Слишком большой размера блока данных.";

    public static final String INVALID_PREFIX = "Неверный прификс блока данных.";

    public static final String UTF8_ENCODING_ERROR = "Ошибка кодирования UTF-8 строки.";

    public static final String UTF8_DECODING_ERROR = "Ошибка декодирования UTF-8 строки.";

    public static final String ASCII_DECODING_ERROR = "Ошибка декодирования ASCII строки.";

    public static final String ASCII_ENCODING_ERROR = "Ошибка кодирования ASCII строки.";

    public static final String UNICODE_ENCODING_ERROR = "Ошибка кодирования UNICODE строки.";

    public static final String UNICODE_DECODING_ERROR = "Ошибка декодирования UNICODE строки.";

    /**
     * GeneralizedTime.getDate also raises this for any failure to parse its content.
     */
    public static final String INVALID_UTC_TIME_VALUE = "Неверное значение даты и времени.";

    public static final String INVALID_NULL_VALUE = "Неверное NULL значение.";

    public static final String INVALID_TYPE_OF_SET_OF = "Неверный тип данных для SetOf.";

    public static final String SERIALIZE_ERROR = "Ошибка сериализвации пакета.";
}
