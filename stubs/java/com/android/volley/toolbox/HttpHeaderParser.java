// Stand-in for Volley's toolbox.HttpHeaderParser: charset of the Content-Type header, cache fields of a
// response, and HTTP dates.
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpHeaderParser {

    /** The "charset=" parameter (lowercase name, as Volley matches it) of Content-Type, else ISO-8859-1. */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("charset")) return pair[1].trim();
            }
        }
        return "ISO-8859-1";
    }

    /** The cache fields of a response: body, headers, ETag, dates and max-age times (0 when absent). */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = headers;
        entry.etag = headers.get("ETag");
        String date = headers.get("Date");
        if (date != null) entry.serverDate = parseDateAsEpoch(date);
        String lastModified = headers.get("Last-Modified");
        if (lastModified != null) entry.lastModified = parseDateAsEpoch(lastModified);
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.startsWith("max-age=")) {
                    try {
                        entry.softTtl = entry.ttl = now + Long.parseLong(token.substring(8)) * 1000;
                    } catch (NumberFormatException ignored) { }
                }
            }
        }
        return entry;
    }

    /** An RFC 1123 date ("Tue, 15 Nov 1994 08:12:31 GMT") in epoch milliseconds, 0 if it does not parse. */
    public static long parseDateAsEpoch(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(dateStr).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
