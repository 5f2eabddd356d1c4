/*
 * Writes and reads servlet cookies: set adds a cookie to the response, get finds one by name among
 * the request's cookies, and hasToken uses get to check the token cookie.
 */
package com.calvirio.intsmart.util;

import com.calvirio.intsmart.model.common.CookieConstant;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class CookieUtil {

    /**
     * set a cookie on path "/"
     */
    public static void set(HttpServletResponse response, String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        // Path "/" makes the browser send the cookie on every path of the host, not only under the
        // path that set it.
        cookie.setPath("/");
        // By the servlet cookie rules, a negative maxAge keeps the cookie for the browser session
        // only and zero deletes it.
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }

    /**
     * @return the cookie of that name, or null
     */
    public static Cookie get(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        // getCookies returns null, not an empty array, when the request carries no cookies.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with a matching name wins when names repeat.
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * @return whether a non-empty token cookie is present
     */
    public static boolean hasToken(HttpServletRequest request) {
        Cookie cookie = get(request, CookieConstant.TOKEN);
        return cookie != null && StringUtils.isNotEmpty(cookie.getValue());
    }
}
