package com.calvirio.cdi.core;

/**
 * Settings of the file line sorting, set at start from the application properties.
 */
public class FileLineSorter {
    public static int sortThreadNum = 5;
    public static long sortInterval = 500L;
    public static int FRAGMENT_LINES = 1000;
}
