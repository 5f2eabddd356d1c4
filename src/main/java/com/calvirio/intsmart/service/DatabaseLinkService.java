package com.calvirio.intsmart.service;

import com.calvirio.cdi.properties.CdiProperties;

import java.util.Map;

/**
 * Reads the column names and types produced by a task's SQL; both overloads return a map from
 * column name to type name.
 */
public interface DatabaseLinkService {

    /**
     * get the columnNames and columnTypes returned from the user
     * input SQL through JDBC and a HashMap object.
     * @param taskForm
     * @return
     */
    Map<String, String> getSysColumns(CdiProperties.Task taskForm);

    /**
     * @param driver
     * @param url
     * @param username
     * @param password
     * @param sql
     * @return
     */
    Map<String, String> getSysColumns(String driver, String url, String username, String password, String sql);
}
