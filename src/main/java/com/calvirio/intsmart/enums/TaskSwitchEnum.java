package com.calvirio.intsmart.enums;

public enum TaskSwitchEnum {

    ON(true, 1),
    OFF(false,2),
    ;


    private boolean name;

    public boolean getName() {
        return name;
    }

    private int code;


    TaskSwitchEnum(boolean name, int code) {
        this.name = name;
        this.code = code;
    }
}
