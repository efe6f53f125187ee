/*
 * Runs A/B test code and resolves test variables against experiment state held in an
 * ExperimentStore, and reads SDK settings from a Properties table. runExperiment looks up a test's
 * experiment, then invokeTestMethod finds a public no-argument method on the test object by
 * reflection and calls it, falling back to the test's baseline() when the method is missing,
 * declares checked exceptions or cannot be accessed. Runtime exceptions are returned rather than
 * thrown, so callers decide whether to rethrow. getVariable hands out a stored value only after
 * name and type checks pass, otherwise the variable's default. The static helpers check and trim
 * properties against validKeys and translate two settings through fixed maps built when the class
 * loads; most instance methods forward straight to the store.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentRunner {

    /**
     * Filled when the class loads, before the static block below runs, by passing each literal
     * through decodeToChars and then decodeString. Code throughout reads entries by position for
     * log text, property keys and method names, so the order of entries must not change.
     */
    private static final String[] strings = {
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")),
            decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars(""))
    };

    private static final String logTag = ExperimentRunner.class.getSimpleName();

    public static String sdkKey = decodeString(decodeToChars(""));
    /**
     * Unmodifiable view of the accepted property names; validateProperties rejects any key not in
     * it.
     */
    final static Set<String> validKeys;
    /**
     * Unmodifiable lookup used by getEnvironment through lookupMapped; a configured value must be
     * one of its keys and is replaced by the mapped value.
     */
    final static Map<String, String> environmentMap;
    final static Map<String, String> regionMap;

    private final ExperimentStore experimentStore;
    private final ConfigStore configStore;

    private final SdkCore sdkCore;

    private final Context appContext;

    private final String appKey;

    private final Worker primaryWorker;

    private final Worker secondaryWorker;
    private final ApptimizeOptions options;

    /**
     * Stores the collaborators. The two workers are used only by flushAll, while experimentStore
     * backs most of the delegating methods.
     */
    public ExperimentRunner(final ExperimentStore experimentStore,
                            final ConfigStore configStore,
                            final SdkCore sdkCore,
                            Context appContext,
                            String appKey,
                            Worker primaryWorker,
                            Worker secondaryWorker,
                            ApptimizeOptions options) {
        this.experimentStore = experimentStore;
        this.configStore = configStore;
        this.sdkCore = sdkCore;
        this.appContext = appContext;
        this.appKey = appKey;
        this.primaryWorker = primaryWorker;
        this.secondaryWorker = secondaryWorker;
        this.options = options;


        if (SdkCore.c) {
            Logger.c = !Logger.c;
        }
    }

    /**
     * Returns null when the chosen method or the baseline ran without a runtime exception to
     * report, or the RuntimeException that the caller should handle. A null descriptor means the
     * default method name is used and no run is recorded.
     */
    public static RuntimeException invokeTestMethod(final ApptimizeTest test, final TestDescriptor descriptor, final String testName, final ExperimentStore experimentStore) {
        final boolean coreFlag = SdkCore.c;
        String methodName = strings[36];
        try {
            if (descriptor != null) {
                methodName = descriptor.getMethodName();
            }
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included, and here only
                // those with no parameters.
                method = test.getClass().getMethod(methodName);
            } catch (final NoSuchMethodException e) {
                method = null;
                String otherMethodName = null;
                String reportedMethodName = methodName;
                // Retry with an alternative spelling of the method name
                if (methodName.contains(strings[30])) {
                    otherMethodName = methodName.replace(strings[9], strings[17]);
                } else if (methodName.contains(strings[6])) {
                    otherMethodName = methodName.replace(strings[7], strings[25]);
                    // Only in this branch does the warning name the alternate spelling instead of
                    // the original one.
                    reportedMethodName = otherMethodName;
                }
                if (otherMethodName != null) {
                    try {
                        method = test.getClass().getMethod(otherMethodName);
                        methodName = otherMethodName;
                    } catch (final NoSuchMethodException e1) {
                        method = null;
                    }
                }
                // With neither spelling found, the baseline runs and null is returned before
                // anything is recorded in the store.
                if (method == null) {
                    Logger.warn(logTag,
                            strings[32]
                                    + reportedMethodName
                                    + strings[21]
                                    + testName
                                    + strings[13]);
                    methodName = strings[29];
                    test.baseline();
                    return null;
                }
            }
            if (descriptor != null) {
                Logger.debug(logTag,
                        strings[28]
                                + testName
                                + strings[34]
                                + methodName
                                + strings[20]);
            }
            // Check if the method throws only RuntimeExceptions
            for (final Class<?> exceptionType : method.getExceptionTypes()) {
                // Error subclasses are not RuntimeException subtypes either, so a declared Error
                // also leads to the baseline. For example, a method declaring IOException is never
                // invoked.
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.warn(logTag,
                            strings[18]
                                    + methodName
                                    + strings[23]
                                    + testName
                                    + strings[11]);
                    methodName = strings[31];
                    test.baseline();
                    return null;
                }
                if (coreFlag) {
                    break;
                }
            }
            // Recorded before invocation, so a method that then throws still counts as run. The
            // baseline fallbacks above return earlier and record nothing.
            if (descriptor != null && experimentStore != null) {
                experimentStore.recordExperimentRun(LogFormatter.join(strings[15], null, testName));
            }
            try {
                method.invoke(test);
                return null;
            } catch (final IllegalAccessException e) {
                Logger.error(logTag,
                        strings[8]
                                + methodName
                                + strings[24]
                                + testName
                                + strings[22], e);
                methodName = strings[26];
                test.baseline();
                return null;
            } catch (final InvocationTargetException e) {
                // Keep any exception that occurred within the test method so that the
                // caller can handle it
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(logTag,
                            strings[10]
                                    + methodName
                                    + strings[35]
                                    + testName
                                    + strings[37], e);
                    return (RuntimeException) e.getCause();
                }
                // Any other cause, a checked exception or an Error, is logged and dropped, and
                // null is returned as if the call had finished.
                Logger.error(logTag, strings[19] + methodName + strings[14] + testName + strings[16], e);
                return null;
            }
        } catch (final RuntimeException e) {
            Logger.error(logTag, strings[12] + methodName + strings[27] + testName + strings[33], e);
            return e;
        }
    }

    static {

        // Builds the three immutable tables once, after the strings field has been set, since
        // static initialisers run in textual order. Adding equal entries to the set or map
        // collapses them into one.
        Set<String> keys = new HashSet<String>();
        keys.add(decodeString(decodeToChars("")));
        keys.add(decodeString(decodeToChars("")));
        keys.add(decodeString(decodeToChars("")));
        keys.add(decodeString(decodeToChars("")));
        keys.add(decodeString(decodeToChars("")));
        keys.add(decodeString(decodeToChars("")));
        keys.add(decodeString(decodeToChars("")));
        keys.add(decodeString(decodeToChars("")));
        validKeys = Collections.unmodifiableSet(keys);


        Map<String, String> environments = new HashMap<String, String>();
        environments.put(decodeString(decodeToChars("")), decodeString(decodeToChars("")));
        environments.put(decodeString(decodeToChars("")), decodeString(decodeToChars("")));
        environments.put(decodeString(decodeToChars("")), decodeString(decodeToChars("")));
        environments.put(decodeString(decodeToChars("")), decodeString(decodeToChars("")));
        environmentMap = Collections.unmodifiableMap(environments);


        Map<String, String> regionEntries = new HashMap<String, String>();
        regionEntries.put(decodeString(decodeToChars("")), decodeString(decodeToChars("")));
        regionEntries.put(decodeString(decodeToChars("")), decodeString(decodeToChars("")));
        regionEntries.put(decodeString(decodeToChars("")), decodeString(decodeToChars("")));
        regionEntries.put(decodeString(decodeToChars("")), decodeString(decodeToChars("")));
        regionMap = Collections.unmodifiableMap(regionEntries);
    }

    /**
     * Looks the test up by a key joined from a fixed prefix and testName, then delegates to
     * invokeTestMethod. Only a lookup failure short-circuits straight to baseline(), whose own
     * RuntimeException is returned.
     */
    public RuntimeException runExperiment(final String testName, final ApptimizeTest test) {
        TestDescriptor descriptor = null;
        try {
            String name = LogFormatter.join(strings[2], null, testName);
            Experiment experiment = experimentStore.getExperiment(name);
            if (experiment == null) {
                Logger.info(logTag, strings[1] + testName + strings[3]);
            }

            // Only a TestDescriptor supplies a method name. Any other experiment type, or no
            // experiment at all, leaves descriptor null, so invokeTestMethod falls back to the
            // default method name.
            if (experiment != null || SdkCore.c) {
                if (experiment instanceof TestDescriptor) {
                    descriptor = (TestDescriptor) experiment;
                } else {
                    Logger.debug(logTag, strings[4] + testName + strings[5]);
                }
            }
        } catch (Exception e) {
            // Fall back to the baseline if the experiment lookup fails
            Logger.warn(logTag, strings[0], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e1) {
                return e1;
            }
        }
        // Reached with descriptor still null when no TestDescriptor was found, which also skips
        // recording the run.
        return invokeTestMethod(test, descriptor, testName, experimentStore);
    }

    public ExperimentStore getExperimentStore() {
        return experimentStore;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Session state lives in sdkCore, not in the experiment store.
     */
    public SessionState getSessionState() {
        return sdkCore.getSessionState();
    }

    public void removeExperiment(String runningExperimentName) {
        experimentStore.removeExperiment(runningExperimentName);
    }

    public void setDouble(String measurableKey, double measurableValue) {
        experimentStore.setDouble(measurableKey, measurableValue);
    }

    public void trackDouble(String eventName, double eventData) {
        experimentStore.trackDouble(eventName, eventData);
    }

    /**
     * A null parameters map throws NullPointerException from the HashMap copy constructor before
     * anything reaches the store. The copy keeps later edits to the caller's map out of the stored
     * event.
     */
    public void trackEvent(String eventName, EventData eventData, Map<String, Object> parameters) {
        // make a copy of the parameters
        Map<String, Object> localState = new HashMap<String, Object>(parameters);

        experimentStore.trackEvent(eventName, eventData, localState);
    }

    /**
     * Checks run in order: experiment exists, its name equals the variable's name, then, when the
     * variable declares a type, the experiment is a StringExperiment with the same type. Any
     * failed check returns the default, and the name and type failures are also reported to the
     * event reporter.
     */
    public <T> T getVariable(final ApptimizeVar<T> variable) {
        final boolean coreFlag = SdkCore.c;
        Object defaultVariableValue = VariableAccessor.getDefaultValue(variable);

        final String experimentName = VariableAccessor.getExperimentName(variable);

        Experiment test = experimentStore.getExperiment(experimentName);
        if (test == null) {
            Logger.info(logTag,
                    strings[41] + LogFormatter.quote(experimentName) + strings[47]);
            // The cast to T is unchecked, so a mismatched value only fails with ClassCastException
            // where the caller uses the result.
            return (T) defaultVariableValue;
        }

        final String varName = VariableAccessor.getVariableName(variable);
        if (!test.getName().equals(varName)) {
            Logger.warn(logTag,
                    strings[48] + LogFormatter.quote(experimentName) + strings[45]
                            + test.getName() + strings[44]);

            sdkCore.getEventReporter().report(EventCode.f);

            return (T) defaultVariableValue;
        }

        final String varType = VariableAccessor.getType(variable);

        // Check to see if type matches variable's type
        if (varType != null) {
            if (!(test instanceof StringExperiment)) {
                Logger.warn(logTag,
                        strings[39]
                                + LogFormatter.quote(experimentName) + strings[49]);
                sdkCore.getEventReporter().report(EventCode.f);
                return (T) defaultVariableValue;
            }
            String stringType = ((StringExperiment) test).getType();

            if (!varType.equals(stringType)) {
                Logger.warn(logTag,
                        strings[43] + LogFormatter.quote(experimentName) + strings[46] + stringType + strings[40]);
                sdkCore.getEventReporter().report(EventCode.f);
                return (T) defaultVariableValue;
            }
        }

        // Recorded only after every check has passed, so mismatched lookups are never counted as
        // runs.
        experimentStore.recordExperimentRun(experimentName);

        Object returnValue;
        // A baseline experiment yields the variable's own default; any other experiment yields its
        // stored value.
        if (test.isBaseline()) {
            returnValue = defaultVariableValue;
            if (coreFlag) {
                returnValue = test.getValue();
            }
        } else {

            returnValue = test.getValue();
        }

        Logger.debug(logTag,
                strings[42] + LogFormatter.quote(experimentName) + strings[38] + returnValue);
        if (!Logger.c) {
            return (T) returnValue;
        }
        SdkCore.c = !coreFlag;
        return (T) returnValue;
    }

    public void setValue(String key, Object value) {
        experimentStore.setValue(key, value);
    }

    public void setUserAttribute(AttributeScope scope, String key, Object value) {
        experimentStore.setUserAttribute(scope, key, value);
    }

    public void setUserAttributes(AttributeScope scope, Map<String, Object> attributes) {
        experimentStore.setUserAttributes(scope, attributes);
    }

    public void removeUserAttribute(AttributeScope scope) {
        // Clears every attribute in the given scope, not a single key.
        experimentStore.clearUserAttributes(scope);
    }

    public Map<String, Object> getUserAttributes(AttributeScope scope) {
        return experimentStore.getUserAttributes(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return experimentStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getEventHistory() {
        return experimentStore.getEventHistory();
    }

    public String getUserId() {
        return experimentStore.getUserId();
    }

    public void addExperimentListener(Apptimize.OnExperimentRunListener experimentListener) {
        experimentStore.addExperimentListener(experimentListener);
    }


    /**
     * Check to be sure all keys are valid and have values, and trim the values.
     *
     * @param config the configuration object to test
     */
    public static void validateProperties(Properties config) {
        // propertyNames also lists keys inherited from a defaults table. getProperty returns null
        // when a value is not a String, which is rejected the same way as an unknown key, with the
        // property name appended to the message.
        for (Enumeration e = config.propertyNames(); e.hasMoreElements(); ) {
            String property = (String) e.nextElement();
            String value = config.getProperty(property);
            if (value == null || !validKeys.contains(property)) {
                throw new ConfigException(strings[52]
                        + property);
            }
            // The trimmed value is written to this table itself, even for a key that came from the
            // defaults, so later lookups such as lookupMapped see values without surrounding
            // spaces.
            config.setProperty(property, value.trim());
            if (SdkCore.c) {
                break;
            }
        }
    }

    /**
     * Get and validate the environment string from the properties
     */
    public static String getEnvironment(Properties config) {
        // When the table contains the key strings[58], the value read is returned untranslated;
        // otherwise environmentMap translation applies and null means the setting is absent.
        if (config.containsKey(strings[58])) {
            return config.getProperty(strings[60]);
        }
        return lookupMapped(config, strings[59], environmentMap);
    }

    /**
     * Get and validate the region string from the properties
     *
     * @param config The Apptimize properties
     */
    public static String getRegion(Properties config) {
        // Same pattern as getEnvironment, but translating through regionMap.
        if (config.containsKey(strings[65])) {
            return config.getProperty(strings[63]);
        }
        return lookupMapped(config, strings[64], regionMap);
    }

    /**
     * Returns the raw value only when the checked key is present; otherwise null.
     */
    public static String getCustomId(Properties config) {
        if (config.containsKey(strings[57])) {
            return config.getProperty(strings[56]);
        }
        return null;
    }

    /**
     * Returns null when the property is absent. A present value must match a map key exactly, so a
     * value with stray spaces or a different case throws ConfigException naming the property and
     * value unless validateProperties trimmed it first.
     */
    private static String lookupMapped(final Properties properties, final String propertyName,
                                       final Map<String, String> valueMap) {

        if (properties.containsKey(propertyName)) {
            String value = properties.getProperty(propertyName);
            if (!valueMap.containsKey(value)) {
                throw new ConfigException(strings[51] + propertyName
                        + strings[50] + value);
            }
            return valueMap.get(value);
        }
        return null;
    }

    public static Long getOptionalLong(final Properties config) throws ConfigException {
        final String valueStr = config.getProperty(strings[54]);
        if (valueStr != null) {
            try {
                // Long.parseLong rejects surrounding spaces and out-of-range input: "42" gives 42,
                // while " 42" or "9223372036854775808" both become ConfigException, and the
                // original cause is not attached.
                return Long.parseLong(valueStr);
            } catch (final NumberFormatException e) {
                throw new ConfigException(strings[55]);
            }
        }
        return null;
    }

    public static Boolean getOptionalBoolean(final Properties properties) {
        final String value = properties.getProperty(strings[53]);
        if (value != null) {
            // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" gives false. An
            // absent key gives null, letting callers tell unset from false.
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String getStringProperty(final Properties properties) {
        return properties.getProperty(strings[62]);
    }

    public static boolean getBooleanFlag(final Properties properties) {
        final String value = properties.getProperty(strings[61]);
        if (value != null) {
            // Same parsing as getOptionalBoolean, but an absent key counts as false.
            return Boolean.valueOf(value);
        }
        return false;
    }


    /**
     * The primary queue is always flushed before the secondary one.
     */
    public void flushAll() {
        primaryWorker.getTaskQueue().flush();
        secondaryWorker.getTaskQueue().flush();

    }

    public Context getAppContext() {
        return appContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * Because the descriptor is non-null, its methodName is tried first and the run is recorded in
     * experimentStore before invocation.
     */
    public RuntimeException runTestByName(final ApptimizeTest test, final String testName, final String methodName) {
        return invokeTestMethod(test,
                new TestDescriptor(testName, methodName, false, null, null),
                testName,
                experimentStore);
    }

    // First stage of decoding an obfuscated string constant
    private static char[] decodeToChars(String str) {
        char[] chars = str.toCharArray();
        int length;
        do {
            length = chars.length;
            // Empty arrays and arrays of two or more chars come back unchanged; only a one-char
            // array falls through and has its single char XORed.
            if (length == 0 || length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x3F;
        return chars;
    }

    // Second stage of decoding an obfuscated string constant
    private static String decodeString(char[] str) {
        // Works in place on the passed array: each char is XORed with one of five fixed constants
        // picked by its index mod 5, so index 7 uses the case 2 constant. An empty array passes
        // through unchanged.
        for (int i = 0, strLen = str.length; i < strLen; i++) {
            switch (i % 5) {
                case 0:
                    str[i] ^= 0x14;
                    break;
                case 1:
                    str[i] ^= 0x07;
                    break;
                case 2:
                    str[i] ^= 0x67;
                    break;
                case 3:
                    str[i] ^= 0x63;
                    break;
                default:
                    str[i] ^= 0x3F;
            }
        }
        // Interning makes equal decoded results share one String instance.
        return new String(str).intern();
    }

}
