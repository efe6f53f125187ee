package com.apptimize;

// A code-block test
public class TestDescriptor extends Experiment {

    // name of the variant method
    private final String i;

    public TestDescriptor(String name, String methodName, boolean baseline, Object value, String variantName) {
        super(name, baseline, value, variantName);
        this.i = methodName;
    }

    public String i() {
        return i;
    }
}
