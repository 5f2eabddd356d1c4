/*
 * Represents an on/off integration switch with a lowercase name and an integer code. The code has
 * no getter.
 */
package com.calvirio.intsmart.enums;

public enum  IntegrationSwitchEnum {

    ON("on", 1),
    OFF("off",2),
    ;


    private String name;

    public String getName() {
        return name;
    }

    private int code;


    IntegrationSwitchEnum(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
