/*
 * Builds Prismart server URLs from the configured base URL and fetches them by GET through the
 * sender, returning the response text as the sender gives it.
 */
package com.calvirio.intsmart.service.impl;

import com.calvirio.intsmart.configuration.IntegrationUrlProperties;
import com.calvirio.intsmart.service.PrismartAgentService;
import com.calvirio.intsmart.util.PrismartSender;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Forwards GET requests to the Prismart server.
 */
@Service
public class PrismartAgentServiceImpl implements PrismartAgentService {

    private static final Logger log = LogManager.getLogger(PrismartAgentServiceImpl.class);

    @Autowired
    private PrismartSender prismartSender;

    @Autowired
    private IntegrationUrlProperties integrationUrlProperties;

    @Override
    public String getApsStatus(String storeCode) {
        // For store code S01 the URL is the base URL followed by /ogi/runtime/S01/status.
        String url = integrationUrlProperties.getPrismartUrl() + "/ogi/runtime/" + storeCode + "/status";
        log.info("get aps status from {}", url);
        return prismartSender.getPrismartApi(url);
    }

    @Override
    public String forwarding(String requestUrl) {
        String url = integrationUrlProperties.getPrismartUrl() + requestUrl.substring(requestUrl.indexOf("/ogi/"));
        log.info("forward {} to {}", requestUrl, url);
        return prismartSender.getPrismartApi(url);
    }
}
