/*
 * Options class with no members; the runner takes one at construction.
 */
package com.apptimize;

public class ApptimizeOptions {
}
