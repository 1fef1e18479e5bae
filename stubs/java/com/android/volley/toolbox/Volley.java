// Stand-in for Volley's toolbox.Volley: the factory of request queues.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {
    /** A new queue; all queues share the stand-in's background threads, so the context is not kept. */
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue();
    }
}
