/*
 * Handles errors in two roles. As Spring controller advice, it turns unmatched requests and an
 * OutOfMemoryError raised while handling a request into JSON bodies with errorCode and message
 * keys. As the JVM's default uncaught-exception handler, it only logs failures of threads that end
 * by an exception. The second role takes effect only after register installs an instance.
 */
package com.calvirio.intsmart.exception;

import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;

@RestControllerAdvice
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Replies with HTTP 404 and a body of errorCode 1406 and message "Api does not exist". The
     * exception is still logged at error level with its stack trace.
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<Map<String, Object>> noHandleFoundException(NoHandlerFoundException e){
        String message = e.getMessage();
        log.error(message, e);

        Map<String, Object> errorBody = new HashMap<>();
        errorBody.put("errorCode", ShopWebApiResultCodeEnum.cdi_api_does_not_exist.getCode());
        errorBody.put("message", ShopWebApiResultCodeEnum.cdi_api_does_not_exist.getMessage());

        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(errorBody);
    }

    @ExceptionHandler(OutOfMemoryError.class)
    public ResponseEntity<Map<String, Object>> oomException(OutOfMemoryError e){
        String message = e.getMessage();
        log.error(message, e);
        Map<String, Object> errorBody = new HashMap<>();
        errorBody.put("errorCode", ShopWebApiResultCodeEnum.FAILED.getCode());
        errorBody.put("message", ShopWebApiResultCodeEnum.FAILED.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorBody);
    }



    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // An OutOfMemoryError is logged at error level, and anything else at warn. Passing e as
        // the last argument lets SLF4J fill the {} placeholder with the message and still print
        // the stack trace.
        if (e instanceof OutOfMemoryError) {
            log.error("global catch outOfMemory error, {}", e.getMessage(), e);
        } else {
            log.warn("global catch other error, {}", e.getMessage(), e);
        }
    }

    public static void register(){
        // Replaces any default handler set earlier. Threads that have their own uncaught-exception
        // handler keep using it.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
    }
}
