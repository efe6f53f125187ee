package com.apptimize;

// An experiment that sets a typed variable
public class StringExperiment extends Experiment {

    // type
    private final String h;

    public StringExperiment(String name, String type, boolean baseline, Object value, String variantName) {
        super(name, baseline, value, variantName);
        this.h = type;
    }

    public String h() {
        return h;
    }
}
