/*
 * Session state class with no members; SdkCore creates one.
 */
package com.apptimize;

public class SessionState {
}
