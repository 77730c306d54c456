/*
 * String helpers for server URLs: adding a missing http scheme, extracting a host name, splitting
 * a configured URL into host, type and key, and stripping credentials or repeated slashes.
 */
package driven.common.util;

import driven.DrivenException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtil {

    public static final String[] ACCEPTABLE = {"http://", "https://"};
    public static final String HTTP = "http://";
    public static final Pattern URL_CONFIG_PATTERN = Pattern.compile("^/(.*)/([a-fA-F0-9]{32})/?$");

    public static String getProtocol(String url) {
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        if (colon != -1 && (slash == -1 || colon < slash)) {
            return url.substring(0, colon);
        }
        return "";
    }

    public static String fixMissingHttpProtocol(String target) {
        return fixMissingProtocol(target, HTTP, ACCEPTABLE);
    }

    protected static String fixMissingProtocol(String target, String fixIfMissing, String[] acceptable) {
        if (target == null) {
            return null;
        }

        for (String protocol : acceptable) {
            if (target.startsWith(protocol)) {
                return target;
            }
        }

        return String.format("%s%s", fixIfMissing, target);
    }


    public static String parseHostname(String uri) {
        if (StringUtil.isEmpty(uri)) {
            return null;
        }

        String[] parts = uri.split("://", 2);
        String result = getLast(parts);

        parts = result.split("/", 2);
        result = parts[0];

        parts = result.split("@", 2);
        result = getLast(parts);

        parts = result.split(":", 2);
        result = parts[0];

        return result;
    }

    protected static String getLast(String[] parts) {
        String result;
        if (parts.length == 2) {
            result = parts[1];
        } else {
            result = parts[0];
        }
        return result;
    }

    public static String[] parseURLConfigProperty(String url, boolean requireKey) {
        // URI.create sits outside the try, so invalid syntax surfaces as IllegalArgumentException,
        // not DrivenException.
        URI uri = URI.create(url);
        try {
            URI host = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null);
            Matcher matcher = URL_CONFIG_PATTERN.matcher(uri.getPath());
            if (requireKey && !matcher.matches()) {
                throw new DrivenException("malformed url value, should match '{http|https}://{host}[:port]/{type}/{api-key}': " + url);
            }

            String type = null;
            String key = null;

            if (matcher.matches()) {
                type = matcher.group(1);
                key = matcher.group(2);
            }

            return new String[]{host.toString(), type, key};
        } catch (URISyntaxException exception) {
            throw new DrivenException("malformed url value, should match '{http|https}://{host}[:port]/{type}/{api-key}': " + url, exception);
        }

    }

    public static String sanitizeUrl(String url) {
        if (url == null) {
            return null;
        }

        return url.replaceAll("(?<=//).*:.*@", "");
    }

    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }

        return url.replaceAll("([^:]/)/+", "$1");
    }


}
