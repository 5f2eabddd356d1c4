package com.calvirio.intsmart.service;

import java.util.Map;

/**
 * Handles customer item batches, given either as a parsed map or as a raw JSON request for a named
 * task.
 */
public interface CustomerDataService {

    /**
     * process customer data
     *
     * @param data
     */
    void processData(Map<String, Object>data);

    /**
     * process data
     *
     * @param request
     * @param taskName
     */
    Object processData(String request, String taskName)throws Exception;

}
