/*
 * Defines value checks as subclasses of one abstract base. Instances come from the static factory
 * methods, because the constructors are package-private. Each isValid takes an untyped Object. The
 * Boolean, Integer and Long checks are exact instanceof tests, so an Integer fails ofLong and null
 * fails all three. The enum check tests set membership and ignore accepts anything, while the JSON
 * and regex checks cast the value to String. toString names the validator and includes its allowed
 * values or pattern where it has one.
 */
package com.lanmezo.universal.model;

import java.util.EnumSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Validator {

    public static class BooleanValidator extends Validator {

        BooleanValidator() {
        }

        @Override
        public boolean isValid(Object value) {
            return value instanceof Boolean;
        }

        @Override
        public String toString() {
            return "BooleanValidator{}";
        }
    }

    public static class EnumValidator extends Validator {
        private final EnumSet<?> values;

        EnumValidator(EnumSet<?> values) {
            this.values = values;
        }

        @Override
        public boolean isValid(Object value) {
            // Plain membership: null, or a constant of another enum type, is simply not contained
            // and yields false.
            return values.contains(value);
        }

        @Override
        public String toString() {
            return "EnumValidator{" +
                    "values=" + values +
                    '}';
        }

        /**
         * Hands out a copy, so callers can't alter the set this validator checks against.
         */
        public EnumSet<?> values() {
            return EnumSet.copyOf(values);
        }
    }

    static class IgnoreValidator extends Validator {

        @Override
        public boolean isValid(Object value) {
            return true;
        }

        @Override
        public String toString() {
            return "IgnoreValidator{}";
        }
    }

    public static class IntegerValidator extends Validator {

        IntegerValidator() {
        }

        @Override
        public boolean isValid(Object value) {
            return value instanceof Integer;
        }

        @Override
        public String toString() {
            return "IntegerValidator{}";
        }
    }

    public static class JsonValidator extends Validator {

	public enum Type {
	    OBJECT,
	    ARRAY
	}

	private final Type type;

	JsonValidator(Type type) {
	    this.type = type;
	}

        @Override
        public boolean isValid(Object value) {
	    // Null and the empty string fail before any parsing. The value must be a String or null,
	    // since it is cast.
	    if (value == null || ((String) value).isEmpty()) {
		return false;
	    }
	    try {
		// Parsing is the check, and a JSONException means invalid. Example: "[1,2]" passes for
		// ARRAY but fails for OBJECT.
		switch (type) {
		case OBJECT:
		    new JSONObject((String) value);
		    break;
		case ARRAY:
		    new JSONArray((String) value);
		    break;
		default:
		    break;
		}
		return true;
	    } catch (JSONException e) {
		return false;
	    }
        }

	public Type type() {
	    return type;
	}

	@Override
        public String toString() {
	    return "JsonValidator{}";
	}
    }

    public static class LongValidator extends Validator {

	LongValidator() {
	}

        @Override
        public boolean isValid(Object value) {
            return value instanceof Long;
        }

        @Override
        public String toString() {
            return "LongValidator{}";
        }
    }

    public static class RegexValidator extends Validator {
        private final String regex;

        RegexValidator(String regex) {
            this.regex = regex;
        }

        @Override
        public boolean isValid(Object value) {
            // Pattern.matches requires the whole string to match, so "ab" fails the pattern "a".
            // The pattern is compiled on every call, and the value must be a String.
            return Pattern.matches(regex, (String) value);
        }

        public String regex() {
            return this.regex;
        }

        @Override
        public String toString() {
            return "RegexValidator{" +
                    "regex='" + regex + '\'' +
                    '}';
        }
    }

    public static Validator ignore() {
        return new IgnoreValidator();
    }

    public static Validator ofBoolean() {
        return new BooleanValidator();
    }

    public static Validator ofEnum(EnumSet<?> values) {
        return new EnumValidator(values);
    }

    public static Validator ofInteger() {
        return new IntegerValidator();
    }

    public static Validator ofJson(JsonValidator.Type type) {
	return new JsonValidator(type);
    }

    public static Validator ofLong() {
	return new LongValidator();
    }

    public static Validator ofRegex(String pattern) {
	return new RegexValidator(pattern);
    }

    /**
     * Each subclass decides acceptance from the raw value alone, with no type conversion.
     */
    public abstract boolean isValid(Object value);

    @Override
    public abstract String toString();
}
