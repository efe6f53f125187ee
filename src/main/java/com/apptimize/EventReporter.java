package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventReporter {

    // reports counted per code
    final Map<EventCode, Integer> b = new HashMap<EventCode, Integer>();

    public void a(EventCode code) {
        Integer count = b.get(code);
        b.put(code, count == null ? 1 : count + 1);
    }
}
