// Stand-in for VolleyPlus's TimeoutError: the connection or the read timed out (SocketTimeoutException).
package com.android.volley.error;

public class TimeoutError extends VolleyError {
    public TimeoutError(Throwable cause) { super(cause); }
}
