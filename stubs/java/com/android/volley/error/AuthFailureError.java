// Stand-in for VolleyPlus's AuthFailureError: the server answered 401 or 403; also the checked exception
// that getHeaders/getBody/getParams may throw.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class AuthFailureError extends VolleyError {
    public AuthFailureError() { }

    public AuthFailureError(NetworkResponse response) { super(response); }

    public AuthFailureError(String message) { super(message); }
}
