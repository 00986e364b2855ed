/*
 * Stand-in for androidx.core's ContextCompat (an AAR that no reachable registry serves): only the
 * two calls the SDK makes, answered by the platform as androidx does on current API levels.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

import java.io.File;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static File getDataDir(Context context) {
        return context.getDataDir();
    }
}
