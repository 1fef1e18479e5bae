// Stand-in for VolleyPlus's NetworkError: the exchange failed at the network level (no usable answer).
package com.android.volley.error;

public class NetworkError extends VolleyError {
    public NetworkError(Throwable cause) { super(cause); }
}
