/*
 * Turns any UserAuthorizeException into a ShopWebApiResponse with I_AUTHENTICATION_INVALID,
 * ignoring the exception's details.
 */
package com.calvirio.intsmart.api;

import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.exception.UserAuthorizeException;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Highest precedence lets this advice answer before ResponseControllerAdvice, whose generic
 * Exception handler could otherwise claim the exception; no status is set, so the reply stays 200.
 */
@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class UserExceptionHandler {
    /**
     * 用户授权异常拦截
     */
    @ExceptionHandler(value = UserAuthorizeException.class)
    @ResponseBody
    public ShopWebApiResponse handlerAuthorizeException() {
        return new ShopWebApiResponse(ShopWebApiResultCodeEnum.I_AUTHENTICATION_INVALID);
    }


}
