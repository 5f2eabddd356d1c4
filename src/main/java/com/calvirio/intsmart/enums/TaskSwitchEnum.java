/*
 * Represents a task on/off switch as a boolean value plus an integer code. Only the boolean has a
 * getter.
 */
package com.calvirio.intsmart.enums;

public enum TaskSwitchEnum {

    ON(true, 1),
    OFF(false,2),
    ;


    private boolean value;

    public boolean getValue() {
        return value;
    }

    private int code;


    TaskSwitchEnum(boolean value, int code) {
        this.value = value;
        this.code = code;
    }
}
