package com.jalbevio.dnotes.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * True when text equals one of values.
     */
    public static boolean equalsAny(String text, String... values) {
        for (String value : values) {
            if (value.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first part of text that matches regex, or null.
     */
    public static String findMatch(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Splits a list of numbers such as "0,2," into its numbers; empty parts are skipped.
     */
    public static List<Integer> split(String text, String separator) {
        List<Integer> numbers = new ArrayList<>();
        for (String part : text.split(Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                numbers.add(Integer.valueOf(part.trim()));
            }
        }
        return numbers;
    }

    public static Integer[] splitToIntegers(String text, String separator) {
        return split(text, separator).toArray(new Integer[0]);
    }
}
