package com.calvirio.intsmart.model.common;

/**
 * Regular expressions used with String.matches.
 */
public class RegexDictionary {

    /**
     * HH:mm, 00:00 - 23:59
     */
    public static final String hoursAndMinute = "^([01]?\\d|2[0-3]):[0-5]\\d$";

    /**
     * HH:mm:ss
     */
    public static final String hoursAndMinuteAndSecond = "^([01]?\\d|2[0-3]):[0-5]\\d:[0-5]\\d$";

    /**
     * a number of minutes (a positive integer)
     */
    public static final String number = "^0*[1-9]\\d*$";

    /**
     * Calvirio price field names: price, price1, originalPrice, promotionPrice, vipPrice, memberPrice, unitPrice...
     */
    public static final String priceFieldsKey = "^(price|[a-z][a-zA-Z]*Price)\\d*$";

    /**
     * a decimal number: optional sign, optional decimals
     */
    public static final String priceFieldsValue = "^[+-]?\\d+(\\.\\d+)?$";
}
