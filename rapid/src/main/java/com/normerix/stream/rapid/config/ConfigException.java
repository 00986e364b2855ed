package com.normerix.stream.rapid.config;

/**
 * A config server answer with a non-zero code: errorCode and errorMessage are the server's code
 * and msg.
 */
public class ConfigException extends Exception {
    public final int errorCode;
    public final String errorMessage;

    public ConfigException(int errorCode, String errorMessage, String message) {
        super(message);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
