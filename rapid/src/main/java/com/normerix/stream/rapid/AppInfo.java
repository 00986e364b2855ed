package com.normerix.stream.rapid;

import android.os.Build;

import com.stream.prt.utils.JniApiImpl;

import java.io.File;

/**
 * App and device facts, set by init (RapidWorkThread.initWork), setDeviceInfo and initWorkPath.
 */
public final class AppInfo {
    public static String vnoId;
    public static String appName;
    public static String userTag;
    /** the vno's secret key: encrypts and signs the config requests */
    public static String secretKey;
    /** the vno token, sent with each config request */
    public static String vnoToken;
    public static String uid;
    /** the user token, sent as Authorization; updateUserToken replaces it */
    public static String userToken;
    public static String authToken;
    public static String signingKey;
    public static String deviceId;
    public static long cid;
    public static String packageName = "";

    /** platform given to init: 1 box, 2 phone */
    public static int deviceType;
    public static String deviceTypeName;
    public static String userType;
    public static String brand;
    public static String model;
    public static String cpuName;
    /** storage of the data partition in whole GiB */
    public static int storageGb;

    public static int configVersion;
    public static int playerVersion;
    public static int prtVersion;
    public static int osSdkVersion;

    public static String workPath;
    public static String engineDir;
    public static String engineName = "prt";
    public static String logDir;

    /**
     * Work files go under path: the engine's in "prt", captured logs in "log".
     */
    public static void setWorkPath(String path) {
        workPath = path.endsWith(File.separator) ? path : path + File.separator;
        engineDir = workPath + engineName + File.separator;
        logDir = workPath + "log" + File.separator;
        new File(engineDir).mkdirs();
        new File(logDir).mkdirs();
    }

    /**
     * Reads the versions of the system and of the loaded engine.
     */
    public static void refreshVersions() {
        osSdkVersion = Build.VERSION.SDK_INT;
        prtVersion = JniApiImpl.getInstance().getDigitalVersion();
    }
}
