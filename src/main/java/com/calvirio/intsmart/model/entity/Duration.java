package com.calvirio.intsmart.model.entity;

/**
 * Measures the time elapsed since its construction.
 */
public class Duration {

    private final long start;

    public Duration() {
        this.start = System.currentTimeMillis();
    }

    /**
     * @return milliseconds since construction
     */
    public long getTotal() {
        return System.currentTimeMillis() - start;
    }
}
