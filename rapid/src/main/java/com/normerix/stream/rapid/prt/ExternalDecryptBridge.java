/*
 * Routes encrypted-data and decrypted-data callbacks from ExternalDecryptHelper to a pluggable
 * RapidAgentExternalDecrypt. The single instance registers itself with the helper when the class
 * initializes, which happens on first use of instance or delegate. Until delegate is set, each
 * call throws a RuntimeException.
 */
package com.normerix.stream.rapid.prt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.normerix.stream.rapid.RapidAgentExternalDecrypt;
import com.stream.prt.ExternalDecrypt;
import com.stream.prt.ExternalDecryptHelper;

import java.nio.ByteBuffer;

public class ExternalDecryptBridge implements ExternalDecrypt {
    public static final ExternalDecryptBridge instance = new ExternalDecryptBridge();
    public static RapidAgentExternalDecrypt delegate;
    static {
        ExternalDecryptHelper.setExternalDecrypt(instance);
    }

    @Override
    public int sendEncryptedData(int channelId, int streamType, int trackVersion, long timestamp, @Nullable ByteBuffer data, long totalBytes, int trackCount) {
        // Read once into a local so a reassignment of the static field can't change it between the
        // null check and the call.
        RapidAgentExternalDecrypt delegate = ExternalDecryptBridge.delegate;
        if (delegate != null) {
            return delegate.sendEncryptedData(channelId, streamType, trackVersion, timestamp,
                    data, totalBytes, trackCount);
        }
        throw new RuntimeException("There is not an invalid external decrypt");
    }

    @Override
    public int receiveDecryptedData(int channelId, int streamType, int trackVersion, long timestamp, @NonNull ByteBuffer value, long availableBytes, int trackCount) {
        RapidAgentExternalDecrypt delegate = ExternalDecryptBridge.delegate;
        if (delegate != null) {
            // Every argument except timestamp is passed on.
            return delegate.receiveDecryptedData(channelId, streamType, trackVersion,
                    value, availableBytes, trackCount);
        }
        throw new RuntimeException("There is not an invalid external decrypt");
    }
}
