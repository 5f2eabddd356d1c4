package com.calvirio.cdi.core;

/**
 * The server version whose fields a task maps to.
 */
public enum ServerMode {
    PRISMART("prismart"),
    SHOPWEB("shopweb"),
    PRISMART220RC6("prismart-2.2.0-rc6"),
    ;

    private final String name;

    ServerMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
