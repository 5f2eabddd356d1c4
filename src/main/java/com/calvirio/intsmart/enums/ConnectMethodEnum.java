/*
 * Lists the ways a database connection can be addressed; each constant's name string equals the
 * constant name.
 */
package com.calvirio.intsmart.enums;

public enum ConnectMethodEnum {

    PORT("PORT"),
    INSTANCENAME("INSTANCENAME"),
    SID("SID"),
    SERVICENAME("SERVICENAME"),
    TNSNAME("TNSNAME"),

    ;

    private String name;

    public String getName() {
        return name;
    }

    ConnectMethodEnum(String name) {
        this.name = name;
    }
}
