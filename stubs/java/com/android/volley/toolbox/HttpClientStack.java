// Stand-in for Volley's toolbox.HttpClientStack: only its HttpPatch request type, which the app runs
// through Apache HttpClient (httpclient 4.5 on the class path).
package com.android.volley.toolbox;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

public class HttpClientStack {

    /** An Apache request with an entity whose method is PATCH. */
    public static final class HttpPatch extends HttpEntityEnclosingRequestBase {
        public static final String METHOD_NAME = "PATCH";

        public HttpPatch() { }

        public HttpPatch(String uri) { setURI(URI.create(uri)); }

        @Override
        public String getMethod() { return METHOD_NAME; }
    }
}
