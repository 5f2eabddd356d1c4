/*
 * Handles web UI login and logout with tokens kept in memory. login passes the inherited handle
 * method a validator and a routine. On a match with loginProperties, the routine stores a random
 * UUID in the shared token set and sends it as the token cookie. logout removes that token from
 * the set and clears the cookie. isIssued checks a cookie against the same set.
 */
package com.calvirio.intsmart.api.webui;

import com.alibaba.fastjson.JSONObject;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.exception.ApiException;
import com.calvirio.intsmart.model.common.CookieConstant;
import com.calvirio.intsmart.util.CookieUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/intsmart")
public class LoginController extends AbstractController {
  private static final Logger log = LogManager.getLogger(LoginController.class);

  /** The tokens that login issued and logout has not yet forgotten. */
  private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<>());

  /**
   * @return whether the token cookie holds a token that login issued and logout has not forgotten
   */
  public static boolean isIssued(Cookie cookie) {
    // A missing cookie gives false. A cookie value that was never added also gives false, because
    // only UUID strings are put in the set.
    return cookie != null && TOKENS.contains(cookie.getValue());
  }

  @PostMapping("/login")
  public Object login(@RequestBody String json) throws Exception {
    AbstractController.ArgumentsValidator validator =
        () -> {
          // Both lambdas parse the body on their own. A missing key and a JSON null both fail the
          // checks below.
          Map<String, Object> paramMap = JSONObject.parseObject(json);
          log.info("request username={}", paramMap.get("username"));
          if (paramMap.get("username") == null) {
            throw new IllegalArgumentException("username cannot be null");
          }
          if (paramMap.get("password") == null) {
            throw new IllegalArgumentException("password cannot be null");
          }
        };

    AbstractController.APIRoutine routine =
        () -> {
          Map<String, Object> paramMap = JSONObject.parseObject(json);
          // The password is run through AESUtils.decrypt before the comparison, so the body must
          // carry it in encrypted form.
          if (paramMap.get("username").equals(loginProperties.getUserName())
              && AESUtils.decrypt(paramMap.get("password").toString())
                  .equals(loginProperties.getPassword())) {
            // Each successful login adds a new token, and earlier tokens stay in the set until a
            // logout removes them.
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            CookieUtil.set(httpResponse, CookieConstant.TOKEN, token, CookieConstant.EXPIRE);
            return ShopWebApiResultCodeEnum.SUCCEED;
          }
          throw new ApiException(ShopWebApiResultCodeEnum.I_PASSWORD_MISMATCH);
        };
    return handle(validator, routine);
  }

  @GetMapping("/logout")
  public Object logout() {
    Cookie cookie = CookieUtil.get(httpRequest, CookieConstant.TOKEN);
    // remove returns true only for a token that is still in the set. A second logout with the same
    // cookie, or an unknown value, ends in I_AUTHENTICATION_INVALID.
    if (cookie != null && TOKENS.remove(cookie.getValue())) {
      CookieUtil.set(httpResponse, CookieConstant.TOKEN, null, 0);
      return ShopWebApiResultCodeEnum.SUCCEED;
    } else {
      throw new ApiException(ShopWebApiResultCodeEnum.I_AUTHENTICATION_INVALID);
    }
  }
}
