package com.apptimize;

public class Experiment {

    // name of the variable or test
    private final String a;
    // baseline: the caller gets the default
    private final boolean g;
    private final Object e;
    // variant name
    private final String c;

    public Experiment(String name, boolean baseline, Object value, String variantName) {
        this.a = name;
        this.g = baseline;
        this.e = value;
        this.c = variantName;
    }

    public String a() {
        return a;
    }

    public boolean g() {
        return g;
    }

    public Object e() {
        return e;
    }

    public String c() {
        return c;
    }
}
