/*
 * Formats millisecond durations as zero-padded clock strings. formatDurationFromMillis picks the
 * shortest of three layouts that still shows the largest non-zero unit.
 */
package driven.common.util;

public class TimeUtil {


    public static String formatDurationFromMillis(long duration) {
        // Whole days and hours decide the layout. 90,061,001 ms is one day and gives
        // "01:01:01:01.001". 3,723,004 ms is one hour and gives "01:02:03.004". Anything under an
        // hour gives minutes:seconds.millis.
        if (duration / 1000 / 60 / 60 / 24 > 0){
            return formatDurationDHMSms(duration);
        }
        else if (duration / 1000 / 60 / 60 > 0){
            return formatDurationHMSms(duration);
        }
        else{
            return formatDurationMSms(duration);
        }
    }

    public static String formatShortDurationMSms(long duration) {
        
        long ms = duration % 1000;
        long durationSeconds = duration / 1000;
        long seconds = durationSeconds % 60;
        // Minutes are not wrapped at 60, so 65,250 ms gives "01:05.250". Under a minute the
        // minutes are dropped, so 5,250 ms gives "05.250".
        long minutes = (durationSeconds / 60) ;

        if (minutes == 0){
            return String.format("%02d.%03d", seconds, ms);
        } else {
            return String.format("%02d:%02d.%03d", minutes, seconds, ms);
        }
    }

    public static String formatDurationMSms(long duration) {
        long ms = duration % 1000;
        long durationSeconds = duration / 1000;
        long seconds = durationSeconds % 60;
        long minutes = (durationSeconds / 60);

        return String.format("%02d:%02d.%03d", minutes, seconds, ms);
    }

    public static String formatDurationHMSms(long duration) {
        long ms = duration % 1000;
        long durationSeconds = duration / 1000;
        long seconds = durationSeconds % 60;
        long minutes = (durationSeconds / 60) % 60;
        long hours = (durationSeconds / 60) / 60;

        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
    }

    public static String formatDurationDHMSms(long duration) {
        long ms = duration % 1000;
        long durationSeconds = duration / 1000;
        long seconds = durationSeconds % 60;
        long minutes = (durationSeconds / 60) % 60;
        long hours = (durationSeconds / 60) / 60 % 24;
        // Hours wrap at 24 here, and the whole days become the leading field.
        long days = (durationSeconds / 60 / 60) / 24;

        return String.format("%02d:%02d:%02d:%02d.%03d", days, hours, minutes, seconds, ms);
    }

}
