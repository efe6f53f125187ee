/*
 * Codes that EventReporter counts reports for, one count per code.
 */
package com.apptimize;

public enum EventCode {
    f
}
