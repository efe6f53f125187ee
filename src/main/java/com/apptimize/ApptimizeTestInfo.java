/*
 * Immutable pair of a test's name and the variant it ran. The variant is null when the run was
 * recorded for a name with no stored experiment.
 */
package com.apptimize;

public class ApptimizeTestInfo {

    private final String testName;
    private final String variantName;

    public ApptimizeTestInfo(String testName, String variantName) {
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }
}
