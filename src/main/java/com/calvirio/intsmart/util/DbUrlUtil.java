/*
 * Reads the JDBC URL format strings from DbProperties, one getter per database type and connect
 * method, with no logic of its own. DBUtil fills the placeholders of each returned template with
 * host, port and database name, or with a file path or TNS name.
 */
package com.calvirio.intsmart.util;

import com.calvirio.intsmart.configuration.DbProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DbUrlUtil {

    /**
     * The single source of every template returned below; each getter reads it on each call.
     */
    @Autowired
    private DbProperties dbProperties;

    public String getMySqlUrl() {
        return dbProperties.getMysqlUrl();
    }

    public String getSqlServerUrl() {
        return dbProperties.getSqlServerUrl();
    }

    public String getSqlServerUrlByInstance() {
        return dbProperties.getSqlServerInstanceUrl();
    }

    public String getOracleUrlBySid() {
        return dbProperties.getOracleSidUrl();
    }

    public String getOracleUrlByServiceName() {
        return dbProperties.getOracleServiceNameUrl();
    }

    public String getOracleUrlByTnsName() {
        return dbProperties.getOracleTnsNameUrl();
    }

    public String getOracleUrlByPort() {
        return dbProperties.getOraclePortUrl();
    }

    public String getSybaseUrl() {
        return dbProperties.getSybaseUrl();
    }

    public String getPostgreSqlUrl() {
        return dbProperties.getPostgreSqlUrl();
    }

    public String getSqlLiteUrl() {
        return dbProperties.getSqlLiteUrl();
    }
}
