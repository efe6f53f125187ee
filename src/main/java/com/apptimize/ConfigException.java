/*
 * Unchecked error for refused configuration, such as a non-numeric value or an unknown name.
 */
package com.apptimize;

public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}
