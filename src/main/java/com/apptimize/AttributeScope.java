/*
 * The two scopes that user attributes are kept under, each in its own map.
 */
package com.apptimize;

public enum AttributeScope {
    USER,
    SESSION
}
