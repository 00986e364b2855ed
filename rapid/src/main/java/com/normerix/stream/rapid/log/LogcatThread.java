package com.normerix.stream.rapid.log;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the device's logcat and writes its lines into dir/fileName (overwritten each capture)
 * until helper.running turns false, logcat ends, or the next line would pass the size limit.
 */
public class LogcatThread extends Thread {
    private static final String TAG = "LogcatHelper";

    private final LogcatHelper helper;
    private final File file;
    private final long maxBytes;
    private long written;

    /**
     * Sets helper.running here, so the capture counts as running as soon as it is handed out.
     * The size limit is the trigger's size in KB when it is positive, at most LogConfig.sizeLimit
     * KB.
     */
    public LogcatThread(LogcatHelper helper, String dir, String fileName, int state, int size) {
        super("rapid-logcat");
        this.helper = helper;
        this.file = new File(dir, fileName);
        int kb = size > 0 ? Math.min(size, LogConfig.sizeLimit) : LogConfig.sizeLimit;
        this.maxBytes = kb * 1024L;
        helper.running = true;
        Log.i(TAG, "logcat capture for state " + state + ", up to " + kb + " KB in " + file);
    }

    @Override
    public void run() {
        Process process = null;
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            process = new ProcessBuilder("logcat", "-v", "time").redirectErrorStream(true).start();
            capture(process);
        } catch (IOException e) {
            Log.e(TAG, "logcat capture failed: " + e);
        } catch (InterruptedException e) {
            Log.w(TAG, "logcat capture interrupted");
        } finally {
            if (process != null) {
                process.destroy();
            }
            Log.i(TAG, "logcat capture done, " + written + " bytes");
            // Last, so a new capture starts only after this one has closed the file.
            helper.running = false;
        }
    }

    /**
     * Reads only when a line is waiting, so a quiet logcat does not keep the thread past a stop.
     */
    private void capture(Process process) throws IOException, InterruptedException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            while (helper.running) {
                if (!reader.ready()) {
                    out.flush();
                    if (!process.isAlive()) {
                        break;
                    }
                    Thread.sleep(50);
                    continue;
                }
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
                if (written + bytes.length > maxBytes) {
                    break;
                }
                out.write(bytes);
                written += bytes.length;
            }
        }
    }
}
