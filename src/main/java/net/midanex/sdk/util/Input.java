/*
 * Validation rules for identifiers supplied by callers: each constant compiles its regex once, and
 * isValid requires the whole string to match.
 */
package net.midanex.sdk.util;

import java.util.regex.Pattern;

public enum Input {

    APP_ID("[a-zA-Z0-9]{0,128}"),
    UID("[^&\"#%?, ]{3,128}"),
    DISPLAY_NAME("[^\"\'<>:]{0,128}", true),
    TOKEN("[a-fA-F0-9]{0,128}"),
    PIN("[0-9]{6}"),
    SUFFIX("[a-zA-Z0-9]{1,128}"),
    MPID("[a-zA-Z0-9]{30}"),
    /**
     * Only DISPLAY_NAME and HASH accept null; every other rule rejects it.
     */
    HASH("[a-fA-F0-9]{40}", true);

    public final Pattern pattern;

    private final boolean nullable;

    Input(String pattern) {
        this.pattern = Pattern.compile(pattern);
        this.nullable = false;
    }

    public boolean isValid(String value) {
        if (value == null) {
            return nullable;
        }
        // matches() tests the full string, so the quantifiers act as length limits: PIN accepts
        // exactly six digits, and UID accepts 3 to 128 characters.
        return pattern.matcher(value).matches();
    }

    @Override
    public String toString() {
        return pattern.toString();
    }

    Input(String pattern, boolean nullable) {
        this.pattern = Pattern.compile(pattern);
        this.nullable = nullable;
    }
}
