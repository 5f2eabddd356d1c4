package com.calvirio.intsmart.model.common;

/**
 * Fields in an interface are implicitly public static final, so these work as constants.
 */
public interface CookieConstant {

    /**
     * Cookie 中的 Key
     */
    String TOKEN = "token";

    /**
     * Cookie 过期时间
     */
    Integer EXPIRE = 7200;
}
