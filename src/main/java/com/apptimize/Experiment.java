/*
 * Immutable record of one stored experiment: its name, whether it is the baseline, its value and
 * its variant name. Subclasses add a variant method name or a variable type.
 */
package com.apptimize;

public class Experiment {

    // name of the variable or test
    private final String name;
    // baseline: the caller gets the default
    private final boolean baseline;
    /**
     * Null for the code-block tests in the shown setups; holds the variable's value otherwise.
     */
    private final Object value;
    private final String variantName;

    public Experiment(String name, boolean baseline, Object value, String variantName) {
        this.name = name;
        this.baseline = baseline;
        this.value = value;
        this.variantName = variantName;
    }

    public String getName() {
        return name;
    }

    public boolean isBaseline() {
        return baseline;
    }

    public Object getValue() {
        return value;
    }

    public String getVariantName() {
        return variantName;
    }
}
