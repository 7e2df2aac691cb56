/*
 * Builds one log line from a start text and appended values: newBuilder or create start it,
 * append chains, toString gives the line.
 */
package com.evvirex.cloudlarkxrkit;

public class LarkxrLogBuilder {
    private final StringBuilder line;

    private LarkxrLogBuilder(String start) {
        line = new StringBuilder(start);
    }

    public static LarkxrLogBuilder newBuilder(String start) {
        return new LarkxrLogBuilder(start);
    }

    public static LarkxrLogBuilder create(String start) {
        return new LarkxrLogBuilder(start);
    }

    public LarkxrLogBuilder append(Object value) {
        line.append(value);
        return this;
    }

    @Override
    public String toString() {
        return line.toString();
    }
}
