/*
 * Counts reports per event code: a code's first report stores 1 and each later report adds one.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventReporter {

    final Map<EventCode, Integer> reportCounts = new HashMap<EventCode, Integer>();

    public void report(EventCode code) {
        Integer count = reportCounts.get(code);
        reportCounts.put(code, count == null ? 1 : count + 1);
    }
}
