/*
 * Declares the callback that is told the experiment name and variant name of each run.
 */
package com.apptimize;

public final class Apptimize {

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName);
    }
}
