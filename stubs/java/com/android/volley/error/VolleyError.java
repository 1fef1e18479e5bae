// Stand-in for VolleyPlus's VolleyError: the base of every request failure. networkResponse is set when
// the server answered (status code, body bytes, headers) and is null when no answer came back.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError() { this.networkResponse = null; }

    /** The message is "HTTP <status>", so getMessage() is never null for a server answer. */
    public VolleyError(NetworkResponse response) {
        super(response == null ? null : "HTTP " + response.statusCode);
        this.networkResponse = response;
    }

    public VolleyError(String message) { super(message); this.networkResponse = null; }

    public VolleyError(Throwable cause) { super(cause); this.networkResponse = null; }
}
