package com.apptimize;

public class VariableAccessor {

    // type
    public static String b(ApptimizeVar<?> variable) {
        return variable.type;
    }

    // default value
    public static Object c(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    // experiment name: the variable's name
    public static String d(ApptimizeVar<?> variable) {
        return variable.name;
    }

    // variable name
    public static String f(ApptimizeVar<?> variable) {
        return variable.name;
    }
}
