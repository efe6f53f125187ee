/*
 * Static helpers that build log text from name parts.
 */
package com.apptimize;

public class LogFormatter {

    // The non-null parts, joined in this order
    public static String join(String prefix, String qualifier, String name) {
        StringBuilder builder = new StringBuilder();
        for (final String part : new String[]{prefix, qualifier, name}) {
            // Skipping nulls means join(null, "A", "b") gives "Ab" rather than "nullAb".
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    // The name in double quotes, for a log line
    public static String quote(String name) {
        // String concatenation turns a null name into the word null, so the result is "null" in
        // quotes.
        return "\"" + name + "\"";
    }
}
