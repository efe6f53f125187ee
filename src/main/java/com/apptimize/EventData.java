/*
 * Memberless event payload; trackEvent stores the given instance under the data key.
 */
package com.apptimize;

public class EventData {
}
