// Stand-in for Volley's ClientError: a 4xx answer other than 401/403. It is a ServerError, as in Volley.
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class ClientError extends ServerError {
    public ClientError(NetworkResponse response) { super(response); }
}
