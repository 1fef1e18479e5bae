// Stand-in for VolleyPlus's ServerError: the server answered with an error status (5xx, or an unexpected
// non-2xx). ClientError (4xx other than 401/403) is a subclass.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class ServerError extends VolleyError {
    public ServerError(NetworkResponse response) { super(response); }
}
