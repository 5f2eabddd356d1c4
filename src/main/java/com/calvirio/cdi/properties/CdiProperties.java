/*
 * Holds the integration config as a tree of mutable beans: one system section plus a list of
 * tasks, each with its datasource, stores, field mappings, server URLs and unit conversion.
 * Lombok's @Data generates the getters, setters, equals, hashCode and toString that the JSON
 * mapping and the callers use. Nested sections and lists start non-null, so a section the JSON
 * leaves out reads as an empty object or list rather than null.
 */
package com.calvirio.cdi.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The integration config: the JSON content of the file {@code cdi} in the config directory.
 */
@Data
public class CdiProperties {

    /**
     * Starts as an empty section, so getCdiSystem() is non-null when the JSON has no system
     * section.
     */
    private CdiSystem cdiSystem = new CdiSystem();

    /**
     * Tasks in JSON order; an empty list, not null, when the JSON lists none.
     */
    private List<Task> task = new ArrayList<>();

    @Data
    public static class CdiSystem {
        private String locale;
        private String timeZone;
        /**
         * UTF-8 unless the JSON gives another charset.
         */
        private String charset = "UTF-8";
        private boolean cdiFtpSwitch;
        private String cdiFtpHost;
        private int cdiFtpPort;
        /**
         * These int settings keep their defaults here (2, 1000, 7, 7, 7, 60) when the JSON omits
         * them.
         */
        private int senderWorkerNum = 2;
        private int maxNumPerPost = 1000;
        private int dataFileKeepingDays = 7;
        private int logFileKeepingDays = 7;
        private int backupFileKeepingDays = 7;
        private int timeout = 60;
        private boolean configFileBackup;
        private String publicNetworkIp;
        private String localIp;
        /**
         * Both embedded server hosts default to the loopback address; their int ports default to 0
         * when absent.
         */
        private String ftpServerHost = "127.0.0.1";
        private int ftpServerPort;
        private String sftpServerHost = "127.0.0.1";
        private int sftpServerPort;
        /**
         * Starts empty, so a lookup returns null for a missing key rather than failing on a null
         * map.
         */
        private Map<String, Certificate> certificateMap = new HashMap<>();
    }

    @Data
    public static class Task {
        private String taskName;
        /**
         * Defaults to an empty string rather than null, so callers can compare it without a null
         * check.
         */
        private String cdiMode = "";
        private String integrationMode;
        private List<ServerUrl> serverUrls = new ArrayList<>();
        private Datasource datasource = new Datasource();
        private List<Store> stores = new ArrayList<>();
        private List<Field> fields = new ArrayList<>();
        private Convert convert = new Convert();
        private String mvel;
        private String fieldMap;
        private String itemLevel;
        private String dayOrCycle;
        private String executeCycle;
        private String startIntegrationTime;
        private String endIntegrationTime;
        /**
         * Kept as a string whose default is "0".
         */
        private String heartBeatSendTime = "0";
        private boolean integrationStatus;
    }

    @Data
    public static class Datasource {
        // FTP
        private String ftpClientHost;
        /**
         * The ports are Integer, unlike the int ports of CdiSystem, so an absent port stays null
         * and is not read as 0.
         */
        private Integer ftpClientPort;
        private String ftpClientUsername;
        private String ftpClientPassword;
        private String ftpClientPath;
        // SFTP
        private String sftpClientHost;
        private Integer sftpClientPort;
        private String sftpClientUsername;
        private String sftpClientPassword;
        private String sftpClientPath;
        // SQL
        private String databaseType;
        private String databaseDriver;
        private String connectMethod;
        private String databaseUrl;
        private String databaseIp;
        private String databasePort;
        private String databaseName;
        private String databaseFilePath;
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
         * An int, so an absent value reads as 0.
         */
        private int skipFirstLine;
        private String filePattern;
        /**
         * Integer, so null when the JSON has no value.
         */
        private Integer fileGetType;
        private Integer fileColumnNum;
        /**
         * UTF-8 unless the task gives another charset for its files.
         */
        private String fileCharset = "UTF-8";
    }

    @Data
    public static class Store {
        private String customerCode;
        private String storeCode;
        private String calvirioStoreCode;
    }

    @Data
    public static class Field {
        private String customer;
        private String calvirio;
        private String dateFormat;
        /**
         * Integer positions stay null when the JSON gives none.
         */
        private Integer startPosition;
        private Integer endPosition;
    }

    @Data
    public static class ServerUrl {
        private String integrationUrl;
        private String callbackUrl;
    }

    @Data
    public static class Certificate {
        private String customerCode;
        private String certificateName;
        private String password;
    }

    @Data
    public static class Convert {
        private boolean convertSwitch;
        private String unitField;
        /**
         * Starts empty, so a task without convert fields iterates nothing.
         */
        private List<String> convertFields = new ArrayList<>();
    }
}
