/*
 * Holds one user's experiments together with the records kept about them: which tests ran and with
 * which variant, values set by key, tracked events in order, and attributes split by scope.
 * Recording a run by name first stores its test info and then notifies the listeners in the order
 * they were added. Getters for test infos, event history and attributes return new outer maps, so
 * callers can't change the store through them. The entries inside those maps are still shared with
 * the store.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExperimentStore {

    private final String userId;
    // experiments by the name that the runner looks up
    private final Map<String, Experiment> experiments;
    // the experiments the user ran
    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();
    private final List<Apptimize.OnExperimentRunListener> listeners = new ArrayList<Apptimize.OnExperimentRunListener>();
    // values set under a key
    final Map<String, Object> values = new HashMap<String, Object>();
    // events in the order tracked
    private final Map<Long, Map<String, Object>> eventHistory = new LinkedHashMap<Long, Map<String, Object>>();
    private final Map<AttributeScope, Map<String, Object>> userAttributes =
            new EnumMap<AttributeScope, Map<String, Object>>(AttributeScope.class);

    public ExperimentStore(String userId, Map<String, Experiment> experiments) {
        this.userId = userId;
        // Copies the caller's map, so removeExperiment never changes the map the store was built
        // from, and later changes to that map never reach the store.
        this.experiments = new HashMap<String, Experiment>(experiments);
        // Gives every scope its own map up front, so the attribute methods can call get(scope)
        // without a null check; a null scope still finds no map and throws NullPointerException.
        for (final AttributeScope scope : AttributeScope.values()) {
            userAttributes.put(scope, new HashMap<String, Object>());
        }
    }

    public Experiment getExperiment(String name) {
        return experiments.get(name);
    }

    public void removeExperiment(String name) {
        experiments.remove(name);
    }

    // The user ran the experiment under that name
    public void recordExperimentRun(String name) {
        final Experiment experiment = experiments.get(name);
        // A name with no stored experiment is still recorded and still reaches the listeners, with
        // a null variant, as in a run that fell back to baseline.
        final String variantName = experiment == null ? null : experiment.getVariantName();
        // A second run of the same name replaces the earlier info, so only the latest variant is
        // kept per name.
        testInfos.put(name, new ApptimizeTestInfo(name, variantName));
        // Listeners run one after another on the calling thread, after the info is stored, so a
        // listener that reads getTestInfos already sees this run.
        for (final Apptimize.OnExperimentRunListener listener : listeners) {
            listener.onExperimentRun(name, variantName);
        }
    }

    public void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
        listeners.add(listener);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return new HashMap<String, ApptimizeTestInfo>(testInfos);
    }

    public void setDouble(String key, double value) {
        values.put(key, value);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public void trackDouble(String eventName, double value) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("name", eventName);
        event.put("value", value);
        // The key is the history size before insertion, so events get 0, 1, 2 in order, and the
        // LinkedHashMap keeps them in that order.
        eventHistory.put((long) eventHistory.size(), event);
    }

    public void trackEvent(String eventName, EventData data, Map<String, Object> state) {
        // The caller's map itself becomes the stored event; its own keys sit beside name and data,
        // and any existing name or data key is overwritten.
        state.put("name", eventName);
        state.put("data", data);
        eventHistory.put((long) eventHistory.size(), state);
    }

    public Map<Long, Map<String, Object>> getEventHistory() {
        // Only the outer map is copied; each event map inside is the same object the store holds.
        return new LinkedHashMap<Long, Map<String, Object>>(eventHistory);
    }

    public void setUserAttribute(AttributeScope scope, String key, Object value) {
        userAttributes.get(scope).put(key, value);
    }

    public void setUserAttributes(AttributeScope scope, Map<String, Object> attributes) {
        // Adds to the scope's existing entries, overwriting equal keys, without removing other
        // keys.
        userAttributes.get(scope).putAll(attributes);
    }

    public void clearUserAttributes(AttributeScope scope) {
        // Empties only this scope; the other scope's attributes stay.
        userAttributes.get(scope).clear();
    }

    public Map<String, Object> getUserAttributes(AttributeScope scope) {
        return new HashMap<String, Object>(userAttributes.get(scope));
    }

    public String getUserId() {
        return userId;
    }
}
