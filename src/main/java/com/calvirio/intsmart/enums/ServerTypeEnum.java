/*
 * Names the two supported file-server protocols, FTP and SFTP, by lowercase protocol name.
 */
package com.calvirio.intsmart.enums;

public enum ServerTypeEnum {

    FTP("ftp"),
    SFTP("sftp"),

    ;

    private String name;

    public String getName() {
        return name;
    }

    ServerTypeEnum(String name) {
        this.name = name;
    }
}
