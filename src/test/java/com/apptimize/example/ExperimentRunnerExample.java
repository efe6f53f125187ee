/*
 * Shows an app's use of the runner end to end and prints each result. It stores one code-block
 * test and one string variable, registers a listener, runs the test and reads the variable. It
 * then prints the test infos, tracks two events, sets a user attribute, posts a task to each
 * worker and calls flushAll, which is expected to return only after both tasks ran.
 */
package com.apptimize.example;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeScope;
import com.apptimize.ConfigStore;
import com.apptimize.EventData;
import com.apptimize.Experiment;
import com.apptimize.ExperimentRunner;
import com.apptimize.ExperimentStore;
import com.apptimize.SdkCore;
import com.apptimize.StringExperiment;
import com.apptimize.TestDescriptor;
import com.apptimize.Worker;

/**
 * What an app does with the library: run with {@code mvn -q test -Dtest=ExperimentRunnerExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentRunnerExample {

    public static class CheckoutButton extends ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("ran: baseline");
        }

        public void greenButton() {
            System.out.println("ran: greenButton");
        }
    }

    @Test
    public void run() {
        Map<String, Experiment> experiments = new HashMap<String, Experiment>();
        // The stored method is greenButton, so that method runs instead of baseline, and the
        // listener and test info report the variant green.
        experiments.put("checkout", new TestDescriptor("checkout", "greenButton", false, null, "green"));
        experiments.put("welcomeText", new StringExperiment("welcomeText", "string", false, "Hello!", "friendly"));
        Worker primary = new Worker();
        Worker secondary = new Worker();
        ExperimentRunner runner = new ExperimentRunner(new ExperimentStore("user-42", experiments),
                new ConfigStore(), new SdkCore(), RuntimeEnvironment.getApplication(), "my-app-key",
                primary, secondary, new ApptimizeOptions());

        runner.addExperimentListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName) {
                System.out.println("listener: " + experimentName + " ran variant " + variantName);
            }
        });
        runner.runExperiment("checkout", new CheckoutButton());
        // The stored Hello! is expected rather than the default Welcome, since its type matches
        // the variable's string type.
        String welcome = runner.getVariable(new ApptimizeVar<String>("welcomeText", "string", "Welcome"));
        System.out.println("welcomeText: " + welcome);
        // One entry, checkout = green, from the run above.
        for (ApptimizeTestInfo info : runner.getTestInfos().values()) {
            System.out.println("test info: " + info.getTestName() + " = " + info.getVariantName());
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("items", 3);
        runner.trackEvent("purchase", new EventData(), parameters);
        runner.trackDouble("revenue", 19.99);
        // History keys are insertion indexes, so 0L is the purchase and 1L is the revenue event
        // with value 19.99.
        System.out.println("history: " + runner.getEventHistory().size() + " events, "
                + runner.getEventHistory().get(0L).get("name") + " then "
                + runner.getEventHistory().get(1L).get("name") + " " + runner.getEventHistory().get(1L).get("value"));

        runner.setUserAttribute(AttributeScope.USER, "plan", "premium");
        System.out.println("user attributes: " + runner.getUserAttributes(AttributeScope.USER));
        System.out.println("user id: " + runner.getUserId());

        // Each task runs on its worker's own thread, so the two worker lines may print in either
        // order.
        primary.getTaskQueue().post(new Runnable() {
            @Override
            public void run() {
                System.out.println("primary worker: task ran");
            }
        });
        secondary.getTaskQueue().post(new Runnable() {
            @Override
            public void run() {
                System.out.println("secondary worker: task ran");
            }
        });
        // Expected to block until both posted tasks have run, so flushAll returned prints after
        // both worker lines.
        runner.flushAll();
        System.out.println("flushAll returned");
    }
}
