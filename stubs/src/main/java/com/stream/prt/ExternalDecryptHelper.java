/*
 * Stand-in for the native streaming engine's decryptor registry (the real JNI engine is not part
 * of this project): holds the one ExternalDecrypt the engine uses for externally decrypted channels.
 */
package com.stream.prt;

import android.util.Log;

public final class ExternalDecryptHelper {
    private static volatile ExternalDecrypt externalDecrypt;

    private ExternalDecryptHelper() {
    }

    public static void setExternalDecrypt(ExternalDecrypt decrypt) {
        Log.i("PrtEngine", "setExternalDecrypt " + decrypt);
        externalDecrypt = decrypt;
    }

    public static ExternalDecrypt getExternalDecrypt() {
        return externalDecrypt;
    }
}
