/*
 * Fetches a signed config from a gateway, parses its JSON answer and spreads each section into
 * static stores read elsewhere: three AddressCache lookups, CommonConfig.values, the PlayerConfig
 * maps, ProtocolUtil.settings and the token secret key. fetchConfig or fetchUpdate returns the
 * response text, parseConfig applies it, and applyConfig then pushes report servers and logs the
 * result. The static checksum links these calls: fetchUpdate sends it, and parseConfig skips any
 * config whose checksum matches it. Sections are merged with putAll, so keys from earlier configs
 * stay unless a new config overwrites them.
 */
package com.normerix.stream.rapid;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.normerix.stream.rapid.config.AddressCache;
import com.normerix.stream.rapid.config.CommonConfig;
import com.normerix.stream.rapid.config.ConfigException;
import com.normerix.stream.rapid.log.LogConfig;
import com.normerix.stream.rapid.request.ApiClient;
import com.normerix.stream.rapid.metrics.PlayerConfig;
import com.normerix.stream.rapid.prt.EngineLoader;
import com.normerix.stream.rapid.prt.ProtocolUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    public static boolean liveFlag, vodFlag, catchupFlag;

    /**
     * Taken from the result's vnoId each time a config with a new checksum gets past the checksum
     * test.
     */
    public static String vnoId;
    /**
     * Checksum of the last config that parsed to the end; it stays null until the first one does.
     */
    public static String checksum;

    /**
     * sdkEnabled is set once init's config is in and cleared by uninit or a failed init; the
     * player SDK's init sets the other two.
     */
    public static volatile boolean sdkEnabled, playerEnabled, engineEnabled;

    /**
     * Applies what the last parsed config drives at run time (the report servers of sdkCfg's
     * report_url, which then get the reports held so far) and prints the whole config. Called
     * after every parse, also a failed one.
     */
    public static void applyConfig() {
        // When report_url is missing or not a String, toStringArray yields an empty array, so the
        // reporter is given no servers.
        AgentReporter.getInstance().setServerUrls(toStringArray(CommonConfig.values.get("report_url")));
        AgentReporter.flush();
        printAllConfig();
    }

    /**
     * Sends a null checksum, so the gateway sees no prior config. If buildPayload throws, the
     * request is still posted with an empty body.
     */
    public static String fetchConfig() throws IOException {
        ApiClient client = ApiClient.getInstance();
        String payload = "";
        try {
            payload = ApiClient.buildPayload(AppInfo.vnoId, AppInfo.uid, AppInfo.userTag, AppInfo.deviceId, AppInfo.brand, AppInfo.model, AppInfo.cpuName, AppInfo.appName, AppInfo.configVersion, AppInfo.playerVersion, AppInfo.prtVersion, AppInfo.osSdkVersion, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return client.postSigned(ApiClient.baseUrl + "/rapid/gateway/request/v1", payload);
    }

    /**
     * Same request as fetchConfig but to the update endpoint, carrying the current checksum.
     * Before any config has applied, that checksum is null and the payload matches fetchConfig's.
     */
    public static String fetchUpdate() throws IOException {
        ApiClient client = ApiClient.getInstance();
        String payload = "";
        try {
            payload = ApiClient.buildPayload(AppInfo.vnoId, AppInfo.uid, AppInfo.userTag, AppInfo.deviceId, AppInfo.brand, AppInfo.model, AppInfo.cpuName, AppInfo.appName, AppInfo.configVersion, AppInfo.playerVersion, AppInfo.prtVersion, AppInfo.osSdkVersion, checksum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return client.postSigned(ApiClient.baseUrl + "/rapid/gateway/update/v1", payload);
    }

    /**
     * Returns true only when a config with a new checksum was applied in full. It returns false,
     * changing nothing, when the checksum is unchanged or when isNewCfg allows a missing or empty
     * result. It throws on empty input, a nonzero code, or a result missing while isNewCfg is
     * false, since getString then fails.
     */
    public static boolean parseConfig(String json, boolean isNewCfg) throws JSONException, ConfigException {
        if (TextUtils.isEmpty(json)) {
            throw new JSONException("decrypt fail: json is null");
        }

        JSONObject cfg = new JSONObject(json);
        if (cfg.has("code")) {
            // A present code must come with msg, else getString throws. Code 0 passes through to
            // the result.
            int code = cfg.getInt("code");
            String error = cfg.getString("msg");
            if (code != 0) {
                throw new ConfigException(code, error, "config parse error, code : " + code + ", msg : " + error);
            }
        }

        if (isNewCfg && !cfg.has("result")) {
            return false;
        }

        String result = cfg.getString("result");
        // A JSON null result reads back as the text "null", so it is treated like an empty one.
        if (TextUtils.isEmpty(result) || TextUtils.equals(result, "null")) {
            if (!isNewCfg) {
                throw new JSONException("parse fail: json is null");
            }
            return false;
        }
        JSONObject data = new JSONObject(result);
        String newChecksum = data.getString("checksum");
        // This test runs before anything is written. On the first call checksum is null, so any
        // checksum string differs and the config is applied.
        if (TextUtils.equals(newChecksum, checksum)) {
            return false;
        }
        vnoId = data.getString("vnoId");

        String turbos = "";
        String liveChannel = "";
        String catchupChannel = "";
        String vodChannel = "";

        // Without turbos, all three channel strings stay empty and buildAddressCache leaves
        // serverIds unparsed. With turbos present but missing live, catchup or vod, getString
        // throws out of parseConfig before any lookup changes.
        if (data.has("turbos")) {
            turbos = data.getString("turbos");
            JSONObject turbosObj = new JSONObject(turbos);
            liveChannel = turbosObj.getString("live");
            catchupChannel = turbosObj.getString("catchup");
            vodChannel = turbosObj.getString("vod");
        }

        // Each address section has its own try, so a bad live entry does not block vod or catchup.
        // A failed section keeps the lookup it had before.
        try {
            String serverAddrStr = data.getString("liveServerAddr");
            AddressCache lookup = buildAddressCache(serverAddrStr, liveChannel);
            ProtocolUtil.liveLookup.copyFrom(lookup);
        } catch (JSONException exception) {
            Log.e("ConfigParser", "invalid live tracker: " + exception);
        }

        try {
            String serverAddrStr = data.getString("vodServerAddr");
            AddressCache lookup = buildAddressCache(serverAddrStr, vodChannel);
            ProtocolUtil.vodLookup.copyFrom(lookup);
        } catch (JSONException exception) {
            Log.e("ConfigParser", "invalid vod tracker: " + exception);
        }

        try {
            String serverAddrStr = data.getString("catchupServerAddr");
            AddressCache lookup = buildAddressCache(serverAddrStr, catchupChannel);
            ProtocolUtil.catchupLookup.copyFrom(lookup);
        } catch (JSONException exception) {
            Log.e("ConfigParser", "invalid catchup tracker: " + exception);
        }

        //host sdk config
        String sdkCfgStr = "";
        // An empty string becomes {} in applySdkConfig, which merges nothing and leaves earlier
        // values in place. A JSONException here or below leaves parseConfig with the address
        // lookups already replaced but the checksum not stored.
        if (data.has("sdkCfg")) {
            sdkCfgStr = data.getString("sdkCfg");
            applySdkConfig(sdkCfgStr);
        } else {
            Log.e("ConfigParser", "using device local sdkCfg");
            applySdkConfig("");
        }

        //play config
        String playCfgStr = "";
        if (data.has("playerCfg")) {
            playCfgStr = data.getString("playerCfg");
            applyPlayerConfig(playCfgStr);
        } else {
            Log.e("ConfigParser", "using device local playerCfg");
            applyPlayerConfig("");
        }

        //engine config
        String engCfgStr = "";
        if (data.has("engineCfg")) {
            engCfgStr = data.getString("engineCfg");
            applyEngineConfig(engCfgStr);
        } else {
            Log.e("ConfigParser", "using device local engineCfg");
            applyEngineConfig("");
        }

        // Stored once the whole config is parsed, so a config that failed is taken again on its
        // next arrival.
        checksum = newChecksum;
        return true;
    }

    /**
     * Builds a fresh cache and fills defaultPrt, tracker and the channel's serverIds each in its
     * own try. On a failure that part's map is not filled, and its joined string takes the raw
     * text read, or "" if nothing was read.
     */
    public static AddressCache buildAddressCache(String serverAddrStr, String turbos) throws JSONException {
        AddressCache cache = new AddressCache();

        String prtAddrStr = "";
        String prtServerStr = "";
        String trackerStr = "";

        JSONObject jsonObject = new JSONObject(serverAddrStr);
        try {
            prtAddrStr = jsonObject.getString("defaultPrt");
            Map<String, String> defaultPrtAddress = parseServerMap(prtAddrStr);
            cache.defaultPrts.clear();
            cache.defaultPrts.putAll(defaultPrtAddress);
            cache.joinedDefaultPrts = AddressCache.joinKeys(defaultPrtAddress);
        } catch (JSONException exception) {
            // If defaultPrt is missing, prtAddrStr is still "" here. If it is present but not a
            // valid array, the joined field holds its raw text.
            cache.joinedDefaultPrts = prtAddrStr;
        }

        try {
            trackerStr = jsonObject.getString("tracker");
            Map<String, String> trackers = parseServerMap(trackerStr);
            cache.trackers.clear();
            cache.trackers.putAll(trackers);
            cache.joinedTrackers = AddressCache.joinKeys(trackers);
        } catch (JSONException exception) {
            cache.joinedTrackers = trackerStr;
        }

        try {
            Map<String, String> defaultPrtServer = parseServerMap(turbos);
            cache.serverIds.clear();
            cache.serverIds.putAll(defaultPrtServer);
            cache.joinedServerIds = AddressCache.joinKeys(defaultPrtServer);
        } catch (JSONException exception) {
            // prtServerStr is never assigned, so a bad or empty channel string always leaves
            // joinedServerIds as "".
            cache.joinedServerIds = prtServerStr;
        }

        return cache;
    }

    /**
     * Maps each serverAddr to its serverId. A repeated address keeps the later id, and an empty
     * array gives an empty map. For example, [{"serverAddr":"a","serverId":"1"}] gives {a=1}.
     */
    public static Map<String, String> parseServerMap(String json) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);
        Map<String, String> prtServer = new ArrayMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObjectItem = jsonArray.getJSONObject(i);
            prtServer.put(jsonObjectItem.getString("serverAddr"), jsonObjectItem.getString("serverId"));
        }
        return prtServer;
    }

    public static void applySdkConfig(String sdkCfg) throws JSONException {
        if (TextUtils.isEmpty(sdkCfg)) {
            sdkCfg = "{}";
        }
        JSONObject configSDK = new JSONObject(sdkCfg);
        Map<String, Object> sdkConfig = toFlatMap(configSDK);

        // Overwrites matching keys but never removes any, so a key dropped from a newer config
        // keeps its old value.
        CommonConfig.values.putAll(sdkConfig);

        final Object log = sdkConfig.get("log");
        // toFlatMap keeps nested objects unflattened, so the log section arrives here as a
        // JSONObject. Any other type for log leaves LogConfig unchanged.
        if (log instanceof JSONObject) {
            JSONObject logCfg = (JSONObject) log;
            boolean wasEnabled = LogConfig.enabled;
            if (logCfg != null) {
                // Fields are set in order, so a missing key stops partway: the earlier fields keep
                // their new values and ready is forced false.
                try {
                    LogConfig.enabled = logCfg.getBoolean("enable");
                    LogConfig.startTime = logCfg.getLong("start");
                    LogConfig.endTime = logCfg.getLong("end");
                    LogConfig.dailyLimit = logCfg.getInt("daily");
                    LogConfig.sizeLimit = logCfg.getInt("size");
                    LogConfig.setEvents(logCfg.getString("events"));
                    LogConfig.server = logCfg.getString("server");
                    LogConfig.seconds = logCfg.getInt("seconds");
                    LogConfig.ready = LogConfig.evaluate();
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogConfig.ready = false;
                }
            }
        }
    }

    /**
     * Only top-level values that are objects are kept, each flattened one level. The five known
     * group names are merged into their PlayerConfig maps, and any other group or any scalar at
     * top level is dropped.
     */
    public static void applyPlayerConfig(String playerConfig) throws JSONException {
        if (TextUtils.isEmpty(playerConfig)) {
            playerConfig = "{}";
        }

        JSONObject playerConfigObj = new JSONObject(playerConfig);
        Map<String, Object> flatConfig = new LinkedHashMap<>();

        Iterator<String> keys = playerConfigObj.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = playerConfigObj.get(key);
            if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;
                Map<String, Object> group = ConfigParser.toFlatMap(obj);
                flatConfig.put(key, group);
            }
        }

        for (Map.Entry<String, Object> entry : flatConfig.entrySet()) {
            if (TextUtils.equals(entry.getKey(), "ijk_common")) {
                Map<String, Object> config = (Map<String, Object>) entry.getValue();
                PlayerConfig.commonValues.putAll(config);
            } else if (TextUtils.equals(entry.getKey(), "ijk_format")) {
                Map<String, Object> config = (Map<String, Object>) entry.getValue();
                PlayerConfig.formatValues.putAll(config);
            } else if (TextUtils.equals(entry.getKey(), "ijk_codec")) {
                Map<String, Object> config = (Map<String, Object>) entry.getValue();
                PlayerConfig.codecValues.putAll(config);
            } else if (TextUtils.equals(entry.getKey(), "ijk_sws")) {
                Map<String, Object> config = (Map<String, Object>) entry.getValue();
                PlayerConfig.swsValues.putAll(config);
            } else if (TextUtils.equals(entry.getKey(), "ijk_player")) {
                Map<String, Object> config = (Map<String, Object>) entry.getValue();
                PlayerConfig.ijkValues.putAll(config);
            }
        }
    }

    /**
     * Merges the flattened engine section into ProtocolUtil.settings, then pulls secret_key out of
     * it and hands it to ProtocolUtil and the token generator.
     */
    public static void applyEngineConfig(String jsonConfig) throws JSONException {
        if (TextUtils.isEmpty(jsonConfig)) {
            jsonConfig = "{}";
        }

        JSONObject prtConfigObj = new JSONObject(jsonConfig);
        Map<String, Object> prtConfig = toFlatMap(prtConfigObj);

        ProtocolUtil.settings.putAll(prtConfig);

        // Removing the key after the merge keeps it out of settings, and so out of
        // printAllConfig's output. When no String key is present, the previous secretKey stays.
        Object key = ProtocolUtil.settings.remove("secret_key");
        if (key instanceof String) {
            Log.i("PrtConfig", "found a token secret key");
            String secretKey = (String) key;
            ProtocolUtil.secretKey = secretKey;
            EngineLoader.tokenGenerator.secretKey = secretKey;
        } else {
            Log.e("PrtConfig", "cant find a token secret key");
        }
    }

    /**
     * Flattens one level only. String and Long values are kept, and Integer is widened to Long so
     * readers see a single integer type. Nested objects are kept as they are. Arrays other than
     * flashCfg, and Booleans and Doubles, are logged or skipped and do not reach the map.
     */
    public static Map<String, Object> toFlatMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> flatConfig = new LinkedHashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = jsonObject.get(key);
            if (value instanceof String || value instanceof Long) {
                flatConfig.put(key, value);
            } else if (value instanceof Integer) {
                flatConfig.put(key, ((Integer) value).longValue());
            } else if (value instanceof JSONArray) {
                // flashCfg is replaced by two Integer keys, maxFlashPer and minFreeFlash. With
                // storageGb 32 and entries h = 16, 64, 128, the second entry is picked because 64
                // > 32. With storageGb 256 the last entry is picked, and an empty array keeps the
                // defaults.
                if (TextUtils.equals(key, "flashCfg")) {
                    JSONArray array = (JSONArray) value;
                    int height = AppInfo.storageGb;
                    Map<String, Object> map = new LinkedHashMap<>();
                    int maxFlashPer = 50;
                    int minFreeFlash = 100;
                    // take the first entry above the height limit, or the last entry
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        int entryHeight = json.getInt("h");
                        if (entryHeight > height || i == array.length() - 1) {
                            maxFlashPer = json.getInt("mfp");
                            minFreeFlash = json.getInt("mff");
                            break;
                        }
                    }
                    map.put("maxFlashPer", maxFlashPer);
                    map.put("minFreeFlash", minFreeFlash);
                    flatConfig.putAll(map);
                }
            } else if (value instanceof JSONObject) {
                flatConfig.put(key, value);
            } else {
                Log.e("ConfigParser", "unsupported content = " + value);
            }
        }
        return flatConfig;
    }

    /**
     * Logs every store parseConfig writes, so the output shows merged state, including keys left
     * over from earlier configs.
     */
    public static void printAllConfig() {
        Log.i("ConfigParser", "=============start print all config=============");
        String logDebug = "common config : " + CommonConfig.values;
        Log.i("ConfigParser", logDebug);
        logDebug = "server config : vnoId=" + vnoId + ",checksum=" + checksum;
        Log.i("ConfigParser", logDebug);
        Log.d("PlayConfig", "player common config : " + PlayerConfig.commonValues);
        Log.d("PlayConfig", "player format config : " + PlayerConfig.formatValues);
        Log.d("PlayConfig", "player codec config : " + PlayerConfig.codecValues);
        Log.d("PlayConfig", "player sws config : " + PlayerConfig.swsValues);
        Log.d("PlayConfig", "player ijk config : " + PlayerConfig.ijkValues);
        Log.i("PrtConfig", "engine config : \n"
                + "liveServerUrl=" + ProtocolUtil.liveLookup
                + ",\nvodServerUrl=" + ProtocolUtil.vodLookup
                + ",\ncatchupServerUrl=" + ProtocolUtil.catchupLookup);
        logDebug = "engine config : " + ProtocolUtil.settings;
        Log.i("PrtConfig", logDebug);
        Log.i("ConfigParser", "=============end print all config=============");
    }

    /**
     * Widens integral boxes and parses decimal strings. A Double, a Float, null or an unparsable
     * string gives defaultValue; for example, "12" gives 12 and "1.5" gives defaultValue.
     */
    public static long toLong(Object value, int defaultValue) {
        try {
            if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof Integer) {
                return (Integer) value;
            } else if (value instanceof Short) {
                return (Short) value;
            } else if (value instanceof Byte) {
                return (Byte) value;
            } else if (value instanceof String) {
                return Long.parseLong((String) value);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Only Float and String are read, so a Double from parsed JSON falls back to defaultValue. For
     * example, "1.5" gives 1.5f.
     */
    public static float toFloat(Object value, float defaultValue) {
        try {
            if (value instanceof Float) {
                return (Float) value;
            } else if (value instanceof String) {
                return Float.parseFloat((String) value);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String[] toStringArray(Object value) {
        try {
            String[] strings = ((String) value).split(",");
            for (int i = 0; i < strings.length; i++) {
                if (!strings[i].startsWith("http")) {
                    strings[i] = "http://"+strings[i];
                }
            }
            return strings;
        } catch (Exception exception) {
            return new String[0];
        }
    }

    /**
     * Calls android.os.SystemProperties.get(String, String) through reflection. The method is
     * static, so the class object passed as receiver is ignored. Any failure, or a non-String
     * result, returns defValue.
     */
    public static String getSystemProperty(String name, String defValue) {
        Object value = null;
        try {
            Class SystemPropertiesClz = Class.forName("android.os.SystemProperties");
            Class[] typArgs = new Class[2];
            typArgs[0] = String.class;
            typArgs[1] = String.class;
            Method getMethod = SystemPropertiesClz.getDeclaredMethod("get", typArgs);
            Object[] valueArgs = new Object[2];
            valueArgs[0] = name;
            valueArgs[1] = defValue;
            value = getMethod.invoke(SystemPropertiesClz, valueArgs);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException | ClassNotFoundException e) {
            Log.e("CommonUtils", "invoke error:" + e.getMessage());
        } catch (Exception e) {
            Log.e("CommonUtils", "unknown Exception in invoke:" + e.getMessage());
        }
        return (value instanceof String) ? (String) value : defValue;
    }

    /**
     * Returns Log.w's result unchanged, the byte count it reports.
     */
    public static int logWarning(String tag, String msg) {
        return Log.w(tag, msg);
    }
}
