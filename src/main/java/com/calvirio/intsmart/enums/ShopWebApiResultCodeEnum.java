/*
 * Defines the result codes and messages of the shop web API. ApiException carries one of these and
 * builds a ShopWebApiResponse from it, and GlobalExceptionHandler copies a code and message into
 * its error bodies. Codes fall into ranges: 1001 to 1013 for general and lookup outcomes, 1401 to
 * 1406 for integration-data and API errors, 1501 to 1515 for integration management failures, and
 * 1601 for too many requests.
 */
package com.calvirio.intsmart.enums;

public enum ShopWebApiResultCodeEnum {
    SUCCEED(1001,"succeed"),
    FAILED(1002,"fail"),
    /**
     * This message text is the same as that of cdi_illegal_arguments (1402) and
     * I_ILLEGAL_ARGUMENTS (1503), so only the code tells these three apart.
     */
    ILLEGAL_ARGUMENTS(1003,"Illegal arguments"),
    PERMISSION_DENY(1004,"No permission to access the resources"),
    NONEXISTENT_GOODS(1005,"Specified GOODS is not existed"),
    nonexistent_esl(1006,"Specified ESL is not existed"),
    authentication_required(1007,"Authentication required"),
    nonexistent_user(1008,"Specified USER is not existed"),
    nonexistent_resource(1009,"Specified resource is not existed"),
    nonunique_goods_ean_mapping(1010,"Specified GOODS has more than one EAN code"),
    duplicate_key(1011,"The same object key has already existed"),
    /**
     * This message differs from that of I_AUTHENTICATION_INVALID (1502) only in letter case.
     */
    authentication_invalid(1012,"Authentication Invalid"),
    cdi_data_verification_failed(1013,"Data verification failed"),
    cdi_illegal_integration_data(1401,"Illegal integration data"),
    cdi_illegal_arguments(1402,"Illegal arguments"),
    CDI_FAILED(1403,"internal error"),
    illegal_certificate(1404,"Illegal certificate"),
    cdi_store_not_null(1405,"Integration storeCode or customerStoreCode cannot be null"),
    /**
     * GlobalExceptionHandler uses this code, with HTTP 404, when no handler matches a request.
     */
    cdi_api_does_not_exist(1406,"Api does not exist"),
    I_PASSWORD_MISMATCH(1501,"Password mistake"),
    I_AUTHENTICATION_INVALID(1502,"Authentication invalid"),
    I_ILLEGAL_ARGUMENTS(1503,"Illegal arguments"),
    I_FTP_PORT_IS_BIND(1504,"Ftp port already in use: bind"),
    I_UPLOAD_CERTIFICATE_FAILED(1505,"Upload certificate failed"),
    I_UPDATE_CERTIFICATE_FAILED(1506,"Update certificate failed"),
    I_DELETE_CERTIFICATE_FAILED(1507,"Delete certificate failed"),
    I_START_INTEGRATION_FAILED(1508,"Start integration failed"),
    I_STOP_INTEGRATION_FAILED(1509,"Stop integration failed"),
    I_ADD_INTEGRATION_FAILED(1510,"Add integration failed"),
    I_CHANGE_INTEGRATION_FAILED(1511,"Change integration failed"),
    I_RESET_INTEGRATION_FAILED(1512,"Reset integration failed"),
    I_DELETE_INTEGRATION_TASK_FAILED(1513,"Delete integration task failed"),
    I_UPLOAD_FILE_FAILED(1514,"Upload file failed"),
    I_UPDATE_TASK_FAILED(1515,"Update Task failed"),
    I_TOO_MANY_REQUESTS(1601,"Too many requests"),

    ;

    private int code;

    private String message;

    ShopWebApiResultCodeEnum(int code,String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
