/*
 * Stand-in for the native streaming engine's metric holder (the real JNI engine is not part of
 * this project): a plain map of metric names to decimal string values.
 */
package com.stream.prt;

import java.util.LinkedHashMap;
import java.util.Map;

public class PrtMetric {
    public final Map<String, String> values = new LinkedHashMap<>();

    public PrtMetric() {
    }

    public PrtMetric(Map<String, String> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return "PrtMetric" + values;
    }
}
