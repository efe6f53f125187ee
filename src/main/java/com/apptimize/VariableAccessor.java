/*
 * Static readers for ApptimizeVar's package-private fields. A null variable throws
 * NullPointerException, and the type may be null.
 */
package com.apptimize;

public class VariableAccessor {

    public static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    public static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    // the experiment that controls the variable is stored under the variable's name
    public static String getExperimentName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    /**
     * Reads the same field as getExperimentName, so a variable's name and its experiment's name
     * always match.
     */
    public static String getVariableName(ApptimizeVar<?> variable) {
        return variable.name;
    }
}
