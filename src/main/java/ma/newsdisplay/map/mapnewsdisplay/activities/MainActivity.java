/*
 * Splash screen that waits four seconds, then opens NavigationActivity and closes itself. When the
 * session already holds a user, it also fetches that user's record from the server with HTTP Basic
 * credentials. It copies the language code and picture URL into the stored user and saves it back.
 * The fetch and the timer are independent, so the session update may land before or after
 * navigation.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    private static int SPLASH_TIME_OUT = 4000;
    // Holds the pending navigation, so that onDestroy can drop it (a recreated splash posts its own).
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setAppLanguage(this);
        setContentView(R.layout.activity_main);
        MapUser user = SessionManager.getInstance(MainActivity.this).getMapUSer();

        // With no stored user, no request is made and only the timer runs.
        if (user != null) {
            StringRequest request = new StringRequest(Request.Method.GET, getString(R.string.host_name) + "/user/" + user.getUid() + "?_format=json", new Response.Listener<String>() {


                @Override
                public void onResponse(String response) {
                    Log.i("onResponse", response);


                    try {
                        JSONObject obj = new JSONObject(response);
                        // The code expects "langcode" to be an array of objects with a "value"
                        // key, and it reads only the first element.
                        JSONArray arr = obj.getJSONArray("langcode");

                        String value = arr.getJSONObject(0).getString("value");
                        // Server codes are mapped to the strings stored on the user: "en" becomes
                        // "en-rUS" and "am-ma" becomes "nl". Any other code leaves the language
                        // unchanged, but the user is still saved.
                        switch (value) {
                            case "ar":
                                user.setLanguage("ar");
                                break;
                            case "fr":
                                user.setLanguage("fr");
                                break;
                            case "en":
                                user.setLanguage("en-rUS");
                                break;
                            case "am-ma":
                                user.setLanguage("nl");
                                break;
                            case "es":
                                user.setLanguage("es");
                                break;
                        }

                        SessionManager.getInstance(MainActivity.this).SaveUser(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This is a separate try, so a missing or malformed langcode does not stop the
                    // picture update.
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Reads the user back from the session.
                        MapUser storedUser = SessionManager.getInstance(MainActivity.this).getMapUSer();
                        // storedUser is read back after the language save above, so saving it here
                        // writes the picture URL on top of that state.
                        JSONArray arr2 = obj.getJSONArray("user_picture");
                        storedUser.setPictureUrl(arr2.getJSONObject(0).getString("url"));
                        SessionManager.getInstance(MainActivity.this).SaveUser(storedUser);


                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }, new Response.ErrorListener() {
                // Errors are ignored, and the splash still navigates when the timer fires.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    String userName = user.getUser();
                    String password = user.getPass();
                    String base = userName + ":" + password;
                    String auth = "Basic " + Base64.encodeToString(base.getBytes(), Base64.NO_WRAP);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    // Only header names are logged, the credentials stay out of the log
                    Log.i("Headers", headers.keySet().toString());
                    return headers;
                }
            };
            request.setShouldCache(false);
            // Make the request
            AppController.getInstance().addToRequestQueue(request);
        }
        // The timer is posted whether or not the request was sent or answered.
        handler.postDelayed(new Runnable() {
            @Override

            public void run() {
                // This method will be executed once the timer is over

                // Start your app main activity
                Intent i = new Intent(MainActivity.this, NavigationActivity.class);
                // finish() follows straight after, so pressing back in NavigationActivity does not
                // return to the splash.
                startActivity(i);

                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);


    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback on this handler, so a splash closed before
        // four seconds does not open NavigationActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
