/*
 * Reports the column names and database type names that a SQL query produces. The query can be
 * reached either from explicit JDBC settings or from a task's datasource configuration. Both
 * public methods end in getNameTypeMap, which runs the query, reads only the result set metadata,
 * and closes the connection, statement and result set through DBUtil.
 */
package com.calvirio.intsmart.service.impl;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.configuration.DbProperties;
import com.calvirio.intsmart.service.DatabaseLinkService;
import com.calvirio.intsmart.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description Implementation class.
 */
@Service
public class DatabaseLinkServiceImpl implements DatabaseLinkService {
    private static final Logger log = LogManager.getLogger(DatabaseLinkServiceImpl.class);

    @Autowired
    private DBUtil dbUtil;
    @Autowired
    DbProperties dbProperties;

    /**
     * get the columnNames and columnTypes returned from the user
     * input SQL through JDBC and a HashMap object.
     * @param driver
     * @param url
     * @param username
     * @param password
     * @param sql
     * @return
     */
    @Override
    public Map<String, String> getSysColumns(String driver, String url, String username, String password, String sql) {
        return getNameTypeMap(driver, url, username, password, sql);
    }

    // Shared by both getSysColumns methods.
    // Two columnNameMap and typeNameMap are generated internally.
    private Map<String, String> getNameTypeMap(String driver, String url, String username, String password, String sql) {
        Map<String, String> columnNameMap = new HashMap<>();
        Map<String, String> typeNameMap = new HashMap<>();
        // Keyed by column name, so two result columns with the same name keep only the later
        // column's type.
        Map<String, String> nameTypeMap = new HashMap<>(); // Return this result
        Map<String, Map<String, String>> columnMap = new HashMap<>();
        Statement stmt = null;
        ResultSet rs = null;
        // Obtain the database connection information.
        Connection conn = DBUtil.getConnect(driver, url, username, password);
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            // JDBC metadata columns are numbered from 1 up to getColumnCount inclusive.
            for (int i=1; i<= rsmd.getColumnCount(); i++) {
                columnNameMap.put(i + "", rsmd.getColumnName(i));
                typeNameMap.put(i + "", rsmd.getColumnTypeName(i));
                nameTypeMap.put(rsmd.getColumnName(i), rsmd.getColumnTypeName(i));
            }
            columnMap.put("columnName", columnNameMap);
            columnMap.put("columnType", typeNameMap);
        } catch (SQLException e) {
            log.error(e);
        } finally {
            // Runs on both success and SQLException, so the resources are closed on either path.
            DBUtil.close(conn, stmt, rs);
        }
        return nameTypeMap;
    }


    @Override
    public Map<String, String> getSysColumns(CdiProperties.Task taskForm) {
        // DBUtil builds the URL from the task, and the driver class name is chosen from the
        // datasource's database type through DbProperties.
        String url = dbUtil.getUrl(taskForm);
        String userName = taskForm.getDatasource().getDatabaseUsername();
        String passWord = taskForm.getDatasource().getDatabasePassword();
        String sql = taskForm.getDatasource().getDatabaseSql();
        String driver = DBUtil.getDriver(taskForm.getDatasource().getDatabaseType(), dbProperties);
        log.info("driver : {}", driver);
        log.info("url : {}", url);
        log.info("userName : {}", userName);
        // Only the log output is masked. The real password is still passed on to open the
        // connection.
        log.info("passWord : {}", "******");
        return getNameTypeMap(driver, url, userName, passWord, sql);
    }
}
