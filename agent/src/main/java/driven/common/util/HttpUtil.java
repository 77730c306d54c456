package driven.common.util;

public class HttpUtil {

    public static boolean httpCodeShowsServerIsAvailable(int httpStatus) {
        // Redirect codes count as available as well as success codes; 1xx, 4xx and 5xx do not.
        return (httpStatus >= 200 && httpStatus <= 399);  //2xx and 3xx HTTP response codes
    }

}
