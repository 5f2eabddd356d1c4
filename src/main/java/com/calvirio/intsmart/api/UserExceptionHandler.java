package com.calvirio.intsmart.api;

import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.exception.ApiException;
import com.calvirio.intsmart.exception.UserAuthorizeException;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class UserExceptionHandler {
    /**
     * 用户授权异常拦截
     */
    @ExceptionHandler(value = UserAuthorizeException.class)
    @ResponseBody
    public Object handlerAuthorizeException() {
        throw new ApiException(ShopWebApiResultCodeEnum.I_AUTHENTICATION_INVALID);
    }


}
