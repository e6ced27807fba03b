package io.lorlato.analysis.java;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stabilizes resolver-specific binding spellings before they enter evidence. */
final class BindingKeys {
    private static final Pattern WINDOWS_PATH = Pattern.compile(
            "(?:[A-Za-z]:\\\\|\\\\\\\\)[^;]*\\\\([^\\\\;~]+)~([^;$<.~\\\\]+)");

    private BindingKeys() {}

    /**
     * Drops the Windows directory prefix in front of a tilde-separated component, and collapses
     * the component to a single name when both sides of the tilde are equal.
     */
    static String stable(String key) {
        // Keys without a backslash cannot match the pattern, so these keys and null come back
        // unchanged.
        if (key == null || key.indexOf('\\') < 0) return key;
        // C:\src\Foo~Foo becomes Foo and C:\src\Foo~Bar becomes Foo~Bar. quoteReplacement keeps
        // "$" and backslashes in names literal.
        return WINDOWS_PATH.matcher(key).replaceAll(match -> Matcher.quoteReplacement(
                match.group(1).equals(match.group(2)) ? match.group(2)
                        : match.group(1) + "~" + match.group(2)));
    }
}
