/*
 * Receives customer integration posts and forwards ogi GET requests under the /proxy path.
 * integration hands the posted JSON map to CustomerDataService and replies with a fixed success
 * body. ogi passes the full request URL to PrismartAgentService and returns its string reply.
 */
package com.calvirio.intsmart.api.v1;

import com.alibaba.fastjson.JSON;
import com.calvirio.intsmart.service.CustomerDataService;
import com.calvirio.intsmart.service.PrismartAgentService;

import io.swagger.annotations.ApiOperation;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

@RestController
@RequestMapping("/proxy")
public class ProxyV1Controller {

    private static final Logger log = LogManager.getLogger(ProxyV1Controller.class);

    @Autowired
    CustomerDataService customerDataService;
    @Autowired
    PrismartAgentService prismartAgentService;

    @ApiOperation(value = "Integration Proxy API", notes = "标准对接接口API")
    @RequestMapping(value = "/{customer}/integration", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
    public Object integration(@RequestBody Map<String, Object> items, @PathVariable String customer) throws InterruptedException {
        log.info("----------------------------- customer {} post data ----------------------------- ", customer);
        // The DeferredResult is completed with the fixed body before processData is called, so the
        // reply content does not depend on what processing returns; an exception from processData
        // propagates out of this method instead.
        DeferredResult<JSON> result = new DeferredResult<>();
        result.setResult(JSON.parseObject("{\n" +
                "  \"resultCode\" : 1001,\n" +
                "  \"result\" : \"succeed\",\n" +
                "  \"message\" : \"success\",\n" +
                "  \"data\" : \"INTEGRATION_CODE_SUCCESS\"\n" +
                "} "));
        customerDataService.processData(items);
        return result;
    }

    @ApiOperation(value = "ogi API", notes = "ogi转发API")
    @RequestMapping(value = "/{customer}/ogi/**", method = RequestMethod.GET, produces = "application/json;charset=utf-8")
    public String ogi(@PathVariable String customer,HttpServletRequest request) throws InterruptedException {
        log.info("----------------------------- customer {} post data ----------------------------- ", customer);
        log.info("----------------------------- request {}  ----------------------------- ", request.getRequestURL());
        // The forwarded string is the URL without its query string, because getRequestURL leaves
        // the query out.
        return prismartAgentService.forwarding(request.getRequestURL().toString());
    }

}
