/*
 * Builds the regex one glob character at a time and quotes each literal with Pattern.quote, so
 * regex metacharacters stay literal. inSet tracks an open '[', and inGroup counts how deeply '{'
 * groups are nested. No anchors are added: "*.{jar,zip}" becomes .* followed by a quoted dot and
 * (?:jar|zip) with each letter quoted.
 */
package driven.common.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Turns a shell glob into a regular expression: '*' any run of characters, '?' one character,
 * '[abc]', '[a-z]' and '[!abc]' (or '[^abc]') character sets, '{a,b}' alternatives, and '\' to
 * take the next character literally. Every other character stands for itself.
 */
public class GlobPattern {

    public static Pattern compile(String glob) {
        StringBuilder regex = new StringBuilder();
        boolean inSet = false;
        int inGroup = 0;

        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);

            if (c == '\\') {
                // A trailing backslash has nothing to escape and is rejected, with the error's
                // index at the end of the glob.
                if (++i == glob.length()) {
                    throw new PatternSyntaxException("missing escaped character", glob, i);
                }
                regex.append(Pattern.quote(String.valueOf(glob.charAt(i))));
            } else if (inSet) {
                // Inside a set, characters are copied as they are, except '[' and '&', which are
                // escaped so that Java's regex doesn't read them as nested sets or intersections;
                // a range such as a-z passes through unchanged.
                if (c == ']') {
                    inSet = false;
                } else if (c == '[' || c == '&' || c == '\\') {
                    regex.append('\\');
                }
                regex.append(c);
            } else if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else if (c == '[') {
                inSet = true;
                regex.append('[');
                // A '!' or '^' right after '[' negates the set and is consumed here.
                if (i + 1 < glob.length() && (glob.charAt(i + 1) == '!' || glob.charAt(i + 1) == '^')) {
                    regex.append('^');
                    i++;
                }
            } else if (c == '{') {
                inGroup++;
                regex.append("(?:");
            } else if (c == '}' && inGroup > 0) {
                inGroup--;
                regex.append(')');
            } else if (c == ',' && inGroup > 0) {
                regex.append('|');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }

        // Both errors report the end of the glob as their index.
        if (inSet) {
            throw new PatternSyntaxException("unclosed character set", glob, glob.length());
        }
        if (inGroup > 0) {
            throw new PatternSyntaxException("unclosed group", glob, glob.length());
        }

        return Pattern.compile(regex.toString());
    }
}
