/*
 * Accepts integration posts addressed by task name and two store codes, runs the raw body through
 * CustomerDataService and returns the outcome. A processing failure is turned into a CDI_FAILED
 * response through fail. Whatever result is produced is offered to JsonUtils.readMap, so JSON text
 * goes back as a map. The method logs the request, the body at debug level and the elapsed time
 * itself.
 */
package com.calvirio.intsmart.api.v2;

import com.calvirio.intsmart.api.ShopWebApiResponse;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.service.CustomerDataService;
import com.calvirio.intsmart.service.PrismartAgentService;
import com.calvirio.intsmart.util.JsonUtils;

import io.swagger.annotations.ApiOperation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 *  代理
 *
 */
@RestController
@RequestMapping("/proxy")
public class ProxyV2Controller {
    private static final Logger log = LogManager.getLogger(ProxyV2Controller.class);

    @Autowired
    CustomerDataService customerDataService;
    @Autowired
    PrismartAgentService prismartAgentService;

    @ApiOperation(value = "Integration Proxy API", notes = "标准对接接口API")
    @RequestMapping(value = "/integration/{taskName}/{customerStoreCode}/{storeCode}", method = RequestMethod.POST)
    public Object integration(@RequestBody String body,
                              @PathVariable String taskName,
                              @PathVariable String customerStoreCode,
                              @PathVariable String storeCode) throws Exception {
        log.info("================================RECEIVED REQUEST=====================================");
        log.info("taskName : {}, customerStoreCode: {} ,storeCode: {}", taskName, customerStoreCode, storeCode);
        Long start = System.currentTimeMillis();
        // Starts as an empty string so result is never null when toString is called below.
        Object result = "";
        log.debug("REQUEST BODY  : {}", body);
        try {
            // Only taskName is passed on; the two store codes appear only in the log.
            result = customerDataService.processData(body, taskName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result = fail(ShopWebApiResultCodeEnum.CDI_FAILED);
        }
        Long end = System.currentTimeMillis();
        log.info("Response finished! Time consuming :{}ms", (end - start));
        log.info("====================================RESPONSE========================================");
        // For example, a result string holding a JSON object is returned as a map; if readMap
        // throws, such as for text that is not JSON, the result object is returned as it is.
        try {
            return JsonUtils.readMap(result.toString());
        } catch (Exception e) {
            return result;
        }
    }

    public static ShopWebApiResponse fail(ShopWebApiResultCodeEnum resultCode) {
        return new ShopWebApiResponse(resultCode);
    }

}
