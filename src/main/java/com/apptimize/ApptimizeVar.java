/*
 * Describes a variable by name, optional type and default. The fields are package-private and are
 * read through VariableAccessor.
 */
package com.apptimize;

public class ApptimizeVar<T> {

    final String name;
    // may be null
    final String type;
    final T defaultValue;

    public ApptimizeVar(String name, String type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
