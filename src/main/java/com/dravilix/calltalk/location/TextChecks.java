/*
 * Tests whether text carries content. After trimming, null, blank text, "<n/a>" and any casing of
 * "null" all count as empty, so " NULL " fails and "0" passes.
 */
package com.dravilix.calltalk.location;

public class TextChecks {
    public static boolean isMeaningful(String text) {
        return text != null && !text.trim().isEmpty() && !"<n/a>".equals(text.trim()) && !"null".equalsIgnoreCase(text.trim());
    }

    /**
     * Same test applied to any CharSequence through its toString.
     */
    public static boolean isMeaningfulText(CharSequence charSequence) {
        return charSequence != null && !charSequence.toString().trim().isEmpty() && !"<n/a>".equals(charSequence.toString().trim()) && !"null".equalsIgnoreCase(charSequence.toString().trim());
    }
}
