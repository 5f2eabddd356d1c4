package com.calvirio.cdi.core;

/**
 * How the data of a task comes in.
 */
public enum IntegrationMode {
    CLIENT_DATABASE("client.database"),
    CLIENT_FTP("client.ftp"),
    CLIENT_SFTP("client.sftp"),
    CLIENT_LOCAL("client.local"),
    CLIENT_API("client.api"),
    SERVER_HTTP("server.http"),
    SERVER_FTP("server.ftp"),
    SERVER_SFTP("server.sftp"),
    ;

    private final String name;

    IntegrationMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the mode of that name (case-insensitive), or null
     */
    public static IntegrationMode getIntegrationMode(String name) {
        for (IntegrationMode mode : values()) {
            if (mode.name.equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return null;
    }
}
