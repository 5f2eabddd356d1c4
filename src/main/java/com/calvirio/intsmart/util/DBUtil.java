/*
 * Maps a task's database type and connect method to a JDBC driver class and connection URL, then
 * opens, tests and closes JDBC connections. The URL templates come from DbUrlUtil and the driver
 * class names from DbProperties; each template is filled with String.format.
 * structureTaskDatasource writes the driver and URL back into the task's datasource, while getUrl
 * and getDriver only return them. testConnect builds its own URL and driver through those two,
 * opens a connection with getConnect, runs the task's SQL and always releases everything through
 * close.
 */
package com.calvirio.intsmart.util;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.configuration.DbProperties;
import com.calvirio.intsmart.enums.ConnectMethodEnum;
import com.calvirio.intsmart.enums.DbTypeEnum;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.exception.ApiException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DBUtil {

    private static final Logger log = LogManager.getLogger(DBUtil.class);

    /**
     * Supplies the URL format strings that every URL-building branch below fills in.
     */
    @Autowired
    private DbUrlUtil dbUrlUtil;

    /**
     * Supplies driver class names, used directly here and passed to the static getDriver.
     */
    @Autowired
    private DbProperties dbProperties;

    /**
     * Returns an open connection or throws: a missing driver class or a failed connect is logged
     * and rethrown as an ApiException with the FAILED code, so callers get no null back and must
     * close what they receive.
     */
    public static Connection getConnect(String driver, String url, String userName, String passWord) {
        Connection conn = null;

        try {
            // Loading the class by name lets the driver register itself with DriverManager before
            // the lookup on the next line.
            Class.forName(driver);
            conn = DriverManager.getConnection(url, userName, passWord);
        }
        catch (ClassNotFoundException | java.sql.SQLException e) {
            log.error(e.getMessage(), e);
            throw new ApiException(ShopWebApiResultCodeEnum.FAILED, e.getMessage());
        }

        return conn;
    }

    /**
     * 构建url
     */
    public void structureTaskDatasource(CdiProperties.Task taskForm) {
        // The first four types are compared case-sensitively with equals; only the branches in the
        // final else ignore case.
        if (DbTypeEnum.MYSQL.getType().equals(taskForm.getDatasource().getDatabaseType())) {

            taskForm.getDatasource().setDatabaseDriver(dbProperties.getMysqlDriver());
            taskForm.getDatasource().setDatabaseUrl(String.format(dbUrlUtil.getMySqlUrl(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName()));
        } else if (DbTypeEnum.SYBASE.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            taskForm.getDatasource().setDatabaseDriver(dbProperties.getSybaseDriver());
            taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getSybaseUrl(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName()));
        } else if (DbTypeEnum.POSTGRESQL.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            taskForm.getDatasource().setDatabaseDriver(dbProperties.getPostgreSqlDriver());
            taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getPostgreSqlUrl(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName()));
        } else if (DbTypeEnum.SQLITE.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            taskForm.getDatasource().setDatabaseDriver(dbProperties.getSqlLiteDriver());
            taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getSqlLiteUrl(), taskForm.getDatasource().getDatabaseFilePath()));
        } else {
            // SQL Server and Oracle also need a matching connect method, compared ignoring case;
            // for example SQL Server with SID matches none of these checks and sets nothing.
            if (DbTypeEnum.SQLSERVER.getType().equalsIgnoreCase(taskForm.getDatasource().getDatabaseType()) && ConnectMethodEnum.PORT.getName().equalsIgnoreCase(taskForm.getDatasource().getConnectMethod())) {
                taskForm.getDatasource().setDatabaseDriver(dbProperties.getSqlServerDriver());
                taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getSqlServerUrl(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName()));
            }
            if (DbTypeEnum.SQLSERVER.getType().equalsIgnoreCase(taskForm.getDatasource().getDatabaseType()) && ConnectMethodEnum.INSTANCENAME.getName().equalsIgnoreCase(taskForm.getDatasource().getConnectMethod())) {
                taskForm.getDatasource().setDatabaseDriver(dbProperties.getSqlServerDriver());
                taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getSqlServerUrlByInstance(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName()));
            }
            if (DbTypeEnum.ORACLE.getType().equalsIgnoreCase(taskForm.getDatasource().getDatabaseType()) && ConnectMethodEnum.SID.getName().equalsIgnoreCase(taskForm.getDatasource().getConnectMethod())) {
                taskForm.getDatasource().setDatabaseDriver(dbProperties.getOracleDriver());
                // Oracle values are trimmed before formatting, so ip, port and name must be
                // non-null here or trim() throws.
                taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getOracleUrlBySid(), taskForm.getDatasource().getDatabaseIp().trim(), taskForm.getDatasource().getDatabasePort().trim(), taskForm.getDatasource().getDatabaseName().trim()));
            }
            if (DbTypeEnum.ORACLE.getType().equalsIgnoreCase(taskForm.getDatasource().getDatabaseType()) && ConnectMethodEnum.SERVICENAME.getName().equalsIgnoreCase(taskForm.getDatasource().getConnectMethod())) {
                taskForm.getDatasource().setDatabaseDriver(dbProperties.getOracleDriver());
                taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getOracleUrlByServiceName(), taskForm.getDatasource().getDatabaseIp().trim(), taskForm.getDatasource().getDatabasePort().trim(), taskForm.getDatasource().getDatabaseName().trim()));
            }
            if (DbTypeEnum.ORACLE.getType().equalsIgnoreCase(taskForm.getDatasource().getDatabaseType()) && ConnectMethodEnum.TNSNAME.getName().equalsIgnoreCase(taskForm.getDatasource().getConnectMethod())) {
                taskForm.getDatasource().setDatabaseDriver(dbProperties.getOracleDriver());
                // A TNS alias needs no host or port; only the trimmed database name goes into the
                // template.
                taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getOracleUrlByTnsName(), taskForm.getDatasource().getDatabaseName().trim()));
            }
            if (DbTypeEnum.ORACLE.getType().equalsIgnoreCase(taskForm.getDatasource().getDatabaseType()) && ConnectMethodEnum.PORT.getName().equalsIgnoreCase(taskForm.getDatasource().getConnectMethod())) {
                taskForm.getDatasource().setDatabaseDriver(dbProperties.getOracleDriver());
                taskForm.getDatasource().setDatabaseUrl(String.format(this.dbUrlUtil.getOracleUrlByPort(), taskForm.getDatasource().getDatabaseIp().trim(), taskForm.getDatasource().getDatabasePort().trim(), taskForm.getDatasource().getDatabaseName().trim()));
            }
        }

    }

    /**
     * Builds the same URLs as structureTaskDatasource without changing the task, but matches type
     * and connect method case-sensitively and does not trim. For example, type "oracle" in another
     * letter case, or an Oracle method outside the four listed, falls through to the empty result.
     */
    public String getUrl(CdiProperties.Task taskForm) {
        if (DbTypeEnum.MYSQL.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            return String.format(dbUrlUtil.getMySqlUrl(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName());
        }

        if (DbTypeEnum.ORACLE.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            if (ConnectMethodEnum.SID.getName().equals(taskForm.getDatasource().getConnectMethod())) {
                return String.format(dbUrlUtil.getOracleUrlBySid(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName());
            }
            if (ConnectMethodEnum.SERVICENAME.getName().equals(taskForm.getDatasource().getConnectMethod())) {
                return String.format(dbUrlUtil.getOracleUrlByServiceName(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName());
            }
            if (ConnectMethodEnum.TNSNAME.getName().equals(taskForm.getDatasource().getConnectMethod())) {
                return String.format(dbUrlUtil.getOracleUrlByTnsName(), taskForm.getDatasource().getDatabaseName());
            }
            if (ConnectMethodEnum.PORT.getName().equals(taskForm.getDatasource().getConnectMethod())) {
                return String.format(dbUrlUtil.getOracleUrlByPort(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName());
            }
        }

        if (DbTypeEnum.SQLSERVER.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            if (ConnectMethodEnum.PORT.getName().equals(taskForm.getDatasource().getConnectMethod())) {
                return String.format(dbUrlUtil.getSqlServerUrl(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName());
            }
            if (ConnectMethodEnum.INSTANCENAME.getName().equals(taskForm.getDatasource().getConnectMethod())) {
                return String.format(dbUrlUtil.getSqlServerUrlByInstance(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName());
            }
        }

        if (DbTypeEnum.SYBASE.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            return String.format(dbUrlUtil.getSybaseUrl(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName());
        }

        if (DbTypeEnum.POSTGRESQL.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            return String.format(dbUrlUtil.getPostgreSqlUrl(), taskForm.getDatasource().getDatabaseIp(), taskForm.getDatasource().getDatabasePort(), taskForm.getDatasource().getDatabaseName());
        }

        if (DbTypeEnum.SQLITE.getType().equals(taskForm.getDatasource().getDatabaseType())) {
            return String.format(dbUrlUtil.getSqlLiteUrl(), taskForm.getDatasource().getDatabaseFilePath());
        }
        // An empty string means no supported type/method combination matched; it is returned as
        // is, not rejected.
        return "";
    }

    /**
     * Static so it can be used without the bean; the properties are passed in. The type is matched
     * case-sensitively, Oracle gets one driver for every connect method, and an unmatched type
     * returns an empty string.
     */
    public static String getDriver(String databaseType, DbProperties dbProperties) {

        if (DbTypeEnum.MYSQL.getType().equals(databaseType)) {
            return dbProperties.getMysqlDriver();
        }

        if (DbTypeEnum.ORACLE.getType().equals(databaseType)) {
           return dbProperties.getOracleDriver();
        }

        if (DbTypeEnum.SQLSERVER.getType().equals(databaseType)) {
            return dbProperties.getSqlServerDriver();
        }

        if (DbTypeEnum.SYBASE.getType().equals(databaseType)) {
            return dbProperties.getSybaseDriver();
        }

        if (DbTypeEnum.POSTGRESQL.getType().equals(databaseType)) {
            return dbProperties.getPostgreSqlDriver();
        }

        if (DbTypeEnum.SQLITE.getType().equals(databaseType)) {
            return dbProperties.getSqlLiteDriver();
        }

        return "";
    }

    /**
     * Derives the URL and driver itself rather than reading them from the datasource, so it works
     * whether or not structureTaskDatasource has run. Returns true when executeQuery gives back a
     * result set, even one with no rows. A SQLException from creating the statement or running the
     * query is logged and yields false. Connection failures are not turned into false: getConnect
     * throws an ApiException out of this method.
     */
    public boolean testConnect(CdiProperties.Task taskForm) {
        String url = getUrl(taskForm);
        String userName = taskForm.getDatasource().getDatabaseUsername();
        String passWord = taskForm.getDatasource().getDatabasePassword();
        String sql = taskForm.getDatasource().getDatabaseSql();
        String driver = getDriver(taskForm.getDatasource().getDatabaseType(), dbProperties);
        Statement stmt = null;
        java.sql.ResultSet rs = null;
        Connection conn = getConnect(driver, url, userName, passWord);
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            // Runs after success or failure, so the connection from getConnect is released in
            // every case that reaches the try block.
            close(conn, stmt, rs);
        }
        // The result set is already closed here; the check only records whether executeQuery
        // returned before any exception.
        return rs != null;
    }

    /**
     * Closes in reverse order of creation: result set, then statement, then connection. Each close
     * has its own try so a failure is logged and does not stop the next one, and null arguments
     * are skipped.
     */
    public static void close(Connection conn, Statement stat, java.sql.ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        try {
            if (stat != null) {
                stat.close();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }
}
