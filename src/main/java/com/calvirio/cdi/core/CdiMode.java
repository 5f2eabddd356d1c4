package com.calvirio.cdi.core;

/**
 * How a task integrates: FIRSTFULL cleans the task's history and ftp folders before it is scheduled.
 */
public enum CdiMode {
    FIRSTFULL("firstFull"),
    ;

    private final String name;

    CdiMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
