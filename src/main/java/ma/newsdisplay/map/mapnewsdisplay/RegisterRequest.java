/*
 * Volley POST request that sends seven registration fields as a form body to a fixed register
 * endpoint. The caller's listener receives the raw response text, and no error listener is passed.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends StringRequest {


    private static final String REGISTER_REQUEST_URL="https://192.168.1.107/androidrepo/Register.php";
    private Map<String,String> params;

    /**
     * Every argument, including duree and paiment, is sent as a string under the key it is put
     * with below, so changing a key changes the field name the server receives.
     */
    public RegisterRequest(String nom, String prenom, String mail, String login, String password,
                           String duree, String paiment,
                           Response.Listener<String> listener) {
        super(Request.Method.POST, REGISTER_REQUEST_URL,listener,null);
        params=new HashMap<>();
        params.put("nom",nom);
        params.put("prenom",prenom);
        params.put("mail",mail);
        params.put("login",login);
        params.put("password",password);
        params.put("duree",duree);
        params.put("paiment",paiment);
    }

    /**
     * Volley url-encodes this map into the POST body.
     */
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
