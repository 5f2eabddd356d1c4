/*
 * Holds JDBC driver class names and URL format strings with defaults that Spring replaces from
 * properties under the db prefix; callers fill each URL with String.format.
 */
package com.calvirio.intsmart.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * JDBC drivers and URL templates of the task databases.
 * The URL templates take ip, port (or instance name) and database name, except TNS and SQLite (one argument).
 */
@Data
@Component
@ConfigurationProperties(prefix = "db")
public class DbProperties {

    private String mysqlDriver = "com.mysql.cj.jdbc.Driver";

    private String sqlServerDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    private String oracleDriver = "oracle.jdbc.OracleDriver";

    private String postgreSqlDriver = "org.postgresql.Driver";

    private String sybaseDriver = "com.sybase.jdbc3.jdbc.SybDriver";

    private String sqlLiteDriver = "org.sqlite.JDBC";

    private String mysqlUrl = "jdbc:mysql://%s:%s/%s?useUnicode=true&characterEncoding=utf8&serverTimezone=UTC";

    private String sqlServerUrl = "jdbc:sqlserver://%s:%s;databaseName=%s";

    private String sqlServerInstanceUrl = "jdbc:sqlserver://%s\\%s;databaseName=%s";

    private String oracleSidUrl = "jdbc:oracle:thin:@%s:%s:%s";

    private String oracleServiceNameUrl = "jdbc:oracle:thin:@//%s:%s/%s";

    /**
     * Same default format as oracleSidUrl: host, port and a third value after a colon.
     */
    private String oraclePortUrl = "jdbc:oracle:thin:@%s:%s:%s";

    private String oracleTnsNameUrl = "jdbc:oracle:thin:@%s";

    private String sybaseUrl = "jdbc:sybase:Tds:%s:%s/%s";

    private String postgreSqlUrl = "jdbc:postgresql://%s:%s/%s";

    private String sqlLiteUrl = "jdbc:sqlite:%s";
}
