package com.normerix.stream.rapid.config;

import com.normerix.stream.rapid.ConfigParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * sdkCfg of the config server, flattened by ConfigParser.toFlatMap. Each getter reads one key with
 * its default.
 */
public class CommonConfig {
    public static final Map<String, Object> values = new ConcurrentHashMap<>();

    private static int read(String key, int defaultValue) {
        return values.containsKey(key) ? (int) ConfigParser.toLong(values.get(key), defaultValue) : defaultValue;
    }

    /** seconds between config refreshes */
    public static int getRefreshSeconds() {
        return read("refresh", 600);
    }

    /** detail of the player statistics: 0 basic, 1 detailed */
    public static int getStatisticLevel() {
        return read("statistic_level", 0);
    }

    /** detail of the engine status reports: 0 basic, 1 with delay maxima */
    public static int getReportLevel() {
        return read("report_level", 0);
    }

    /** seconds a channel may take to get ready before the startup timeout */
    public static int getStartupTimeoutSeconds() {
        return read("startup_timeout", 30);
    }

    /** option of the player's bandwidth meter */
    public static int getBandwidthMeterOption() {
        return read("bw_meter_option", 0);
    }
}
