/*
 * Builds the JSON body of an API reply from a result code enum and an optional payload, writing
 * resultCode, message and data in that order under both Jackson and fastjson.
 */
package com.calvirio.intsmart.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The response body of the API: {"resultCode":1001,"message":"succeed","data":...}
 */
@JsonPropertyOrder({"resultCode", "message", "data"})
@JSONType(orders = {"resultCode", "message", "data"})
public class ShopWebApiResponse {

    // Kept for Java callers only; this annotation and the one on the getter keep it out of the
    // JSON of both libraries.
    @JsonIgnore
    private ShopWebApiResultCodeEnum result;

    private int resultCode;

    private String message;

    private Object data;

    /**
     * A succeeded response carrying data.
     */
    public ShopWebApiResponse(Object data) {
        this(ShopWebApiResultCodeEnum.SUCCEED, data);
    }

    public ShopWebApiResponse(ShopWebApiResultCodeEnum result) {
        this(result, null);
    }

    public ShopWebApiResponse(ShopWebApiResultCodeEnum result, Object data) {
        this.result = result;
        // The result must not be null, since its code and message are copied here; setMessage may
        // later replace the message while code and result stay as built, so new
        // ShopWebApiResponse(data) carries the SUCCEED code and message.
        this.resultCode = result.getCode();
        this.message = result.getMessage();
        this.data = data;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public ShopWebApiResultCodeEnum getResult() {
        return result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
