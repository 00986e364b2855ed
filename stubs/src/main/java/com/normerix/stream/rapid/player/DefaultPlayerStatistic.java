/*
 * Stand-in for the player library (a renderer, not rebuilt here): the statistic a player calls at
 * its moments. The base class only logs them at debug level.
 */
package com.normerix.stream.rapid.player;

import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class DefaultPlayerStatistic {
    protected static final String TAG = "PlayerStatistic";

    public void setPlayerType(int playerType, int playerVersion) {
        Log.d(TAG, "setPlayerType " + playerType + " version=" + playerVersion);
    }

    public void setDataSource(Uri uri) {
        Log.d(TAG, "setDataSource " + uri);
    }

    public void prepareAsync() {
        Log.d(TAG, "prepareAsync");
    }

    public void onError(int what, int extra) {
        Log.d(TAG, "onError what=" + what + " extra=" + extra);
    }

    public void onInfo(int what, int extra, String as) {
        Log.d(TAG, "onInfo what=" + what + " extra=" + extra + " " + as);
    }

    public void onCompletion() {
        Log.d(TAG, "onCompletion");
    }

    public void startupPerformance(JSONObject jsonObject) {
        Log.d(TAG, "startupPerformance " + jsonObject);
    }

    public void bufferingPerformance(int vb, long av, String ava, String avb) {
        Log.d(TAG, "bufferingPerformance vb=" + vb + " av=" + av + " ava=" + ava + " avb=" + avb);
    }

    public void seekPerformance(long elapsedMs) {
        Log.d(TAG, "seekPerformance " + elapsedMs);
    }

    public void releasePerformance(long createInfoCallElapsedMs, long asyncCallWaitElapsedMs, long syncCallElapsedMs) {
        Log.d(TAG, "releasePerformance " + createInfoCallElapsedMs + "," + asyncCallWaitElapsedMs
                + "," + syncCallElapsedMs);
    }

    public void downloadPerformance(Map<String, Object> info) {
        Log.d(TAG, "downloadPerformance " + info);
    }
}
