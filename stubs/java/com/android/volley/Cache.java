// Stand-in for Volley's Cache: only the Entry record that parseNetworkResponse overrides fill in.
// There is no cache store behind it in this stand-in.
package com.android.volley;

import java.util.Map;

public interface Cache {

    class Entry {
        public byte[] data;
        public String etag;
        public long serverDate;
        public long lastModified;
        public long ttl;
        public long softTtl;
        public Map<String, String> responseHeaders;
    }
}
