/*
 * Experiment whose variant is given as the name of a method on an ApptimizeTest subclass, kept as
 * a plain string.
 */
package com.apptimize;

// A code-block test
public class TestDescriptor extends Experiment {

    // name of the variant method
    private final String methodName;

    public TestDescriptor(String name, String methodName, boolean baseline, Object value, String variantName) {
        super(name, baseline, value, variantName);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
