/*
 * Names task states, each with an integer code. The constants are declared alphabetically, not by
 * code, so ordinal() differs from the code: STATE_NORMAL has ordinal 4 but code 0.
 */
package com.calvirio.intsmart.enums;

public enum TaskStatusEnum {
    STATE_BLOCKED("BLOCKED",4),
    STATE_COMPLETE("COMPLETE",2),
    STATE_ERROR("ERROR",3),
    STATE_NONE("NONE",-1),
    STATE_NORMAL("NORMAL",0),
    STATE_PAUSED("PAUSED",1),


    ;


    private String name;

    public String getName() {
        return name;
    }

    private int code;


    TaskStatusEnum(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
