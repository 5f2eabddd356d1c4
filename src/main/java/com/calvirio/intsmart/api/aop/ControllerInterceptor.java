/*
 * Logs each matched controller call around its execution. The before advice stores the start time
 * in a per-thread slot and logs the request URL, HTTP method, client address, target method and
 * arguments. The after-returning advice logs the returned value and the elapsed milliseconds, then
 * clears the slot. Both advices share one pointcut, and the timing relies on the before advice
 * running first on the same thread.
 */
package com.calvirio.intsmart.api.aop;

import com.calvirio.cdi.util.Utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Controller拦截器
 */
@Aspect
@Component
public class ControllerInterceptor {

    private static final Logger log = LogManager.getLogger(ControllerInterceptor.class);

    /**
     *  拦截 v1、v2 接口的切点
     */
    @Pointcut("execution(* com.calvirio.intsmart.api.v1..*(..)) || execution(* com.calvirio.intsmart.api.v2..*(..)) && @annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void controllerMethodPointcut() {
    }

    /**
     *  请求开始时间
     */
    ThreadLocal<Long> startTime = new ThreadLocal<>();

    /**
     * 请求前拦截，获取请求信息
     */
    @Before("controllerMethodPointcut()")
    public void interceptor(JoinPoint joinPoint) throws Exception {
        startTime.set(System.currentTimeMillis());

        log.info("================================ [ RECEIVED REQUEST ] =====================================");
        // Reads the servlet request that Spring binds to the current thread; the cast assumes the
        // call is running inside a servlet request.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes.getRequest();
        log.info("REQUEST URL : " + request.getRequestURL().toString());
        log.info("HTTP METHOD : " + request.getMethod());
        log.info("SOURCE ADDR : " + request.getRemoteAddr());
        // 打印请求控制器的方法签名
        log.debug("CLASS METHOD : " + joinPoint.getSignature().getDeclaringTypeName() + "." + joinPoint.getSignature().getName());
        // 打印请求入参
        log.debug("REQUEST BODY : " + Utils.toJson(joinPoint.getArgs()));
    }

    /**
     * 请求结束后，获取返回值
     */
    @AfterReturning(returning = "response", pointcut = "controllerMethodPointcut()")
    public void doAfterReturning(Object response) throws Exception {
        log.info("==================================== [ RESPONSE ] ========================================");
        log.info("RESPONSE BODY : " + Utils.toJson(response));
        // 打印请求耗时
        log.info("TIME CONSUMING(Millis) : " + (System.currentTimeMillis() - startTime.get()) + "ms");
        // Clears the value so a pooled thread does not carry it into its next request.
        startTime.remove();
    }

}
