/*
 * Holds the settings of one integration task as a serializable value object: its name and modes,
 * the server URLs, one data source, the store and field mappings, an mvel string and schedule
 * strings. Lombok's @Data generates accessors, equals, hashCode and toString for the outer class
 * and each nested static class. The outer class holds the nested types through its serverUrls,
 * datasource, stores and fields properties.
 */
package com.calvirio.intsmart.api.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TaskVo implements Serializable {

    private String taskName;

    private String serverMode;

    private String cdiMode;

    private String integrationMode;

    private List<ServerUrl> serverUrls;

    private Datasource datasource;

    private List<Store> stores;

    private List<Field> fields;

    private String mvel;

    private String dayOrCycle;

    private String executeCycle;

    private String startIntegrationTime;

    private String heartBeatSendTime;

    private boolean integrationStatus;

    /**
     * Written out so the primitive boolean flag also has a get-prefixed accessor, since Lombok
     * names its own boolean getters with an is prefix.
     */
    public boolean getIntegrationStatus() {
        return integrationStatus;
    }

    @Data
    public static class ServerUrl implements Serializable {
        private String integrationUrl;
        private String callbackUrl;
    }

    /**
     * The settings for every kind of source sit in one flat class, and nothing here ties them to
     * databaseType or checks them, so fields for other kinds of source stay null unless set.
     */
    @Data
    public static class Datasource implements Serializable {
        private String databaseType;
        // FTP
        private Integer ftpClientPort;
        private String ftpClientHost;
        private String ftpClientPath;
        private String ftpClientUsername;
        private String ftpClientPassword;
        private String downloadAddress;
        // SQL
        private String databaseDriver;
        private String connectMethod;
        private String databaseUrl;
        private String databaseIp;
        private String databasePort;
        private String databaseName;
        private String databaseUsername;
        private String databasePassword;
        private String databaseSql;
        private String databaseSqlCondition;
        private String databaseLimit;
        // FILE
        private String localDir;
        private String customFileSplit;
        private String filePrefix;
        private String fileExtension;
        /**
         * skipFirstLine, fileGetType and fileColumnNum are Integer wrappers, so an unset value is
         * null rather than zero, and unboxing one would throw.
         */
        private Integer skipFirstLine;
        private String filePattern;
        private Integer fileGetType;
        private String fileFirstRow;
        private Integer fileColumnNum;
    }

    @Data
    public static class Store implements Serializable {
        private String customerCode;
        private String storeCode;
        private String calvirioStoreCode;
        private String integrationUrl;
    }

    @Data
    public static class Field implements Serializable {
        private String customer;
        private String calvirio;
        private String dateFormat;
    }

}
