/*
 * Exposes one GET endpoint under /prismart-api that returns the AP status string
 * PrismartAgentService produces for the store code in the path.
 */
package com.calvirio.intsmart.api;

import com.calvirio.intsmart.service.PrismartAgentService;

import io.swagger.annotations.ApiOperation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/prismart-api")
public class PrismartAgentController {
    private static final Logger log = LogManager.getLogger(PrismartAgentController.class);


    @Autowired
    PrismartAgentService prismartAgentService;

    /**
     * ResponseControllerAdvice wraps the returned String into a JSON ShopWebApiResponse because
     * this path contains /ogi/ but not /proxy/; for example, /prismart-api/ogi/runtime/S01/status
     * is wrapped.
     */
    @ApiOperation(value = "Prismart Agent API AP Status", notes = "Prismart 代理API 门店AP状态接口")
    @RequestMapping(value = "/ogi/runtime/{storeCode}/status", method = RequestMethod.GET)
    public String getApsStatus(@PathVariable String storeCode) {
        return prismartAgentService.getApsStatus(storeCode);
    }


}
