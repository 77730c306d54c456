package driven.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a stack trace into useful parts [first bracketed field, second bracketed field, message, method]
 *
 */
public class ExceptionTraceUtil {


    /**
     * Splitting on a newline plus any following tabs leaves each frame line starting with "at" but
     * keeps any spaces before it.
     */
    static final Pattern LINE_REGEX = Pattern.compile("\n\t*");
    /**
     * Matches a first line shaped like "Name: [a][b] message", capturing the two bracketed fields
     * and the rest.
     */
    static final Pattern TRACE_REGEX = Pattern.compile("^[^:]*:[ ]\\[([^\\]]*)\\]\\[([^\\]]*)\\] (.*)$");
    static final Pattern CAUSED_BY_REGEX = Pattern.compile("^Caused by: (.*)$");
    static final Pattern METHOD_REGEX = Pattern.compile("^[\\s]*at (.*)$");

    /**
     * Split trace into parts. The result is a string array of four elements: the two bracketed
     * fields of the first line, the message and the method of the frame following it. If a
     * `Caused by:` clause is present, the message and method are taken from the first such clause.
     * If the trace cannot be parsed, all elements are null.
     *
     * @param trace trace to get information from
     * @return one of element can be null, if appropriate part is not found
     */
    public static String[] parse(String trace) {
        String[] result = new String[4];
        try {
            String[] split = LINE_REGEX.split(trace);
            if (split == null || split.length == 0) {
                return result;
            }

            Matcher matcher = TRACE_REGEX.matcher(split[0]);
            if (matcher.find()) {
                result[0] = matcher.group(1);
                result[1] = matcher.group(2);
            }

            // set initial message
            result[2] = split[0];

            // The method comes from the second line, when there is one.
            if (split.length > 1) {
                result[3] = getMethod(split[1]);
            }

            // The first "Caused by:" line wins; the method comes from the line after it, if there
            // is one.
            for (int i = 0; i < split.length; i++) {
                matcher = CAUSED_BY_REGEX.matcher(split[i]);
                if (matcher.find()) {
                    result[2] = matcher.group(1);
                    if (i != split.length - 1) {
                        result[3] = getMethod(split[i + 1]);
                    }
                    return result;
                }
            }

        } catch (Throwable t) {
            // parsing failures leave the remaining parts null
        }
        return result;
    }

    public static String getMethod(String input) {
        Matcher matcher = METHOD_REGEX.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }


}
