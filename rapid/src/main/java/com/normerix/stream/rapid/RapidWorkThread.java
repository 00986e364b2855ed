/*
 * Runs the SDK's start-up and periodic configuration refresh on one dedicated looper thread, as a
 * chain of message codes that WorkHandler handles. Once the looper is ready, code 100 gathers
 * device and app data into AppInfo, 101 fetches the configuration, and 102 parses and applies it.
 * Then 103 (success) or 110 (failure) notifies the init listener and reports through
 * AgentReporter. Success schedules code 120, which refetches the configuration every
 * CommonConfig.getRefreshSeconds() seconds and keeps rescheduling itself. The same thread also
 * runs timed logcat captures, coordinated through the shared LogcatHelper lock.
 */
package com.normerix.stream.rapid;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.normerix.stream.rapid.request.ApiClient;
import com.normerix.stream.rapid.config.CommonConfig;
import com.normerix.stream.rapid.config.ConfigException;
import com.normerix.stream.rapid.log.LogConfig;
import com.normerix.stream.rapid.log.LogcatHelper;
import com.normerix.stream.rapid.log.LogcatThread;
import com.normerix.stream.rapid.prt.EngineLoader;
import com.normerix.stream.rapid.prt.EngineState;
import com.normerix.stream.rapid.prt.ProtocolUtil;
import com.normerix.stream.rapid.identity.ConfigStore;
import com.normerix.stream.rapid.identity.DeviceIdProvider;
import com.stream.prt.utils.JniApiImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public final class RapidWorkThread extends HandlerThread {
    /**
     * initWork checks these in order, and the first one not granted fails init through code 110
     * with an IllegalAccessException naming it.
     */
    public static final String[] requiredPermissions;
    static {
        requiredPermissions = new String[] {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
        };
    }

    /**
     * Held weakly so this thread does not keep the caller's Context alive; get() can return null,
     * and initWork then logs warnings and takes its non-context paths.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Caller-supplied identity and server settings; initWork copies them into AppInfo statics,
     * turning a null userTag into an empty string.
     */
    public final int deviceType;
    public final String appName;
    public final String vnoId;
    public final String userTag;
    public final String secretKey;
    public final String vnoToken;
    public final String userToken;
    public final String uid;
    public final String configServerUrl;
    /**
     * Set while a code 120 refresh runs and cleared on every exit from it; AtomicBoolean lets
     * other threads read both flags without locking.
     */
    public final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * True after the last refresh ended in an IOException, JSONException or ConfigException, and
     * false after a refresh that completed without one.
     */
    public final AtomicBoolean refreshFailed = new AtomicBoolean();
    /**
     * Created in onLooperPrepared and null before it, so anything that posts to it needs the
     * thread started first.
     */
    public Handler workHandler;
    /**
     * Cleared right after it is called in case 103 or initFail, so each assigned listener hears
     * the init result at most once.
     */
    public RapidAgentSDK.OnInitListener initListener;
    /**
     * In this code it is only used to pass refresh errors back to the app.
     */
    public RapidAgentSDK.OnUpdateListener updateListener;
    public static class WorkHandler extends Handler {
        public final RapidWorkThread workThread;
        public WorkHandler(RapidWorkThread workThread) {
            super(workThread.getLooper());
            this.workThread = workThread;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 100:
                    initWork();
                    break;
                case 101:
                    authWork();
                    break;
                case 102:
                    parseConfigWork((String) msg.obj);
                    break;
                case 103:
                    Log.i("RapidAgentWorkThread", "init sdk successfully");
                    // The multiplication is done in long so a large interval cannot overflow int;
                    // for example 3600 seconds gives 3,600,000 ms before the first refresh.
                    workThread.workHandler.sendEmptyMessageDelayed(120, CommonConfig.getRefreshSeconds() * 1000L);
                    // Enabled before the listener runs, so an app can start a stream in onInit.
                    ConfigParser.sdkEnabled = true;
                    if (workThread.initListener != null) {
                        workThread.initListener.onInit(true, "success");
                    }
                    workThread.initListener = null;

                    // if any module not enable, report comm exp
                    if (!ConfigParser.playerEnabled || !ConfigParser.engineEnabled) {
                        AgentReporter reporter = AgentReporter.getInstance();
                        // Bit value 2 marks the player enabled and 1 the engine; player on and
                        // engine off gives 2|0 = 2. The report runs only when at least one is off,
                        // so desc is 0, 1 or 2.
                        int desc = (ConfigParser.playerEnabled ? 2 : 0) | (ConfigParser.engineEnabled ? 1 : 0);
                        Map<String, Object> common = new LinkedHashMap<>();
                        common.put("type", AgentReporter.buildType(3, 0));
                        common.put("subtype", 4);
                        common.put("desc", desc);
                        reporter.report(RapidAgentCall.IGNORE_CHANNEL_ID, "rapid_agent_common", common);
                    }
                    break;
                case 110:
                    initFail(msg.obj);
                    break;
                case 120:
                    // Dropping other pending 120 messages first keeps at most one refresh queued,
                    // since every path below queues a new one.
                    workThread.workHandler.removeMessages(120);
                    if (!ConfigParser.sdkEnabled) {
                        Log.w("RapidAgentWorkThread", "it is not login now");
                        // Keeps polling while disabled, so refreshing starts by itself once
                        // sdkEnabled becomes true.
                        workThread.workHandler.sendEmptyMessageDelayed(120, CommonConfig.getRefreshSeconds() * 1000L);
                        return;
                    }
                    Log.d("RapidAgentWorkThread", "start server refresh");
                    try {
                        workThread.refreshing.set(true);
                        String config = ConfigParser.fetchUpdate();
                        // Applies only when parseConfig, called with true on this refresh path,
                        // returns true; the log line below runs either way.
                        if (ConfigParser.parseConfig(config, true)) {
                            ConfigParser.applyConfig();
                        }
                        Log.d("RapidAgentWorkThread", "server config is updated: " + config);
                        workThread.refreshing.set(false);
                        workThread.refreshFailed.set(false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("RapidAgentWorkThread", "server refresh error: " + e.getMessage());
                        workThread.refreshing.set(false);
                        workThread.refreshFailed.set(true);
                        AgentReporter reporter = AgentReporter.getInstance();
                        String message = e.getMessage();
                        Map<String, Object> exp = new LinkedHashMap<>();
                        exp.put("exp_type", AgentReporter.buildType(1, 0));
                        exp.put("exp_subtype", 7);
                        Map<String, Object> expDesc = new LinkedHashMap<>();
                        expDesc.put("desc", message);
                        exp.put("exp_desc", expDesc.toString());
                        reporter.report(RapidAgentCall.IGNORE_CHANNEL_ID, "rapid_agent_exception", exp);
                        if (workThread.updateListener != null) {
                            workThread.updateListener.onUpdateError(-1, e.getMessage());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("RapidAgentWorkThread", "server refresh error: " + e.getMessage());
                        workThread.refreshing.set(false);
                        workThread.refreshFailed.set(true);
                        AgentReporter reporter = AgentReporter.getInstance();
                        String message = e.getMessage();
                        Map<String, Object> exp = new LinkedHashMap<>();
                        exp.put("exp_type", AgentReporter.buildType(1, 0));
                        exp.put("exp_subtype", 7);
                        Map<String, Object> expDesc = new LinkedHashMap<>();
                        expDesc.put("desc", message);
                        exp.put("exp_desc", expDesc.toString());
                        reporter.report(RapidAgentCall.IGNORE_CHANNEL_ID, "rapid_agent_exception", exp);
                        if (workThread.updateListener != null) {
                            workThread.updateListener.onUpdateError(-1, e.getMessage());
                        }
                    } catch (ConfigException e) {
                        Log.e("RapidAgentWorkThread", "server refresh error: " + e.getMessage());
                        workThread.refreshing.set(false);
                        workThread.refreshFailed.set(true);
                        if (workThread.updateListener != null) {
                            workThread.updateListener.onUpdateError(e.errorCode, e.errorMessage);
                        }
                    } finally {
                        workThread.refreshing.set(false);
                        workThread.workHandler.sendEmptyMessageDelayed(120, CommonConfig.getRefreshSeconds() * 1000L);
                    }
                    break;
            }
        }

        /**
         * Fills AppInfo with permissions, identity, device, hardware and version data, loads the
         * engine, optionally starts the player module, then queues code 101. It stops early,
         * sending code 110, only when a permission is missing.
         */
        private void initWork() {
            Context context = workThread.contextRef.get();
            if (context != null) {
                // The whole check is skipped when the context is gone, so a null context cannot
                // fail init at this step.
                for (String permission : requiredPermissions) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        Message.obtain(workThread.workHandler, 110,
                                new IllegalAccessException(permission + " is requested")).sendToTarget();
                        return;
                    }
                }
            }

            if (context == null) {
                Log.w("SPUtil", "Invalid Context Warning : init");
            } else if (DeviceIdProvider.preferences == null) {
                DeviceIdProvider.preferences = context.getSharedPreferences("RapidAgentSDK", Context.MODE_PRIVATE);
            }
            // Double-checked under the class lock so only one ConfigStore is built and loaded even
            // if two threads reach this together; with a null context it is still constructed.
            if (ConfigStore.instance == null) {
                synchronized (ConfigStore.class) {
                    if (ConfigStore.instance == null) {
                        ConfigStore.instance = new ConfigStore(context);
                        ConfigStore.instance.load();
                    }
                }
            }

            final String dataDir = initWorkPath(context);
            if (context == null) {
                Log.w("RapidAgentConstant", "Invalid Context Warning : initWorkPath " + dataDir);
            }
            // The path is set even without a context; initWorkPath's storage fallbacks then chose
            // it.
            AppInfo.setWorkPath(dataDir);
            if (context != null) {
                AppInfo.packageName = context.getPackageName();
            }

            AppInfo.vnoId = workThread.vnoId;
            AppInfo.userTag = workThread.userTag == null ? "" : workThread.userTag;
            AppInfo.secretKey = workThread.secretKey;
            AppInfo.vnoToken = workThread.vnoToken;
            AppInfo.deviceType = workThread.deviceType;
            AppInfo.appName = workThread.appName;
            AppInfo.uid = workThread.uid;
            AppInfo.userToken = workThread.userToken;

            SharedPreferences idPrefs = DeviceIdProvider.preferences;
            String deviceId;
            // A stored "device_id" is reused across runs; when it is missing or empty a new id is
            // generated and saved with apply(), which writes in the background. Without
            // preferences a fresh, unsaved id is generated on every run.
            if (idPrefs == null) {
                Log.w("SPUtil", "Invalid Context Warning : getDeviceId");
                deviceId = DeviceIdProvider.getDeviceId();
            } else if (TextUtils.isEmpty(deviceId = idPrefs.getString("device_id", null))) {
                deviceId = DeviceIdProvider.getDeviceId();
                SharedPreferences.Editor editor = DeviceIdProvider.preferences.edit();
                editor.putString("device_id", deviceId);
                editor.apply();
            }
            AppInfo.deviceId = deviceId;

            SharedPreferences androidIdPrefs = DeviceIdProvider.preferences;
            // Same pattern for "android_id", but the value is only persisted here and not copied
            // into AppInfo.
            if (androidIdPrefs == null) {
                Log.w("SPUtil", "Invalid Context Warning : getAndroidId");
                DeviceIdProvider.createRandomId();
            } else if (TextUtils.isEmpty(androidIdPrefs.getString("android_id", null))) {
                String androidId = DeviceIdProvider.createRandomId();
                SharedPreferences.Editor editor = DeviceIdProvider.preferences.edit();
                editor.putString("android_id", androidId);
                editor.apply();
            }
            // Must come after the device id is settled, since the key joins the uid with it.
            AppInfo.signingKey = AppInfo.uid + AppInfo.deviceId;

            // device id hash in the high word, tenths of a second since 2023-01-01 00:00 UTC+8 in the low word
            String cidSource = AppInfo.deviceId;
            SharedPreferences cidPrefs = DeviceIdProvider.preferences;
            long cid;
            // A stored cid of 0 counts as absent, so a new one is built and saved. For example,
            // hashCode 5 and 1000 elapsed tenths give 5 << 32 | 1000 = 21474837480. Without
            // preferences a new cid is built each run.
            if (cidPrefs == null) {
                Log.w("SPUtil", "Invalid Context Warning : getCID");
                cid = (long) cidSource.hashCode() << 32
                        | (int) ((System.currentTimeMillis() - 1672502400000L) / 100L);
            } else if ((cid = cidPrefs.getLong("cid", 0L)) == 0L) {
                cid = (long) cidSource.hashCode() << 32
                        | (int) ((System.currentTimeMillis() - 1672502400000L) / 100L);
                SharedPreferences.Editor editor = DeviceIdProvider.preferences.edit();
                editor.putLong("cid", cid);
                editor.apply();
            }
            AppInfo.cid = cid;

            // device info
            AppInfo.deviceTypeName = AppInfo.deviceTypeName != null ? AppInfo.deviceTypeName :
                    workThread.deviceType == 1 ? "stb" :
                            workThread.deviceType == 2 ? "phone" : "unknown";
            AppInfo.userType = AppInfo.userType != null ? AppInfo.userType :
                    workThread.deviceType == 1 ? "stb" :
                            workThread.deviceType == 2 ? "phone" : "unknown";
            // Brand and model likewise keep any earlier value and fall back to the Build fields.
            AppInfo.brand = AppInfo.brand != null ? AppInfo.brand : android.os.Build.BRAND;
            AppInfo.model = AppInfo.model != null ? AppInfo.model : android.os.Build.MODEL;

            // hardware info
            StringBuilder cpuName = new StringBuilder();
            // Looks for the first line whose key is "Hardware"; "Hardware\t: X" splits on ":\\s+"
            // into "Hardware\t" and "X", the trim drops the tab, and "X" is kept. Lines made only
            // of digits are skipped.
            try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (TextUtils.isDigitsOnly(line)) {
                        continue;
                    }

                    String[] tokens = line.split(":\\s+", 2);
                    final String name = tokens[0].trim();
                    if (TextUtils.equals(name, "Hardware")) {
                        cpuName.append(tokens[1]);
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e("RapidAgentConstant", "fail to read cpu name: " + e);
            }
            // The suffix is always added, so when no Hardware line is found or reading fails the
            // name is just "-" followed by Build.HARDWARE.
            cpuName.append("-").append(android.os.Build.HARDWARE);
            AppInfo.cpuName = cpuName.toString();

            AppInfo.refreshVersions();

            if (context == null) {
                Log.w("RapidAgentConstant", "Invalid Context Warning : readMemInfo");
            } else {
                try {
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);

                    String memInfo = String.format(Locale.US, "%.2fG,%.2fG",
                            (memoryInfo.totalMem / 1024.0f / 1024 / 1024),
                            (memoryInfo.availMem / 1024.0f / 1024 / 1024));
                } catch (Exception e) {
                    Log.e("RapidAgentConstant", "fail to read mem info: " + e);
                }
            }

            // Size of the data partition in whole GiB, truncated by integer division; 4096-byte
            // blocks times 16,777,216 blocks is 64 GiB and gives 64.
            File sdRoot = Environment.getDataDirectory();
            StatFs sf = new StatFs(sdRoot.getPath());
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getBlockCountLong();
            AppInfo.storageGb = (int) (blockSize * blockCount / 1024 / 1024 / 1024);

            // Load PRT at first !
            EngineLoader.load(AppInfo.engineDir, AppInfo.engineName);
            EngineState.reporter = AgentReporter.getInstance();

            ApiClient.getInstance();
            // The static base URL is set here, before code 101 is queued, so it is already in
            // place when authWork runs.
            ApiClient.baseUrl = workThread.configServerUrl;

            int playerVer = 0;
            int prtVer = JniApiImpl.getInstance().getDigitalVersion();
            // The player module is optional: it is used only when both classes load, its static
            // init(Context, AgentReporter) is invoked reflectively, and playerVersionCode()
            // supplies the version. A missing class or method leaves playerVer at 0 and init
            // continues.
            try {
                Class.forName("com.normerix.stream.rapid.player.RapidMediaPlayer");
                Class<?> clazz = Class.forName("com.normerix.stream.rapid.RapidAgentPlayerSDK");
                Method initMethod = clazz.getDeclaredMethod(
                        "init", new Class[]{Context.class, AgentReporter.class});
                initMethod.invoke(null, context, AgentReporter.getInstance());

                Method verMethod = clazz.getDeclaredMethod("playerVersionCode", new Class[]{});
                Integer verCode = (Integer) verMethod.invoke(null);
                if (verCode != null) {
                    playerVer = verCode;
                }
            } catch (ClassNotFoundException | NoSuchMethodException |
                     IllegalAccessException | InvocationTargetException e) {
                Log.w ("RapidAgentWorkThread", "RapidMediaPlayer is not implementation");
            }

            // configVersion is what ConfigParser.toLong returns for the literal "30003", narrowed
            // to int.
            long sdkVer = ConfigParser.toLong("30003", 0);
            AppInfo.configVersion = (int)sdkVer;
            AppInfo.playerVersion = playerVer;
            AppInfo.prtVersion = prtVer;
            AppInfo.osSdkVersion = android.os.Build.VERSION.SDK_INT;

            Log.i("RapidAgentConstant", "setVersions prt=" + AppInfo.prtVersion +
                    ", player=" + AppInfo.playerVersion + ", sdk=" + AppInfo.configVersion);
            Log.i("RapidAgentWorkThread", "initWork done");
            // Queued as its own message, so auth runs after this handler returns and after any
            // messages already waiting.
            workThread.workHandler.sendEmptyMessage(101);
        }

        /**
         * The result always ends with a separator: the app data dir plus "rapidtv" when there is a
         * context, else the external storage root if mounted, else "rapidtv" at the filesystem
         * root. A throw from the storage-state query counts as unmounted.
         */
        private String initWorkPath(Context context) {
            String result;
            if (context != null) {
                File dataDir = ContextCompat.getDataDir(context);
                result = Objects.requireNonNull(dataDir).getAbsolutePath()
                        + File.separator + "rapidtv" + File.separator;
            } else {
                boolean hasSDCard;
                try {
                    hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                } catch (Exception e) {
                    hasSDCard = false;
                }

                if (hasSDCard) {
                    result = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + "rapidtv" + File.separator;
                } else {
                    result = File.separator + "rapidtv" +
                            File.separator;
                }
            }
            return result;
        }

        /**
         * Passes the raw configuration string on with code 102; an IOException goes to initFail
         * through code 110 as the failure object.
         */
        private void authWork() {
            try {
                String res = ConfigParser.fetchConfig();
                Log.i("RapidAgentWorkThread", "authWork done");
                Message.obtain(workThread.workHandler, 102, res).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("RapidAgentWorkThread", "authWork fail : " + e.getMessage());
                Message.obtain(workThread.workHandler, 110, e).sendToTarget();
            }
        }

        private void parseConfigWork(String config) {
            boolean init = false;
            Throwable failReason = null;
            try {
                init = ConfigParser.parseConfig(config, false);
                Log.i("RapidAgentWorkThread", "parseConfigWork done " + init);
            } catch (JSONException | ConfigException e) {
                init = false;
                failReason = e;
                Log.e("RapidAgentWorkThread", "parseConfigWork fail : " + e.getMessage());
            }

            // NOTE: flush report after init
            AgentReporter.flush();

            // Optional pct module: PctApi is loaded only to check that it exists, then
            // PctHandler's static init(AgentReporter) is invoked. Any missing class or method logs
            // a warning and init continues.
            try {
                Class<?> clazz = Class.forName("com.pct.core.api.PctApi");
                Class<?> clazz2 = Class.forName("com.normerix.stream.rapid.pct.PctHandler");
                Method method2 = clazz2.getDeclaredMethod("init", new Class[]{AgentReporter.class});
                method2.invoke(null, AgentReporter.getInstance());
            } catch (ClassNotFoundException | NoSuchMethodException |
                     IllegalAccessException | InvocationTargetException e) {
                Log.w("RapidAgentWorkThread", "pct is not implementation");
            }

            // Runs even when parsing failed, before success or failure is decided below.
            ConfigParser.applyConfig();

            // NOTE: !!! check engine key
            if (init && TextUtils.isEmpty(ProtocolUtil.secretKey)) {
                // Checked only after applyConfig, so a successful parse still fails init with an
                // IllegalStateException while ProtocolUtil.secretKey is empty.
                Log.e("RapidAgentWorkThread", "parseConfigWork cant get valid EngineSecretKey");
                init = false;
                failReason = new IllegalStateException("cant get valid EngineSecretKey");
            }

            // failReason stays null when parseConfig returns false without throwing, and initFail
            // then reports "unknown".
            if (init) {
                workThread.workHandler.sendEmptyMessage(103);
            } else {
                Message.obtain(workThread.workHandler, 110, failReason).sendToTarget();
            }
        }

        /**
         * Builds "SimpleName,message", e.g. an IOException with message "timeout" gives
         * "IOException,timeout". A null failure or one that is not an Exception throws inside the
         * try and gives "unknown".
         */
        private void initFail(Object failure) {
            Log.e("RapidAgentWorkThread", "init sdk fail");
            String error;
            try {
                Exception e = (Exception) failure;
                error = e.getClass().getSimpleName() + "," + e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                error = "unknown";
            }

            // After a failure, any queued 120 message only reschedules itself and does no refresh.
            // Cleared before the listener runs, so an init that the app starts in onInit(false)
            // is not undone here.
            ConfigParser.sdkEnabled = false;
            if (workThread.initListener != null) {
                workThread.initListener.onInit(false, error);
            }
            workThread.initListener = null;

            // Pending reports are flushed before the init failure event with subtype 6 is queued,
            // after the listener has already been told.
            AgentReporter.flush();
            AgentReporter reporter = AgentReporter.getInstance();
            Map<String, Object> exp = new LinkedHashMap<>();
            exp.put("exp_type", AgentReporter.buildType(1, 1));
            exp.put("exp_subtype", 6);
            Map<String, Object> expDesc = new LinkedHashMap<>();
            expDesc.put("desc", error);
            exp.put("exp_desc", expDesc.toString());
            reporter.report(RapidAgentCall.IGNORE_CHANNEL_ID, "rapid_agent_exception", exp);
        }
    }

    /**
     * Only stores the arguments; nothing runs until start() brings up the looper and
     * onLooperPrepared queues code 100.
     */
    public RapidWorkThread(Context context,
                           int deviceType,
                           String appName,
                           String vnoId,
                           String userTag,
                           String secretKey,
                           String vnoToken,
                           String userToken,
                           String uid,
                           String configServerUrl) {
        super("RapidWorkThread");
        contextRef = new WeakReference<>(context);
        this.deviceType = deviceType;
        this.appName = appName;
        this.vnoId = vnoId;
        this.userTag = userTag;
        this.secretKey = secretKey;
        this.vnoToken = vnoToken;
        this.userToken = userToken;
        this.uid = uid;
        this.configServerUrl = configServerUrl;
    }

    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler can only be built here, once the looper exists; code 100 is the first
        // message it receives.
        workHandler = new WorkHandler(this);
        workHandler.sendEmptyMessage(100);
        Log.i("RapidAgentWorkThread", "start initWork");
    }

    @Override
    public void run() {
        Log.i("RapidAgentWorkThread", "enter RapidAgentWorkThread");
        // Returns only after the looper quits, so the second log line marks the thread's end.
        super.run();
        Log.i("RapidAgentWorkThread", "quit RapidAgentWorkThread");
    }

    public void startLogcatDelayed(int state, int size) {
        // Runs the capture on the work thread, so requests are serialized with init and refresh
        // messages; workHandler must exist, so the thread must have started.
        workHandler.post(() -> startLogcat(state, size));
    }

    /**
     * After starting a capture it schedules stopLogcat LogConfig.seconds later on the same thread;
     * 30 means a stop after 30,000 ms. When no capture starts, nothing is scheduled.
     */
    private void startLogcat(int state, int size) {
        LogcatHelper helper = LogcatHelper.getInstance();
        String logDir = AppInfo.logDir;
        boolean logging;
        // Under the helper lock, so only one logcat thread runs at a time. A second request while
        // one runs is ignored before LogConfig counts it as one of the day's captures.
        synchronized (helper) {
            if (helper.running || !LogConfig.isEnabled(state, size)) {
                logging = false;
            } else {
                (helper.logcatThread = new LogcatThread(helper, logDir, "logcat.log", state, size)).start();
                logging = true;
            }
        }
        if (logging) {
            workHandler.postDelayed(RapidWorkThread::stopLogcat, LogConfig.seconds * 1000L);
        }
    }

    /**
     * Clears helper.running and, still holding the lock, waits for the current logcat thread to
     * finish, so startLogcat cannot start another until it has exited. An interrupted wait is only
     * printed.
     */
    public static void stopLogcat() {
        LogcatHelper helper = LogcatHelper.getInstance();
        synchronized (helper) {
            Log.i("LogcatHelper", "trigger stop logcat");
            helper.running = false;
            Thread thread = helper.logcatThread;
            if (thread != null && thread.isAlive()) {
                try {
                    helper.logcatThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
