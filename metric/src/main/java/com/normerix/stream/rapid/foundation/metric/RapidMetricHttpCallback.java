/*
 * Lets callers supply their own HTTP POST of a body with headers to a URL, returning a boolean.
 */
package com.normerix.stream.rapid.foundation.metric;

import androidx.annotation.NonNull;

import java.net.URL;
import java.util.Map;

public interface RapidMetricHttpCallback {
    // 发送 http post 请求
    boolean post(@NonNull final URL url, @NonNull final Map<String, String> headers, @NonNull final String body);
}
