/*
 * Formats a count of seconds, or the span between two millisecond timestamps, as hours, minutes
 * and seconds, each zero-padded to two digits.
 */
package pk.ixvator.app.util;

public class Duration
{
    public static String getDurationString(int duration)
    {
        int hours = 0;
        if (duration >= 3600)
        {
            // Example: 3725 seconds gives 1 hour with 125 left, then 2 minutes and 5 seconds, so
            // "01:02:05"; 100 hours or more prints three or more hour digits.
            hours = duration / 60 / 60;
            duration -= (hours * 60 * 60);
        }

        int minutes = 0;
        if (duration >= 60)
        {
            minutes = duration / 60;
            duration -= (minutes * 60);
        }

        int seconds = duration;

        return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    public static String getDurationString(long start, long stop)
    {
        // Integer division truncates the milliseconds before Math.round, so a span of 1999 ms
        // gives 1 second.
        return getDurationString(Math.round((stop - start) / 1000L));
    }
}
