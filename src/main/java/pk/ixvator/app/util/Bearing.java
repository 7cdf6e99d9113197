/*
 * Maps a compass bearing in degrees to one of eight localised direction labels, each covering a
 * 45-degree sector centred on its direction, with north spanning the wrap-around above 337.5 or up
 * to 22.5.
 */
package pk.ixvator.app.util;

import android.content.Context;

import pk.ixvator.app.R;

public class Bearing
{
    public static String getBearingStringIndicator(float bearing, Context context)
    {
        // Each later branch tests only a lower bound, because higher values were caught earlier;
        // for example, 300 fails the north test and lands in north-west since it exceeds 292.5.
        if (bearing > 337.5 || bearing <= 22.5)
        {
            return context.getString(R.string.drive_bearing_n);
        }
        else if (bearing > 292.5)
        {
            return context.getString(R.string.drive_bearing_nw);
        }
        else if (bearing > 247.5)
        {
            return context.getString(R.string.drive_bearing_w);
        }
        else if (bearing > 202.5)
        {
            return context.getString(R.string.drive_bearing_sw);
        }
        else if (bearing > 157.5)
        {
            return context.getString(R.string.drive_bearing_s);
        }
        else if (bearing > 112.5)
        {
            return context.getString(R.string.drive_bearing_se);
        }
        else if (bearing > 67.5)
        {
            return context.getString(R.string.drive_bearing_e);
        }
        else if (bearing > 22.5)
        {
            return context.getString(R.string.drive_bearing_ne);
        }
        // Reached only by values every test rejects, such as NaN; negative bearings count as north
        // because they are at most 22.5.
        return context.getString(R.string.drive_empty_bearing);
    }
}
