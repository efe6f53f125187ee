/*
 * Exercises ExperimentRunner under Robolectric, which supplies the application context, with a
 * real ExperimentStore, SdkCore and two Workers. setUp stores nine experiments that cover each
 * path: a callable variant, a missing method, a method declaring a checked exception, a throwing
 * method, and variables that match or mismatch by baseline flag, name, class or type. The tests
 * check code-block runs, variable lookups, how values, events and attributes pass through to the
 * store, listener callbacks, configuration parsing, and flushAll waiting on both workers.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentRunnerTest {

    /**
     * Records each method that ran, in order, so a test can compare the exact sequence of variant
     * and baseline calls.
     */
    static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void greenButton() {
            ran.add("greenButton");
        }

        /**
         * Declares a checked exception; the tests expect the runner to treat such a variant as
         * unusable and run baseline instead.
         */
        public void declaresChecked() throws Exception {
            ran.add("declaresChecked");
        }

        /**
         * Throws, so a test can check that the runner returns a variant's runtime exception
         * instead of propagating it.
         */
        public void fails() {
            throw new IllegalStateException("variant failed");
        }
    }

    private final Checkout test = new Checkout();
    private final List<String> heard = new ArrayList<String>();
    private SdkCore core;
    private Worker primary;
    private Worker secondary;
    private ExperimentRunner runner;

    @Before
    public void setUp() {
        Map<String, Experiment> experiments = new HashMap<String, Experiment>();
        // The key, method name and variant name here produce the listener's checkout/green and the
        // test info checked later.
        experiments.put("checkout", new TestDescriptor("checkout", "greenButton", false, null, "green"));
        // Names a method that Checkout lacks, to drive the baseline fallback.
        experiments.put("noMethod", new TestDescriptor("noMethod", "missing", false, null, "v"));
        experiments.put("checked", new TestDescriptor("checked", "declaresChecked", false, null, "v"));
        experiments.put("failing", new TestDescriptor("failing", "fails", false, null, "v"));
        experiments.put("color", new StringExperiment("color", "string", false, "blue", "blueVariant"));
        // The baseline flag is set, so getVariable is expected to give the caller's default small,
        // not the stored large.
        experiments.put("size", new StringExperiment("size", "string", true, "large", "control"));
        // Stored under shape but named circle; the tests expect the default square for this
        // mismatch.
        experiments.put("shape", new StringExperiment("circle", "string", false, "round", "v"));
        // A plain Experiment, not a StringExperiment, so it carries no type; the default y is
        // expected.
        experiments.put("plain", new Experiment("plain", false, "x", "v"));
        // Its type is int while the variable asks for string, so the default 0 is expected instead
        // of the stored 3.
        experiments.put("count", new StringExperiment("count", "int", false, 3, "v"));
        core = new SdkCore();
        primary = new Worker();
        secondary = new Worker();
        // Both workers are passed in so that flushAll can be checked against their queues.
        runner = new ExperimentRunner(new ExperimentStore("user-1", experiments), new ConfigStore(), core,
                RuntimeEnvironment.getApplication(), "app-key", primary, secondary, new ApptimizeOptions());
    }

    @Test
    public void runExperimentRunsTheStoredVariantOrTheBaseline() {
        // The stored variant runs only greenButton, and an unstored name runs baseline; with
        // nothing thrown, both calls return null.
        assertNull(runner.runExperiment("checkout", test));
        assertNull(runner.runExperiment("notStored", test));
        assertEquals(List.of("greenButton", "baseline"), test.ran);
    }

    @Test
    public void runTestByNameRunsTheNamedMethod() {
        // Runs the named method directly, with no experiment stored under adHoc.
        assertNull(runner.runTestByName(test, "adHoc", "greenButton"));
        assertEquals(List.of("greenButton"), test.ran);
    }

    @Test
    public void getVariableReturnsTheStoredValue() {
        assertEquals("blue", runner.getVariable(new ApptimizeVar<String>("color", "string", "red")));
    }

    @Test
    public void removedExperimentFallsBackToBaseline() {
        // Once removed, the name finds no experiment, so only baseline runs.
        runner.removeExperiment("checkout");
        runner.runExperiment("checkout", test);
        assertEquals(List.of("baseline"), test.ran);
    }

    @Test
    public void setValueAndSetDoubleStandInTheStore() {
        runner.setValue("plan", "gold");
        runner.setDouble("score", 2.5);
        // values is package-private, so the test reads the store's map directly to see what the
        // runner passed through.
        assertEquals("gold", runner.getExperimentStore().values.get("plan"));
        assertEquals(2.5, runner.getExperimentStore().values.get("score"));
    }

    @Test
    public void trackedEventsComeBackInOrder() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("item", "book");
        EventData data = new EventData();
        // Three events in the order revenue, purchase, revenue, expected back under keys 0, 1 and
        // 2.
        runner.trackDouble("revenue", 9.5);
        runner.trackEvent("purchase", data, parameters);
        runner.trackDouble("revenue", 1.0);

        List<Map<String, Object>> history = new ArrayList<Map<String, Object>>(runner.getEventHistory().values());
        assertEquals(3, history.size());
        assertEquals("revenue", history.get(0).get("name"));
        assertEquals(9.5, history.get(0).get("value"));
        assertEquals("purchase", history.get(1).get("name"));
        // The payload is kept by reference, not copied.
        assertSame(data, history.get(1).get("data"));
        // The parameters' own entries sit in the event beside name and data.
        assertEquals("book", history.get(1).get("item"));
        assertEquals(1.0, history.get(2).get("value"));
        // The caller's map must come back holding only its item entry, with no name or data added.
        assertEquals(Map.of("item", "book"), parameters);
    }

    @Test
    public void userAttributesAreKeptPerScope() {
        runner.setUserAttribute(AttributeScope.USER, "age", 30);
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("screen", "home");
        session.put("visits", 2);
        runner.setUserAttributes(AttributeScope.SESSION, session);
        // Each scope keeps only its own entries: USER holds age, and SESSION holds both session
        // keys.
        assertEquals(Map.of("age", 30), runner.getUserAttributes(AttributeScope.USER));
        assertEquals(session, runner.getUserAttributes(AttributeScope.SESSION));

        // Takes only a scope and is expected to empty that whole scope, while USER keeps its
        // entry.
        runner.removeUserAttribute(AttributeScope.SESSION);
        assertTrue(runner.getUserAttributes(AttributeScope.SESSION).isEmpty());
        assertEquals(Map.of("age", 30), runner.getUserAttributes(AttributeScope.USER));
    }

    @Test
    public void listenerAndTestInfosHearTheRun() {
        runner.addExperimentListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName) {
                // Records experiment and variant as name/variant, for instance checkout/green.
                heard.add(experimentName + "/" + variantName);
            }
        });
        runner.runExperiment("checkout", test);
        // The listener hears the variant name green, from the stored TestDescriptor.
        assertEquals(List.of("checkout/green"), heard);
        ApptimizeTestInfo info = runner.getTestInfos().get("checkout");
        assertEquals("checkout", info.getTestName());
        assertEquals("green", info.getVariantName());
    }

    @Test
    public void getUserIdIsTheStoresUser() {
        assertEquals("user-1", runner.getUserId());
    }

    @Test
    public void configurationCallsReadTheTrimmedProperty() {
        // The property names are hidden constants, empty in this source
        Properties config = new Properties();
        // Spaces on both sides of the value show each getter's trimming in the expected 42.
        config.setProperty("", " 42 ");
        ExperimentRunner.validateProperties(config);
        assertEquals("42", ExperimentRunner.getEnvironment(config));
        assertEquals("42", ExperimentRunner.getRegion(config));
        assertEquals("42", ExperimentRunner.getCustomId(config));
        // The trimmed text is parsed into a Long.
        assertEquals(Long.valueOf(42), ExperimentRunner.getOptionalLong(config));
        assertEquals("42", ExperimentRunner.getStringProperty(config));

        // Overwrites the same property so the boolean getters read true.
        config.setProperty("", "true");
        assertEquals(Boolean.TRUE, ExperimentRunner.getOptionalBoolean(config));
        assertTrue(ExperimentRunner.getBooleanFlag(config));
    }

    @Test
    public void flushAllWaitsForBothWorkers() {
        // Counts only tasks that ran on a thread other than the test's, which shows they ran on
        // the workers.
        final AtomicInteger done = new AtomicInteger();
        final Thread caller = Thread.currentThread();
        for (final Worker worker : new Worker[]{primary, secondary}) {
            worker.getTaskQueue().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each task is still sleeping when flushAll is called, so a count of 2
                        // shows that flushAll waited for both.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupted task returns without counting, which leaves the count
                        // below 2.
                        return;
                    }
                    if (Thread.currentThread() != caller) {
                        done.incrementAndGet();
                    }
                }
            });
        }
        runner.flushAll();
        assertEquals(2, done.get());
    }

    @Test
    public void unusableVariantMethodsFallBackToBaseline() {
        // A missing method and a method declaring a checked exception both fall back, so ran ends
        // as baseline twice.
        runner.runExperiment("noMethod", test);
        runner.runExperiment("checked", test);
        assertEquals(List.of("baseline", "baseline"), test.ran);
    }

    @Test
    public void exceptionOfAVariantIsReturned() {
        // The variant's exception comes back as the return value, so its class and message can be
        // checked.
        RuntimeException returned = runner.runExperiment("failing", test);
        assertTrue(returned instanceof IllegalStateException);
        assertEquals("variant failed", returned.getMessage());
    }

    @Test
    public void variablesGetTheirDefaultWhenTheExperimentDoesNotFit() {
        assertEquals("red", runner.getVariable(new ApptimizeVar<String>("missing", "string", "red")));
        assertEquals("small", runner.getVariable(new ApptimizeVar<String>("size", "string", "small")));
        assertEquals("square", runner.getVariable(new ApptimizeVar<String>("shape", "string", "square")));
        // After the first three lookups, exactly one report has been counted under this code.
        assertEquals(Integer.valueOf(1), core.getEventReporter().reportCounts.get(EventCode.f));
        assertEquals("y", runner.getVariable(new ApptimizeVar<String>("plain", "string", "y")));
        assertEquals(Integer.valueOf(0), runner.getVariable(new ApptimizeVar<Integer>("count", "string", 0)));
        // The plain and count lookups add two more reports, bringing the count to three.
        assertEquals(Integer.valueOf(3), core.getEventReporter().reportCounts.get(EventCode.f));
    }

    @Test
    public void badOrAbsentPropertiesAreRefusedOrEmpty() {
        Properties config = new Properties();
        // With no properties set, every getter gives null and the flag gives false.
        assertNull(ExperimentRunner.getEnvironment(config));
        assertNull(ExperimentRunner.getRegion(config));
        assertNull(ExperimentRunner.getCustomId(config));
        assertNull(ExperimentRunner.getOptionalLong(config));
        assertNull(ExperimentRunner.getOptionalBoolean(config));
        assertNull(ExperimentRunner.getStringProperty(config));
        assertFalse(ExperimentRunner.getBooleanFlag(config));

        // A value that isn't a number must raise ConfigException rather than give null.
        config.setProperty("", "many");
        try {
            ExperimentRunner.getOptionalLong(config);
            fail("a value that is no number");
        } catch (ConfigException expected) {
        }
        // Any property name that isn't recognised makes validateProperties throw.
        config.setProperty("unknown", "1");
        try {
            ExperimentRunner.validateProperties(config);
            fail("an unknown property name");
        } catch (ConfigException expected) {
        }
    }
}
