/*
 * Stand-in for the native streaming engine's network state (the real JNI engine is not part of
 * this project); the SDK passes one of these with setNetworkState.
 */
package com.stream.prt;

public enum NetworkState {
    ETHERNET, WIFI, MOBILE, DISCONNECTED, UNKNOWN
}
