/*
 * Rejects calls to webui controllers unless the request carries a token cookie that
 * LoginController reports as issued. The before advice runs ahead of each matched controller
 * method, and throwing ApiException stops that method from running.
 */
package com.calvirio.intsmart.api.aop;

import com.calvirio.intsmart.api.webui.LoginController;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.exception.ApiException;
import com.calvirio.intsmart.model.common.CookieConstant;
import com.calvirio.intsmart.util.CookieUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 *  用户鉴权
 *
 */
@Aspect
@Component
public class UserAuthorizeAspect {

    private static final Logger log = LogManager.getLogger(UserAuthorizeAspect.class);

    /**
     * Matches public methods of webui classes whose names end in Controller, leaving out
     * LoginController and VersionController so login and version calls need no token.
     */
    @Pointcut("execution(public * com.calvirio.intsmart.api.webui.*Controller.*(..))"
            + "&& !execution(public * com.calvirio.intsmart.api.webui.LoginController.*(..))"
            + "&& !execution(public * com.calvirio.intsmart.api.webui.VersionController.*(..))"
            + "&& !execution(public * com.calvirio.intsmart.api.webui.LoginController.*(..))")
    public void verify() {
    }

    @Before("verify()")
    public void doVerify() {
        ServletRequestAttributes attributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes.getRequest();
        // The && short-circuits: when hasToken is false, the cookie is not read and isIssued is
        // not called.
        boolean authorized = CookieUtil.hasToken(request) && LoginController.isIssued(CookieUtil.get(request, CookieConstant.TOKEN));
        if (!authorized) {
            log.warn("[ login check ] : Cookie not in token");
            // Carries I_AUTHENTICATION_INVALID so the caller gets the authentication-invalid
            // result code.
            throw new ApiException(ShopWebApiResultCodeEnum.I_AUTHENTICATION_INVALID);
        }
    }
}
