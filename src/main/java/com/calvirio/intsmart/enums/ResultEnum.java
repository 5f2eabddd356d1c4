/*
 * Defines result codes and English messages for integration management: login, connection and URL
 * tests, starting, stopping, changing, resetting and deleting integrations, changing the
 * cdiSystem, and certificate upload, update and delete. Codes run without gaps from 1003 to 1029,
 * and most operations have an adjacent success and failure pair. The numbers 1003 to 1013 are also
 * used by ShopWebApiResultCodeEnum with other meanings; 1003, for example, is NOT_LOGIN here but
 * ILLEGAL_ARGUMENTS there. A bare code therefore does not say which enum produced it.
 */
package com.calvirio.intsmart.enums;

public enum ResultEnum {

    NOT_LOGIN(1003,"user not login" ),
    TEST_SUCCESS(1004,"test  success"),
    TEST_FAILED(1005,"test  failed"),
    TEST_URL_SUCCESS(1006,"test url success"),
    TEST_URL_FAILED(1007,"test url failed" ),
    START_INTEGRATION_SUCCESS(1008, "start integration success"),
    START_INTEGRATION_FAILED(1009, "start integration failed"),
    STOP_INTEGRATION_SUCCESS(1010, "stop integration success"),
    STOP_INTEGRATION_FAILED(1011, "stop integration failed"),
    CHANGE_INTEGRATION_SUCCESS(1012, "change integration success"),
    CHANGE_INTEGRATION_FAILED(1013, "change integration failed"),
    RESET_INTEGRATION_SUCCESS(1014, "reset integration success"),
    RESET_INTEGRATION_FAILED(1015, "reset integration failed"),
    LOGOUT_INTEGRATION_SUCCESS(1016, "logout success"),
    LOGOUT_INTEGRATION_FAILED(1017, "logout failed"),
    PARAM_ERROR(1018, "Param Error"),
    PORT_IS_BIND(1019, "Port already in use: bind"),
    DELETE_INTEGRATION_TASK_FAILED(1020, "delete integration task failed"),
    DELETE_INTEGRATION_TASK_SUCCESS(1021, "delete integration task success"),
    CHANGE_CDISYSTEM_SUCCESS(1022,"change cdiSystem success"),
    CHANGE_CDISYSTEM_FAILED(1023,"change cdiSystem failed"),
    UPLOAD_CERTIFICATE_SUCCESS(1024,"upload certificate success"),
    UPLOAD_CERTIFICATE_FAILED(1025,"upload certificate failed"),
    DELETE_CERTIFICATE_SUCCESS(1026,"delete certificate success"),
    DELETE_CERTIFICATE_FAILED(1027,"delete certificate failed"),
    UPDATE_CERTIFICATE_SUCCESS(1028,"update certificate success"),
    UPDATE_CERTIFICATE_FAILED(1029,"update certificate failed"),


    /**
     * This lone semicolon ends the constant list after the trailing comma, so new constants can be
     * added above it without touching the last entry.
     */
    ;
    /**
     * Unlike the int code in ShopWebApiResultCodeEnum, this is a boxed Integer.
     */
    private Integer code;

    private String message;

    ResultEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
