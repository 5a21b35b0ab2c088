package com.taldelor.api360.core;

import java.util.Properties;

/**
 * Named values the connection reads, such as "taldelor_version", from the SDK's settings.
 */
public final class Callbacks {
    private final Properties values;

    public Callbacks(Properties values) {
        this.values = values;
    }

    public String getValue(String name) {
        return values.getProperty(name);
    }
}
