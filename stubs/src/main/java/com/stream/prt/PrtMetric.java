/*
 * Stand-in for the native streaming engine's metric holder (the real JNI engine is not part of
 * this project): the SDK only names the type in JniPrtListener.onMetric.
 */
package com.stream.prt;

public class PrtMetric {
}
