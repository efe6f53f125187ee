/*
 * Memberless class that the runner is built with; it holds no state.
 */
package com.apptimize;

public class ConfigStore {
}
