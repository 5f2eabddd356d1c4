package com.calvirio.intsmart.api.webui;

import com.alibaba.fastjson.JSONObject;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.exception.ApiException;
import com.calvirio.intsmart.model.common.CookieConstant;
import com.calvirio.intsmart.util.CookieUtil;

import java.util.Map;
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

  @PostMapping("/login")
  public Object login(@RequestBody String json) throws Exception {
    AbstractController.ArgumentsValidator validator =
        () -> {
          Map<String, Object> paramMap = JSONObject.parseObject(json);
          log.info("request username={}", paramMap.get("username"));
          if (paramMap.get("username") == null) {
            throw new IllegalArgumentException("username cannot be null");
          }
        };

    AbstractController.APIRoutine routine =
        () -> {
          Map<String, Object> paramMap = JSONObject.parseObject(json);
          if (paramMap.get("username").equals(loginProperties.getUserName())
              && AESUtils.decrypt(paramMap.get("password").toString())
                  .equals(loginProperties.getPassword())) {
            String token = UUID.randomUUID().toString();
            CookieUtil.set(httpResponse, "token", token, CookieConstant.EXPIRE);
            return ShopWebApiResultCodeEnum.SUCCEED;
          }
          throw new ApiException(ShopWebApiResultCodeEnum.I_PASSWORD_MISMATCH);
        };
    return handle(validator, routine);
  }

  @GetMapping("/logout")
  public Object logout() {
    Cookie cookie = CookieUtil.get(httpRequest, "token");
    if (cookie != null) {
      CookieUtil.set(httpResponse, "token", null, 0);
      return ShopWebApiResultCodeEnum.SUCCEED;
    } else {
      throw new ApiException(ShopWebApiResultCodeEnum.I_AUTHENTICATION_INVALID);
    }
  }
}
