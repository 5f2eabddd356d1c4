/*
 * Maps database type names to JDBC driver class names, with a static lookup from a type name to
 * its driver class.
 */
package com.calvirio.intsmart.enums;

public enum DbTypeEnum {

    MYSQL("MYSQL","com.mysql.cj.jdbc.Driver"),
    ORACLE("ORACLE","oracle.jdbc.OracleDriver"),
    SQLSERVER("SQLSERVER","com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    SYBASE("SYBASE","com.sybase.jdbc3.jdbc.SybDriver"),
    POSTGRESQL("POSTGRESQL","org.postgresql.Driver"),
    SQLITE("SQLITE","org.sqlite.JDBC"),
    ;

    private String type;

    private String drive;

    DbTypeEnum(String type, String drive) {
        this.type=type;
        this.drive=drive;
    }

    public String getType() {
        return type;
    }

    public String getDrive() {
        return drive;
    }

    /**
     * Compares each constant's type with equals, so the match is exact and case-sensitive:
     * "POSTGRESQL" gives "org.postgresql.Driver", while "postgresql" or a null name matches
     * nothing and gives null.
     */
    public static String getDrive(String name) {
        for (DbTypeEnum dbTypeEnum : DbTypeEnum.values()) {
            if (dbTypeEnum.type.equals(name)) {
                return dbTypeEnum.drive;
            }
        }
        return null;
    }
}
