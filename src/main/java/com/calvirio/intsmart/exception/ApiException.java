/*
 * An unchecked exception that carries a ShopWebApiResultCodeEnum and an optional data payload, and
 * turns them into a ShopWebApiResponse through getResponse. Its message is either the result
 * code's default text or a string the caller formats.
 */
package com.calvirio.intsmart.exception;

import com.calvirio.intsmart.api.ShopWebApiResponse;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;

public class ApiException extends RuntimeException{
    private static final long serialVersionUID = 1L;

    private final ShopWebApiResultCodeEnum resultCode;

    private Object data;

    public ApiException(Throwable throwable, ShopWebApiResultCodeEnum resultCode, String fmt, Object... args) {
        // For example, fmt "store %s missing" with args "A1" gives "store A1 missing". A malformed
        // fmt throws IllegalFormatException out of the constructor.
        super(String.format(fmt, args), throwable);
        this.resultCode = resultCode;
    }

    public ApiException(ShopWebApiResultCodeEnum resultCode){
        super(resultCode.getMessage(), null);
        this.resultCode = resultCode;
    }

    public ApiException(ShopWebApiResultCodeEnum resultCode, Object data){
        super(resultCode.getMessage(), null);
        this.resultCode = resultCode;
        this.data = data;
    }

    public ApiException(ShopWebApiResultCodeEnum resultCode, String fmt, Object... args) {
        // Delegates with a null cause. The data field stays null in both formatting constructors.
        this(null, resultCode, fmt, args);
    }

    public ShopWebApiResponse getResponse(){
        ShopWebApiResponse response = new ShopWebApiResponse(resultCode, data);
        // Sets the response message from this exception's message, so a caller-formatted text is
        // carried in the response when one was given.
        response.setMessage(this.getMessage());
        return response;
    }
}
