/*
 * Volley POST request that sends a username and password as form fields to a fixed login endpoint;
 * the caller's listener receives the raw response text.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends StringRequest {

    private static final String LOGIN_REQUEST_URL="https://192.168.1.107/androidrepo/login.php";
    private Map<String,String> params;

    public LoginRequest(String username, String password, Response.Listener<String> listener) {
        super(Request.Method.POST, LOGIN_REQUEST_URL,listener,null);
        params=new HashMap<>();
        params.put("login",username);
        params.put("password",password);
    }

    /**
     * Volley url-encodes these entries into the POST body, so the keys "login" and "password" are
     * the field names the server sees.
     */
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
