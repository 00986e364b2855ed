/*
 * Holds one shared HttpTransport, built from sharedConfig, that ApiClient.postSigned sends
 * through.
 */
package com.normerix.stream.rapid.request;

import com.normerix.stream.rapid.HttpTransport;

public class HttpClientHolder {
    public static final HttpTransport client = new HttpTransport(HttpTransport.sharedConfig);

}
