/*
 * Serves GET /intsmart/version with a one-entry map whose "version" key holds the string from a
 * new Version's getVersionByCore. Spring writes that map as the response body.
 */
package com.calvirio.intsmart.api.webui;

import com.calvirio.intsmart.util.Version;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/intsmart")
public class VersionController {
  private static final Logger log = LogManager.getLogger(VersionController.class);

  @GetMapping("/version")
  public Object version() {
    Map<String, String> map = new HashMap<>(1);
    Version version = new Version();
    map.put("version", version.getVersionByCore());
    return map;
  }
}
