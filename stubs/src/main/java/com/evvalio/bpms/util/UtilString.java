// Stand-in for the platform: string checks.
package com.evvalio.bpms.util;

public class UtilString {
    private final String value;

    public UtilString(String value) {
        this.value = value;
    }

    /** the parts of the value between the separators (a null value gives none) */
    public java.util.List<String> split(String separator) {
        java.util.List<String> l = new java.util.ArrayList<>();
        if (value != null) {
            l.addAll(java.util.Arrays.asList(value.split(java.util.regex.Pattern.quote(separator), -1)));
        }
        return l;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** a value (e.g. a JSON object) whose text is empty */
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }

    /** a null or empty collection */
    public static boolean isEmpty(java.util.Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmptyByTrim(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** the text with every occurrence of s replaced by t */
    public String replace(String s, String t) {
        return value == null ? null : value.replace(s, t);
    }

    /** the values joined by the separator */
    public static String join(java.util.Collection<String> values, String separator) {
        return values == null ? "" : String.join(separator, values);
    }
}
