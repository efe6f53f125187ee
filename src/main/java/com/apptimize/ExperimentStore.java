package com.apptimize;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExperimentStore {

    // user id
    private final String i;
    // experiments by the name that the runner looks up
    private final Map<String, Experiment> e;
    // the experiments the user ran
    private final Map<String, ApptimizeTestInfo> q = new HashMap<String, ApptimizeTestInfo>();
    private final List<Apptimize.OnExperimentRunListener> l = new ArrayList<Apptimize.OnExperimentRunListener>();
    // values set under a key
    final Map<String, Object> v = new HashMap<String, Object>();
    // events in the order tracked
    private final Map<Long, Map<String, Object>> c = new LinkedHashMap<Long, Map<String, Object>>();
    private final Map<AttributeScope, Map<String, Object>> s =
            new EnumMap<AttributeScope, Map<String, Object>>(AttributeScope.class);

    public ExperimentStore(String userId, Map<String, Experiment> experiments) {
        this.i = userId;
        this.e = new HashMap<String, Experiment>(experiments);
        for (final AttributeScope scope : AttributeScope.values()) {
            s.put(scope, new HashMap<String, Object>());
        }
    }

    public Experiment b(String name) {
        return e.get(name);
    }

    public void a(String name) {
        e.remove(name);
    }

    // The user ran the experiment under that name
    public void d(String name) {
        final Experiment experiment = e.get(name);
        final String variantName = experiment == null ? null : experiment.getVariantName();
        q.put(name, new ApptimizeTestInfo(name, variantName));
        for (final Apptimize.OnExperimentRunListener listener : l) {
            listener.onExperimentRun(name, variantName);
        }
    }

    public void a(Apptimize.OnExperimentRunListener listener) {
        l.add(listener);
    }

    public Map<String, ApptimizeTestInfo> q() {
        return new HashMap<String, ApptimizeTestInfo>(q);
    }

    public void a(String key, double value) {
        v.put(key, value);
    }

    public void a(String key, Object value) {
        v.put(key, value);
    }

    public void b(String eventName, double value) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("name", eventName);
        event.put("value", value);
        c.put((long) c.size(), event);
    }

    public void b(String eventName, EventData data, Map<String, Object> state) {
        state.put("name", eventName);
        state.put("data", data);
        c.put((long) c.size(), state);
    }

    public Map<Long, Map<String, Object>> c() {
        return new LinkedHashMap<Long, Map<String, Object>>(c);
    }

    public void a(AttributeScope scope, String key, Object value) {
        s.get(scope).put(key, value);
    }

    public void a(AttributeScope scope, Map<String, Object> attributes) {
        s.get(scope).putAll(attributes);
    }

    public void b(AttributeScope scope) {
        s.get(scope).clear();
    }

    public Map<String, Object> a(AttributeScope scope) {
        return new HashMap<String, Object>(s.get(scope));
    }

    public String i() {
        return i;
    }
}
