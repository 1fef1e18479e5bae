// Stand-in for VolleyPlus's NoConnectionError: the connection could not be made or broke (an IOException
// with no answer). It is a NetworkError, so both instanceof checks hold.
package com.android.volley.error;

public class NoConnectionError extends NetworkError {
    public NoConnectionError(Throwable cause) { super(cause); }
}
