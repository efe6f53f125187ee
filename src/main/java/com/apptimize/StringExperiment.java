/*
 * Keeps a type string beside the inherited value. The value stays an Object, so nothing here
 * checks that its Java class fits the type.
 */
package com.apptimize;

// An experiment that sets a typed variable
public class StringExperiment extends Experiment {

    private final String type;

    public StringExperiment(String name, String type, boolean baseline, Object value, String variantName) {
        super(name, baseline, value, variantName);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
