/*
 * Shapes the responses and errors of controllers in com.calvirio.intsmart around
 * ShopWebApiResponse. Exception handlers turn thrown exceptions into a ShopWebApiResponse through
 * processExceptionMessage, with the HTTP status chosen by annotation. beforeBodyWrite wraps normal
 * return values. supports keeps the advice away from methods declared to return
 * ShopWebApiResponse, which include the exception handlers here, so error bodies are not wrapped a
 * second time.
 */
package com.calvirio.intsmart.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.exception.ApiException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintDeclarationException;
import javax.validation.ConstraintViolationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@RestControllerAdvice(basePackages = "com.calvirio.intsmart")
public class ResponseControllerAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LogManager.getLogger(ResponseControllerAdvice.class);

    /**
     * 异常拦截器
     */
    @ExceptionHandler(value = ApiException.class)
    public ShopWebApiResponse apiExceptionHandler(HttpServletRequest request, ApiException e) {

        return processExceptionMessage(request, e);
    }

    /**
     * 运行异常拦截器
     */
    @ExceptionHandler(value = IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ShopWebApiResponse illegalArgumentExceptionHandler(HttpServletRequest request, IllegalArgumentException e) {

        return processExceptionMessage(request, e);
    }

    /**
     * 参数类型不匹配异常
     */
    @ExceptionHandler(value = MethodArgumentTypeMismatchException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ShopWebApiResponse methodArgumentTypeMismatchExceptionHandler(HttpServletRequest request, MethodArgumentTypeMismatchException e) {

        return processExceptionMessage(request, e);
    }

    /**
     * 元数据验证运行异常
     */
    @ExceptionHandler(value = ConstraintViolationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ShopWebApiResponse constraintViolationExceptionHandler(HttpServletRequest request, ConstraintViolationException e) {

        return processExceptionMessage(request, e);
    }

    /**
     * 约束声明异常
     */
    @ExceptionHandler(value = ConstraintDeclarationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ShopWebApiResponse validationExceptionHandler(HttpServletRequest request, ConstraintDeclarationException e) {

        return processExceptionMessage(request, e);
    }


    /**
     * 运行异常拦截器
     */
    @ExceptionHandler(value = IllegalStateException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ShopWebApiResponse illegalStateExceptionHandler(HttpServletRequest request, IllegalStateException e) {

        return processExceptionMessage(request, e);
    }


    /**
     * 异常拦截器
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ShopWebApiResponse exceptionHandler(HttpServletRequest request, Exception e) {

        return processExceptionMessage(request, e);
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> aClass) {
        // Compares the declared return type, not the runtime value, so a method declared as Object
        // that returns a ShopWebApiResponse still has it wrapped again.
        if (returnType.getGenericParameterType().equals(ShopWebApiResponse.class)) {
            return false;
        } else {

            return true;
        }
    }

    @Override
    public Object beforeBodyWrite(Object data, MethodParameter returnType, MediaType mediaType,
                                  Class<? extends HttpMessageConverter<?>> aClass, ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {
        // A String body is written by the string message converter, which cannot write an object,
        // so the wrapper is serialized to a JSON string here.
        if (returnType.getGenericParameterType().equals(String.class)) {
            // Paths that contain both /ogi/ and /proxy/ pass through untouched;
            // /ogi/runtime/S01/status lacks /proxy/ and is therefore wrapped.
            if (serverHttpRequest.getURI().getPath().contains("/ogi/") && serverHttpRequest.getURI().getPath().contains("/proxy/")) {
                return data;
            } else {
                ObjectMapper objectMapper = new ObjectMapper();

                try {
                    return objectMapper.writeValueAsString(new ShopWebApiResponse(data));
                } catch (JsonProcessingException e) {
                    // A serialization failure is rethrown as an ApiException carrying FAILED.
                    throw new ApiException(ShopWebApiResultCodeEnum.FAILED);
                }
            }
        } else if (returnType.getGenericParameterType().equals(ShopWebApiResponse.class)) {
            return data;
        } else {
            // Any other body becomes the data of a new ShopWebApiResponse.
            return new ShopWebApiResponse(data);
        }
    }

    private ShopWebApiResponse processExceptionMessage(HttpServletRequest request, Exception e) {
        log.debug(request.getMethod() + " " + request.getRequestURI() + " " + e);
        ShopWebApiResponse response;

        // The branches compare exact classes. A subclass of ApiException or
        // IllegalArgumentException, or a MethodArgumentTypeMismatchException, therefore falls to
        // the last branch: FAILED with the message, logged at error level even when the status is
        // 400.
        if (e.getClass().equals(Exception.class)) {
            response = new ShopWebApiResponse(ShopWebApiResultCodeEnum.FAILED, e.getMessage());
        } else if (e.getClass().equals(ApiException.class)) {
            // Reuses the result and data already carried by the ApiException's own response
            // instead of choosing a new code.
            response = new ShopWebApiResponse(((ApiException) e).getResponse().getResult(), ((ApiException) e).getResponse().getData());
        } else if (e.getClass().equals(IllegalArgumentException.class)) {
            response = new ShopWebApiResponse(ShopWebApiResultCodeEnum.I_ILLEGAL_ARGUMENTS, e.getMessage());
        } else {
            response = new ShopWebApiResponse(ShopWebApiResultCodeEnum.FAILED, e.getMessage());
            log.error(e.getMessage(), e);
        }

        return response;
    }
}
