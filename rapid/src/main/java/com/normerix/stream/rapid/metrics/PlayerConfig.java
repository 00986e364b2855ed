package com.normerix.stream.rapid.metrics;

import com.normerix.stream.rapid.ConfigParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * playerCfg of the config server: one map a group. The getters read the ijk_player group.
 */
public class PlayerConfig {
    public static final Map<String, Object> commonValues = new ConcurrentHashMap<>();
    public static final Map<String, Object> formatValues = new ConcurrentHashMap<>();
    public static final Map<String, Object> codecValues = new ConcurrentHashMap<>();
    public static final Map<String, Object> swsValues = new ConcurrentHashMap<>();
    public static final Map<String, Object> ijkValues = new ConcurrentHashMap<>();

    /** ms during which the player library keeps using ijk after a failure of another player */
    public static long getForceUsingIjkInterval() {
        return ConfigParser.toLong(ijkValues.get("force_ijk_interval"), 0);
    }

    public static int getDefaultPlayerType() {
        return (int) ConfigParser.toLong(ijkValues.get("default_player_type"), 0);
    }

    public static boolean isRebuildEnabled() {
        return ConfigParser.toLong(ijkValues.get("rebuild_enable"), 0) != 0;
    }

    /** the player events that trigger a rebuild, as the config names them */
    public static String getCustomRebuildEvent() {
        Object event = ijkValues.get("rebuild_event");
        return event instanceof String ? (String) event : "";
    }
}
