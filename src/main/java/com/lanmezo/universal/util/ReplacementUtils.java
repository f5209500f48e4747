package com.lanmezo.universal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each match of a pattern in a text with what a Replacement gives for it.
 */
public final class ReplacementUtils {

    public interface Replacement {
        /** The text for the match; null keeps the match as it is. */
        String replace(Matcher matcher);
    }

    public static String replace(String text, Pattern pattern, Replacement replacement) {
        final Matcher matcher = pattern.matcher(text);
        final StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            final String value = replacement.replace(matcher);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private ReplacementUtils() {}
}
