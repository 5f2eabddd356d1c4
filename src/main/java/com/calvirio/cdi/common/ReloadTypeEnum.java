package com.calvirio.cdi.common;

/**
 * What a reload of the server context was asked for.
 */
public enum ReloadTypeEnum {
    SYSTEM,
}
