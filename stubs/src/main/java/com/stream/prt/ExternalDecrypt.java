/*
 * Stand-in for the native streaming engine's external decryption hook (the real JNI engine is
 * not part of this project). The engine hands encrypted samples out and reads decrypted ones back.
 */
package com.stream.prt;

import java.nio.ByteBuffer;

public interface ExternalDecrypt {
    int sendEncryptedData(int channelId, int streamType, int trackVersion, long timestamp,
                          ByteBuffer data, long totalBytes, int trackCount);

    int receiveDecryptedData(int channelId, int streamType, int trackVersion, long timestamp,
                             ByteBuffer value, long availableBytes, int trackCount);
}
