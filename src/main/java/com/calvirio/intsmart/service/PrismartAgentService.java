package com.calvirio.intsmart.service;

/**
 * Agent calls: a status lookup by code and forwarding of a request URL.
 */
public interface PrismartAgentService {

    // prismart agent
    String getApsStatus(String apsCode);

    // common work forwarding
    String forwarding(String requestUrl);

}
