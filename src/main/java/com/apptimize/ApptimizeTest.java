/*
 * Base for code-block tests: every subclass must supply a baseline method.
 */
package com.apptimize;

/**
 * A code-block test: the variant methods are the subclass's own public methods.
 */
public abstract class ApptimizeTest {

    public abstract void baseline();
}
