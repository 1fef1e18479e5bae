// Stand-in for Volley's VolleyLog: debug lines written to android.util.Log under the tag "Volley".
package com.android.volley;

import android.util.Log;

public class VolleyLog {
    public static String TAG = "Volley";

    public static void d(String format, Object... args) { Log.d(TAG, build(format, args)); }

    /** Formats when the format has placeholders; otherwise (the app passes (tag, message)) joins the parts. */
    private static String build(String format, Object... args) {
        String f = String.valueOf(format);
        if (args == null || args.length == 0) return f;
        if (f.indexOf('%') >= 0) {
            try { return String.format(f, args); } catch (RuntimeException ignored) { }
        }
        StringBuilder sb = new StringBuilder(f);
        for (Object a : args) sb.append(' ').append(a);
        return sb.toString();
    }
}
