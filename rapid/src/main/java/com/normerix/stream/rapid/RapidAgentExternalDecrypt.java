/*
 * Defines decryption done outside the engine. Callers push encrypted frames with sendEncryptedData
 * and pull plaintext with receiveDecryptedData, both addressed by stream type and channel handle.
 * The flag constants are distinct bits, so START and END together give 0x03. Input results are 1
 * for success and 0 or negative for failures, while every output error code is 0 or negative.
 */
package com.normerix.stream.rapid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public interface RapidAgentExternalDecrypt {
    /** 输入帧开始标记 */
    int INPUT_FLAG_START = 0x01;
    /** 输入帧结束标记 */
    int INPUT_FLAG_END = 0x02;
    /** 输入帧时间戳是断点标记 */
    int INPUT_FLAG_DISCONTINUITY = 0x04;

    /** 发送成功 */
    int INPUT_SUCCESS = 0x01;
    /** 发送失败，未知原因 */
    int INPUT_ERROR_UNKNOWN = 0x00;
    /** 发送失败，无法解密 */
    int INPUT_ERROR_CANT_DECRYPT = -0x01;
    /** 发送失败，内存错误 */
    int INPUT_ERROR_OOM = -0x02;

    /** 解密数据可用 */
    int OUTPUT_FLAG_AVAILABLE = 0x01;
    /** 有当前解密数据 */
    int OUTPUT_FLAG_CURRENT = 0x02;
    /**
     * This flag has no description; its bit, 0x04, does not overlap AVAILABLE or CURRENT.
     */
    int OUTPUT_FLAG_ALL = 0x04;

    /** 未知原因 */
    int OUTPUT_ERROR_UNKNOWN = 0x00;
    /** 当前没有解密完成的数据 */
    int OUTPUT_ERROR_NO_DATA = -0x01;
    /** 需要重试 */
    int OUTPUT_ERROR_RETRY = -0x02;
    /** 内存错误 */
    int OUTPUT_ERROR_OOM = -0x03;
    /** 调用方使用错误，参数不对 */
    int OUTPUT_ERROR_INVALID_PARAMS = -0x04;

    /**
     * 发送待解密数据
     *
     * @see #INPUT_FLAG_START
     * @see #INPUT_FLAG_END
     * @see #INPUT_FLAG_DISCONTINUITY
     */
    int sendEncryptedData(int streamType,
                          int flags,
                          int channelHandle,
                          long pts,
                          @Nullable ByteBuffer extra,
                          long mediaId,
                          int audioId);

    /**
     * 获取已解密数据。
     */
    int receiveDecryptedData(int streamType,
                             int channelHandle,
                             int flags,
                             @NonNull ByteBuffer buffer,
                             long timeUs,
                             int bytesReadOffset);
}
