// Stand-in for Volley's NetworkResponse: status code, raw body bytes and response headers of one HTTP
// exchange. The header map is case-insensitive (get("Content-Type") and get("content-type") agree).
package com.android.volley;

import java.util.Map;
import java.util.TreeMap;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data == null ? new byte[0] : data;
        Map<String, String> h = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) h.putAll(headers);
        this.headers = h;
    }
}
