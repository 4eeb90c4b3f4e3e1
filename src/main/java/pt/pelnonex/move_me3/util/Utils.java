/*
 * Static helpers for trimming typed text and for turning dp or sp sizes into pixels by the
 * context's display metrics.
 */
package pt.pelnonex.move_me3.util;

import android.content.Context;
import android.util.TypedValue;

public class Utils {

    /**
     * Removes the white space around the text typed by the user.
     */
    public static String strip(String text) {
        return text.trim();
    }

    public static int dipToPixels(Context context, float dip) {
        // The cast truncates: 10.5 dp at density 1.5 gives 15.75, returned as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static int spToPixels(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
