/*
 * Carries system settings such as locale, time zone, charset, FTP and SFTP endpoints, worker and
 * batch sizes, file retention days and timeout. Lombok @Data generates its accessors, equals,
 * hashCode and toString.
 */
package com.calvirio.intsmart.api.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * system
 */
@Data
public class CdiSystemVo implements Serializable {

    private String locale;


    private String timeZone;


    private String charset;


    /**
     * Primitive fields such as this one default to false or 0 when unset.
     */
    private boolean cdiFtpSwitch;


    private String cdiFtpHost;


    private int cdiFtpPort;


    private int senderWorkerNum;


    private int maxNumPerPost;


    private int dataFileKeepingDays;


    private int logFileKeepingDays;


    private int backupFileKeepingDays;


    private int timeout;


    private boolean configFileBackup;


    private String publicNetworkIp;


    private String localIp;


    private String ftpServerHost;


    private int ftpServerPort;


    private String sftpServerHost;


    private int sftpServerPort;
}
