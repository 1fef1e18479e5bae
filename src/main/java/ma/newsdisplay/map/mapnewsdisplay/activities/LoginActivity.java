/*
 * Signs a user in against a JSON web API and, when the login succeeds, runs a chain of dependent
 * requests before opening the main navigation screen. A tap on the login button queues a POST
 * whose body carries the typed name and password. Its success listener stores the session tokens,
 * turns the nested current_user object into a MapUser and asks for that user's full record. That
 * record supplies the language, agency ids, picture, keywords and alerts; the agency ids filter
 * the agency term list, which is saved and handed to checkSubscriptionStatus. A subscribed user
 * gets the terms pushed to the server by the updateAgences task and then reaches
 * NavigationActivity, while anyone else is sent to CartActivity. The userName and password fields,
 * filled when the login body is built, feed the Basic auth header of the user-record request, and
 * one non-cancelable progress dialog covers the chain.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.CommunicationManger;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.fragments.ExceptionManager;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that owns both the login form and the whole post-login sequence. The login, user-record,
 * terms and subscription steps are Volley StringRequests queued on the shared AppController queue.
 * Each step starts the next from inside its own success listener, so they run strictly one after
 * another.
 */
public class LoginActivity extends AppCompatActivity {

    ImageButton btnMenu;
    /**
     * stringRequest is built once in onCreate and queued on each valid click; requestUser is
     * rebuilt after every successful login, so its listener captures that login's MapUser and
     * intent.
     */
    StringRequest requestUser, stringRequest;
    private ProgressDialog pDialog;
    /**
     * MessageError keeps the server's rejection text. categoryLanguage is picked from the user's
     * langcode in the user-record listener and appended to the agency terms URL; as a field, it
     * keeps its last value between logins in this activity.
     */
    String MessageError, categoryLanguage;
    String result;
    TextView txtHeaderDate, txtViewDescrption;
    public static final String CURRENT_USER = "current_user";
    /**
     * Holds the whole login response as text after a success; it is parsed again so the nested
     * current_user object can be mapped to MapUser.
     */
    private String current_user;
    public String session_id, session_name;
    /**
     * userName and password are filled from the form each time the login body is built and read
     * back by the user-record Basic auth header; a rejected login sets both to null. applangauage
     * is only overwritten when the user record has a langcode key, so otherwise the value from an
     * earlier login in this activity stays.
     */
    String password, userName, applangauage;
    EditText user, pass;

    /**
     * Joins the lines of the stream with no separators, so a body of "a\nb" comes back as "ab".
     * InputStreamReader without a charset uses the platform default, and the stream is closed
     * after the last line is read.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Builds the form and the login request. The request object must exist before the first click,
     * which holds because onCreate finishes assigning stringRequest before the user can tap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the OrderStatus extra is true, shows a long snack message confirming that an order
        // was created and inviting the user to log in; when the extra is absent, the default false
        // skips it.
        if (getIntent().getBooleanExtra("OrderStatus", false)) {

            ExceptionManager.getInstance(LoginActivity.this).ShowLongSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Votre commande a été créée avec succès\n" +
                    " Essayez de vous connecter maintenant", false);

        }
        // The app language is applied before setContentView, so the layout inflation and the
        // getString calls below come after it.
        Utility.setAppLanguage(LoginActivity.this);

        setContentView(R.layout.activity_login);
        txtViewDescrption = findViewById(R.id.textViewDescription);

        // Not cancelable, so a back press can't close it; only hidepDialog dismisses it.
        pDialog = new ProgressDialog(LoginActivity.this);
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);
        Button btnLogin = findViewById(R.id.btnLoginL);


        Button btnAbonner = findViewById(R.id.btnAbonnerL);
        btnAbonner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the subscription screen on top of the login screen, which stays on the
                // back stack.
                Intent intent = new Intent(LoginActivity.this, AbonnementActivity.class);
                startActivity(intent);
            }
        });

        user = findViewById(R.id.etLoginL);
        pass = findViewById(R.id.etPasswordL);


        // Both trimmed fields must be non-empty to send, so input such as "   " counts as empty.
        // The listener reads stringRequest when clicked, after onCreate has assigned it further
        // down.
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!user.getText().toString().trim().equals("") && !pass.getText().toString().trim().equals("")) {

                    Log.i("Login btn", "click btn");

                    showpDialog();

                    AppController.getInstance().addToRequestQueue(stringRequest);

                } else {
                    // Only one field is flagged at a time, user first: with both fields blank,
                    // only the user field gets an error, and the password field is flagged on a
                    // later tap.
                    if (user.getText().toString().trim().equals(""))
                        user.setError((getString(R.string.user_requis)));
                    else if (pass.getText().toString().trim().equals(""))
                        pass.setError(getString(R.string.mot_de_passe_requis));
                    else
                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getResources().getString(R.string.AllFieldsAreRequired), true);
                }
            }
        });

        txtHeaderDate = findViewById(R.id.txtHeaderDateLogin);
        Date date = new Date();
        // Formats in the French locale, which yields a lowercase weekday, so the first character
        // is uppercased before display.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE dd MMM yyyy", Locale.FRANCE);
        String da = simpleDateFormat.format(date);
        txtHeaderDate.setText(da.substring(0, 1).toUpperCase() + da.substring(1));


        // The login POST goes to host_name + "/user/login?_format=json". Its body is produced by
        // getBody at send time, and its only header is the JSON content type, so no credentials
        // travel in headers on this call.
        stringRequest = new StringRequest(Request.Method.POST, getString(R.string.host_name) + "/user/login?_format=json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.i("Login response", response);

                try {

                    if (response != null) {

                        JSONObject result = new JSONObject(response);


                        Log.i("Respense Json ", "msg :" + result.toString());

                        // Both tokens are saved whenever present, before success or failure is
                        // decided, so a rejected login that still returns tokens overwrites the
                        // stored ones.
                        if (result.has("logout_token")) {
                            String logoutToekn = (result.getString("logout_token"));

                            SessionManager.getInstance(LoginActivity.this).setTokenLogout(logoutToekn);
                        }

                        if (result.has("csrf_token")) {

                            String csrf_Toekn = (result.getString("csrf_token"));
                            SessionManager.getInstance(LoginActivity.this).setToken_csrf_token(csrf_Toekn);
                        }


                        int loginStatus;
                        // isNull is true both for a missing key and for an explicit JSON null. So
                        // {"current_user":{...}} and {"message":null,...} both count as success,
                        // while {"message":"bad credentials"} sets status 0.
                        if (!result.isNull("message")) {
                            loginStatus = 0;
                            MessageError = result.getString("message");

                            Log.i("Respense 1 ", "msg : find message");
                        } else {

                            loginStatus = 1;
                            current_user = result.toString();
                            Log.i("Respense 2 ", "msg : Login Ok !\n" + current_user);
                        }


                        Intent mainActivity;
                        Log.i("onPostExecute", response);
                        if (loginStatus == 1) {

                            try {
                                mainActivity = new Intent(LoginActivity.this, NavigationActivity.class);
                                JSONObject jsonObject = new JSONObject(current_user);
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                Gson gson = gsonBuilder.create();
                                // getJSONObject throws JSONException if the success body has no
                                // current_user object; the catch below hides the dialog and shows
                                // that exception's text.
                                MapUser mapUser = gson.fromJson(jsonObject.getJSONObject("current_user").toString(), MapUser.class);
                                // The typed credentials go onto the MapUser because the terms and
                                // subscription requests build their Basic auth headers from
                                // mapUser.getName() and mapUser.getPass().
                                mapUser.setUser(userName);
                                mapUser.setPass(password);
                                Log.i("Final resulta ", jsonObject.toString());

                                Intent intent = new Intent(LoginActivity.this, NavigationActivity.class);
                                // The MapUser is serialized into the extra at this point, so the
                                // language, picture and subscription flag set later in the chain
                                // are not part of this extra. The same object is later saved to
                                // the session with those values.
                                intent.putExtra("json", gson.toJson(mapUser));
                                Log.i("UID", "" + mapUser.getUid());

                                // Fetches the user's full record by uid, authenticated with the
                                // name and password held in the fields. Its listener runs four
                                // separate try blocks, so one missing field does not block the
                                // others.
                                requestUser = new StringRequest(Request.Method.GET, getString(R.string.host_name) + "/user/" + mapUser.getUid() + "?_format=json", new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String responseUser) {
                                        Log.i("User", responseUser);

                                        JSONObject userLang;
                                        JSONArray rubriqueArray, jsonArray;
                                        try {
                                            userLang = new JSONObject(responseUser);
                                            // The code comes from the first element of the
                                            // langcode array; for example, [{"value":"ar"}] gives
                                            // "ar".
                                            if (userLang.has("langcode"))
                                                applangauage = userLang.getJSONArray("langcode").getJSONObject(0).getString("value");

                                            // A null code becomes "", so the switch cannot throw.
                                            // Codes outside the five cases leave mapUser's
                                            // language and categoryLanguage untouched. For
                                            // example, "ar" sets language "ar" and category "Ar",
                                            // and "am-ma" sets language "nl" and category "Am". If
                                            // categoryLanguage was never set, the terms URL
                                            // carries the text "null".
                                            switch (applangauage!=null?applangauage:"") {
                                                case "fr":
                                                    mapUser.setLanguage("fr");
                                                    categoryLanguage = "La";
                                                    break;
                                                case "ar":
                                                    mapUser.setLanguage("ar");
                                                    categoryLanguage = "Ar";
                                                    break;
                                                case "en":
                                                    mapUser.setLanguage("en-rUS");
                                                    categoryLanguage = "La";
                                                    break;
                                                case "es":
                                                    mapUser.setLanguage("es");
                                                    categoryLanguage = "La";
                                                    break;
                                                case "am-ma":
                                                    mapUser.setLanguage("nl");
                                                    categoryLanguage = "Am";
                                                    break;
                                            }
                                            // A record without field_agances throws here, which
                                            // skips the terms request and with it the subscription
                                            // check, leaving the user on this screen with an error
                                            // snack. The picture, keyword and alert blocks below
                                            // still run.
                                            rubriqueArray = userLang.getJSONArray("field_agances");
                                            Log.i("rubriqueArray", "" + rubriqueArray);
                                            // Sized from the array; an element whose target_id
                                            // can't be read is logged and leaves 0 in its slot.
                                            int[] fieldAgences = new int[rubriqueArray.length()];

                                            if (rubriqueArray != null) {
                                                for (int j = 0; j < rubriqueArray.length(); j++) {
                                                    try {
                                                        fieldAgences[j] = rubriqueArray.getJSONObject(j).getInt("target_id");
                                                        Log.i("fieldAgences", "" + fieldAgences[j]);
                                                    } catch (Exception ex) {
                                                        Log.i("Error", "" + ex.getMessage());
                                                    }
                                                }
                                                Log.i("fieldAgences", "" + fieldAgences);
                                            }

                                            // Agency terms are requested for the chosen category,
                                            // with Basic credentials taken from mapUser rather
                                            // than from the fields.
                                            StringRequest requestTerms = new StringRequest(Request.Method.GET, getString(R.string.host_name) + "/terms/agence?langue_categorie=" + categoryLanguage, new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        JSONArray apiResult = new JSONArray(response);

                                                        ArrayList<TaxonomyClass> list = new ArrayList<>();
                                                        list.clear();
                                                        TaxonomyClass obj;
                                                        JSONObject mArrayPosition;
                                                        for (int i = 0; i < apiResult.length(); i++) {
                                                            mArrayPosition = apiResult.getJSONObject(i);

                                                            obj = new TaxonomyClass();
                                                            obj.setName(mArrayPosition.getString("name"));
                                                            obj.setTid(mArrayPosition.getInt("tid"));
                                                            obj.setUuid(mArrayPosition.getString("uuid"));
                                                            obj.setLabel(mArrayPosition.getString("field_label"));
                                                            obj.setChecked(true);

                                                            // When the user has agency ids, only terms whose tid
                                                            // matches one of them are kept, each marked checked.
                                                            // When the id array is empty, every term is kept,
                                                            // checked. For example, ids {3, 7} against terms
                                                            // with tids 1, 3, 5 and 7 keep the terms 3 and 7.
                                                            if (fieldAgences != null) {
                                                                if (fieldAgences.length > 0) {
                                                                    obj.setChecked(false);
                                                                    boolean exist = false;
                                                                    // The loop stops at the first match, so a term is
                                                                    // added once even if its id appears twice in the
                                                                    // user's list.
                                                                    for (int j = 0; j < fieldAgences.length && !exist; j++) {
                                                                        Log.i("Compare", "term Tid = " + obj.getTid() + " fieldAgences[" + j + "] " + fieldAgences[j]);
                                                                        if (obj.getTid() == (fieldAgences[j])) {
                                                                            obj.setChecked(true);
                                                                            exist = true;
                                                                            list.add(obj);

                                                                        }
                                                                    }
                                                                } else {
                                                                    Log.i("Compare", "agences size = 0");
                                                                    list.add(obj);
                                                                }

                                                            } else {
                                                                list.add(obj);
                                                                Log.i("Compare", "agences null");

                                                            }
                                                        }

                                                        // The filtered list is stored in the session before
                                                        // the subscription is known, so it is saved for
                                                        // non-subscribers too.
                                                        SessionManager.getInstance(LoginActivity.this).saveAgences(list);

                                                        // Copied into an array because
                                                        // checkSubscriptionStatus passes the terms on to the
                                                        // varargs of updateAgences.execute.
                                                        TaxonomyClass[] terms = new TaxonomyClass[list.size()];

                                                        for (int i = 0; i < list.size(); i++) {
                                                            terms[i] = list.get(i);

                                                        }

                                                        // Moves the chain on; the progress dialog is not
                                                        // dismissed here but by the subscription result, the
                                                        // agency update or a failure.
                                                        checkSubscriptionStatus(intent, mapUser, terms);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        hidepDialog(e.getMessage());
                                                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    hidepDialog(error.getMessage());
                                                    ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
                                                }
                                            }) {
                                                @Override
                                                public Map<String, String> getHeaders() throws AuthFailureError {
                                                    // The terms request declares Content-type
                                                    // application/hal+json, while the other requests in
                                                    // this screen use application/json.
                                                    Map<String, String> params = new HashMap<>();

                                                    String userPassword = mapUser.getName() + ":" + mapUser.getPass();
                                                    // NO_WRAP keeps the Base64 text on one line, as a
                                                    // header value needs; for example, "bob:pw" encodes
                                                    // to "Ym9iOnB3". getBytes without a charset uses the
                                                    // platform default.
                                                    String base64EncodedCredentials = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
                                                    params.put("Content-type", "application/hal+json");

                                                    params.put("Authorization", "Basic " + base64EncodedCredentials);
                                                    return params;
                                                }
                                            };

                                            // Caching is turned off so Volley neither stores nor
                                            // reuses this response, and a later login fetches
                                            // fresh terms.
                                            requestTerms.setShouldCache(false);
                                            AppController.getInstance().addToRequestQueue(requestTerms);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            hidepDialog(e.getMessage());
                                            ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
                                        }

                                        try {
                                            // A separate try, so a record without user_picture_1
                                            // skips only the picture. The URL is host_name with
                                            // the field's value appended; for example,
                                            // "/files/p.jpg" gives host_name + "/files/p.jpg".
                                            userLang = new JSONObject(responseUser);
                                            // Also on mapUser, which the subscription check saves over the stored user.
                                            mapUser.setPictureUrl(getString(R.string.host_name) + userLang.getString("user_picture_1"));
                                            // The same URL is also written onto the user already
                                            // stored in the session, which is then saved back.
                                            MapUser user = SessionManager.getInstance(LoginActivity.this).getMapUSer();

                                            user.setPictureUrl(getString(R.string.host_name) + userLang.getString("user_picture_1"));
                                            SessionManager.getInstance(LoginActivity.this).SaveUser(user);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            // A failure here is logged and the dialog dismissed,
                                            // while the remaining blocks and the queued terms
                                            // request carry on.
                                            hidepDialog("");
                                        }


                                        try {
                                            userLang = new JSONObject(responseUser);
                                            // The field_keywords array is handed to the session; a
                                            // record without it skips only this step.
                                            jsonArray = userLang.getJSONArray("field_keywords");
                                            SessionManager.getInstance(LoginActivity.this).UpdateKeywords(jsonArray);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            hidepDialog("");
                                        }


                                        try {
                                            userLang = new JSONObject(responseUser);
                                            jsonArray = userLang.getJSONArray("field_alerts");
                                            ArrayList<TaxonomyClass> arrayList = new ArrayList<>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                // Each alert keeps only its target_id. One element
                                                // without it throws, and then the whole alert list
                                                // is left unsaved.
                                                arrayList.add(new TaxonomyClass(jsonArray.getJSONObject(i).getInt("target_id")));
                                            }
                                            SessionManager.getInstance(LoginActivity.this).setAlerts(arrayList);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            hidepDialog("");
                                        }


                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                        hidepDialog(error.getMessage());

                                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<>();

                                        String userPassword = userName + ":" + password;
                                        String base64EncodedCredentials = null;

                                        base64EncodedCredentials = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);


                                        params.put("Content-Type", "application/json");

                                        params.put("Authorization", "Basic " + base64EncodedCredentials);

                                        return params;
                                    }
                                };


                                requestUser.setShouldCache(false);
                                AppController.getInstance().addToRequestQueue(requestUser);

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                hidepDialog(e1.getMessage());
                                ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), e1.getMessage(), true);

                            }
                        } else if (loginStatus == 0) {
                            // On a rejected login the credentials are cleared, and the server's
                            // message is shown as returned.
                            userName = null;
                            password = null;
                            ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), result.getString("message"), true);
                            hidepDialog("resultString = 0");
                        } else {
                            hidepDialog("resultString != 1");
                            ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);

                        }

                    } else {
                        // A null body ends the attempt with the generic French error message.
                        hidepDialog("resultString != 1");
                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hidepDialog("resultString != 1");
                    ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs both for HTTP error statuses and for failures with no response at all; in
                // both cases the dialog is dismissed first.
                String resultString = "";
                JSONObject jsonObject;
                hidepDialog("resultString != 1");
                if (error != null && error.networkResponse != null) {
                    try {
                        int statusCode = error.networkResponse.statusCode;
                        resultString = String.valueOf(statusCode);
                        // The error body is decoded as UTF-8 and parsed as JSON. {"message":"x"}
                        // shows x, a JSON object without message shows the whole body, and a
                        // non-JSON body such as an HTML page throws JSONException and shows the
                        // generic message.
                        String jsonString =
                                new String(error.networkResponse.data,
                                        "UTF-8");
                        jsonObject = new JSONObject(jsonString);
                        if (jsonObject.has("message")) {
                            ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), jsonObject.getString("message"), true);
                        } else {
                            ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), jsonString, true);

                        }
                    } catch (UnsupportedEncodingException e) {
                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);


                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);

                    }
                } else {
                    // A null networkResponse means no HTTP reply reached the app, as with a
                    // timeout or no connectivity, so only the generic message can be shown.
                    ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);

                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("Content-Type", "application/json");


                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    JSONObject requestBody = new JSONObject();

                    userName = user.getText().toString().trim();
                    password = pass.getText().toString().trim();

                    requestBody.put("name", userName);
                    requestBody.put("pass", password);
                    return requestBody.toString().getBytes("utf-8");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Returns result code 100 to the caller, with no data, before the screen closes.
        setResult(100, null);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Performs the same login with Apache HttpClient. doInBackground posts the form as JSON off
     * the main thread and returns the body text. onPostExecute then applies the same token
     * storage, status rule and request chain as the Volley login listener.
     */
    private class LoginProcess extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog on the main thread before the background work starts.
            showpDialog();
        }

        protected String doInBackground(String... args) {
            Log.i("LoginProcess", "message");
            String result = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(getString(R.string.host_name) + "/user/login?_format=json");
                JSONObject userParams = new JSONObject();

                // Stored in the shared fields, as getBody does, so the later user-record header
                // can reuse them.
                userName = user.getText().toString().trim();

                password = pass.getText().toString().trim();
                userParams.put("name", userName);
                userParams.put("pass", password);
                StringEntity paramsEntity = new StringEntity(userParams.toString());
                // The JSON content type is set on the entity, not as a separate request header.
                paramsEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(paramsEntity);
                HttpResponse response = httpClient.execute(httpPost);


                String responseStr = EntityUtils.toString(response.getEntity());

                result = EntityUtils.toString(response.getEntity());

                result = EntityUtils.toString(response.getEntity());
                return result;
            } catch (Exception e) {
                Log.v("Error Login :", String.valueOf(e.getMessage()));
                e.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(String result) {
            try {
                // A null result shows the generic message.
                if (result != null) {

                    JSONObject result2 = new JSONObject(result);


                    Log.i("Respense Json ", "msg :" + result2.toString());

                    if (result2.has("logout_token")) {
                        String logoutToekn = (result2.getString("logout_token"));

                        SessionManager.getInstance(LoginActivity.this).setTokenLogout(logoutToekn);
                    }

                    if (result2.has("csrf_token")) {

                        String csrf_Toekn = (result2.getString("csrf_token"));
                        SessionManager.getInstance(LoginActivity.this).setToken_csrf_token(csrf_Toekn);
                    }


                    int loginStatus;
                    // Same status rule as the Volley listener: a non-null message means the login
                    // was rejected.
                    if (!result2.isNull("message")) {
                        loginStatus = 0;
                        MessageError = result2.getString("message");

                        Log.i("Respense 1 ", "msg : find message");
                    } else {

                        loginStatus = 1;
                        current_user = result2.toString();
                        Log.i("Respense 2 ", "msg : Login Ok !\n" + current_user);
                    }


                    Intent mainActivity;
                    Log.i("onPostExecute", result);
                    if (loginStatus == 1) {

                        try {
                            mainActivity = new Intent(LoginActivity.this, NavigationActivity.class);
                            JSONObject jsonObject = new JSONObject(current_user);
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();
                            // Same mapping to MapUser as the Volley path; a missing current_user
                            // object is caught below.
                            MapUser mapUser = gson.fromJson(jsonObject.getJSONObject("current_user").toString(), MapUser.class);
                            mapUser.setUser(userName);
                            mapUser.setPass(password);
                            Log.i("Final resulta ", jsonObject.toString());

                            Intent intent = new Intent(LoginActivity.this, NavigationActivity.class);
                            intent.putExtra("json", gson.toJson(mapUser));
                            Log.i("UID", "" + mapUser.getUid());

                            // Kept in a local variable instead of the requestUser field; its
                            // headers and listeners match that request.
                            StringRequest request = new StringRequest(Request.Method.GET, getString(R.string.host_name) + "/user/" + mapUser.getUid() + "?_format=json", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String responseUser) {
                                    Log.i("User", responseUser);

                                    JSONObject userLang;
                                    JSONArray rubriqueArray, jsonArray;
                                    try {
                                        userLang = new JSONObject(responseUser);
                                        if (userLang.has("langcode"))
                                            applangauage = userLang.getJSONArray("langcode").getJSONObject(0).getString("value");

                                        // Same language mapping as the Volley path; unknown codes
                                        // keep the previous values.
                                        switch (applangauage!=null?applangauage:"") {
                                            case "fr":
                                                mapUser.setLanguage("fr");
                                                categoryLanguage = "La";
                                                break;
                                            case "ar":
                                                mapUser.setLanguage("ar");
                                                categoryLanguage = "Ar";
                                                break;
                                            case "en":
                                                mapUser.setLanguage("en-rUS");
                                                categoryLanguage = "La";
                                                break;
                                            case "es":
                                                mapUser.setLanguage("es");
                                                categoryLanguage = "La";
                                                break;
                                            case "am-ma":
                                                mapUser.setLanguage("nl");
                                                categoryLanguage = "Am";
                                                break;
                                        }
                                        rubriqueArray = userLang.getJSONArray("field_agances");
                                        Log.i("rubriqueArray", "" + rubriqueArray);
                                        int[] fieldAgences = new int[rubriqueArray.length()];

                                        if (rubriqueArray != null) {
                                            for (int j = 0; j < rubriqueArray.length(); j++) {
                                                try {
                                                    fieldAgences[j] = rubriqueArray.getJSONObject(j).getInt("target_id");
                                                    Log.i("fieldAgences", "" + fieldAgences[j]);
                                                } catch (Exception ex) {
                                                    Log.i("Error", "" + ex.getMessage());
                                                }
                                            }
                                            Log.i("fieldAgences", "" + fieldAgences);
                                        }

                                        StringRequest requestTerms = new StringRequest(Request.Method.GET, getString(R.string.host_name) + "/terms/agence?langue_categorie=" + categoryLanguage, new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    JSONArray apiResult = new JSONArray(response);

                                                    ArrayList<TaxonomyClass> list = new ArrayList<>();
                                                    list.clear();
                                                    TaxonomyClass obj;
                                                    JSONObject mArrayPosition;
                                                    for (int i = 0; i < apiResult.length(); i++) {
                                                        mArrayPosition = apiResult.getJSONObject(i);

                                                        obj = new TaxonomyClass();
                                                        obj.setName(mArrayPosition.getString("name"));
                                                        obj.setTid(mArrayPosition.getInt("tid"));
                                                        obj.setUuid(mArrayPosition.getString("uuid"));
                                                        obj.setLabel(mArrayPosition.getString("field_label"));
                                                        obj.setChecked(true);

                                                        // Same tid filtering as the Volley path: only
                                                        // matching terms when the user has agency ids, every
                                                        // term otherwise.
                                                        if (fieldAgences != null) {
                                                            if (fieldAgences.length > 0) {
                                                                obj.setChecked(false);
                                                                boolean exist = false;
                                                                for (int j = 0; j < fieldAgences.length && !exist; j++) {
                                                                    Log.i("Compare", "term Tid = " + obj.getTid() + " fieldAgences[" + j + "] " + fieldAgences[j]);
                                                                    if (obj.getTid() == (fieldAgences[j])) {
                                                                        obj.setChecked(true);
                                                                        exist = true;
                                                                        list.add(obj);

                                                                    }
                                                                }
                                                            } else {
                                                                Log.i("Compare", "agences size = 0");
                                                                list.add(obj);
                                                            }

                                                        } else {
                                                            list.add(obj);
                                                            Log.i("Compare", "agences null");

                                                        }
                                                    }

                                                    SessionManager.getInstance(LoginActivity.this).saveAgences(list);

                                                    TaxonomyClass[] terms = new TaxonomyClass[list.size()];

                                                    for (int i = 0; i < list.size(); i++) {
                                                        terms[i] = list.get(i);

                                                    }

                                                    // Continues to the subscription check as the Volley
                                                    // path does.
                                                    checkSubscriptionStatus(intent, mapUser, terms);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    hidepDialog(e.getMessage());
                                                    ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                hidepDialog(error.getMessage());
                                                ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
                                            }
                                        }) {
                                            @Override
                                            public Map<String, String> getHeaders() throws AuthFailureError {
                                                Map<String, String> params = new HashMap<>();

                                                String userPassword = mapUser.getName() + ":" + mapUser.getPass();
                                                String base64EncodedCredentials = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
                                                params.put("Content-type", "application/hal+json");

                                                params.put("Authorization", "Basic " + base64EncodedCredentials);
                                                return params;
                                            }
                                        };

                                        requestTerms.setShouldCache(false);
                                        AppController.getInstance().addToRequestQueue(requestTerms);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        hidepDialog(e.getMessage());
                                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
                                    }

                                    try {
                                        userLang = new JSONObject(responseUser);
                                        // Also on mapUser, which the subscription check saves over the stored user.
                                        mapUser.setPictureUrl(getString(R.string.host_name) + userLang.getString("user_picture_1"));
                                        MapUser user = SessionManager.getInstance(LoginActivity.this).getMapUSer();

                                        user.setPictureUrl(getString(R.string.host_name) + userLang.getString("user_picture_1"));
                                        SessionManager.getInstance(LoginActivity.this).SaveUser(user);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        hidepDialog("");
                                    }


                                    try {
                                        userLang = new JSONObject(responseUser);
                                        jsonArray = userLang.getJSONArray("field_keywords");
                                        SessionManager.getInstance(LoginActivity.this).UpdateKeywords(jsonArray);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        hidepDialog("");
                                    }


                                    try {
                                        userLang = new JSONObject(responseUser);
                                        jsonArray = userLang.getJSONArray("field_alerts");
                                        ArrayList<TaxonomyClass> arrayList = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            arrayList.add(new TaxonomyClass(jsonArray.getJSONObject(i).getInt("target_id")));
                                        }
                                        SessionManager.getInstance(LoginActivity.this).setAlerts(arrayList);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        hidepDialog("");
                                    }


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    hidepDialog(error.getMessage());

                                    ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
                                }
                            }) {
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> params = new HashMap<>();

                                    String userPassword = userName + ":" + password;
                                    String base64EncodedCredentials = null;

                                    base64EncodedCredentials = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);


                                    params.put("Content-Type", "application/json");

                                    params.put("Authorization", "Basic " + base64EncodedCredentials);

                                    return params;
                                }
                            };


                            request.setShouldCache(false);
                            AppController.getInstance().addToRequestQueue(request);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            hidepDialog(e1.getMessage());
                            ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), e1.getMessage(), true);

                        }
                    } else if (loginStatus == 0) {
                        // On a rejected login the credentials are cleared and the server's message
                        // is shown.
                        userName = null;
                        password = null;
                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), result2.getString("message"), true);
                        hidepDialog("resultString = 0");
                    } else {
                        hidepDialog("resultString != 1");
                        ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);

                    }

                } else {
                    ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                hidepDialog("resultString != 1");
                ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), "Une Erreur est survenue essayez plus tard", true);
            }
        }
    }

    /**
     * The isShowing check makes a call while the dialog is already up do nothing.
     */
    private void showpDialog() {

        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The message is only logged. Dismissal is guarded by isShowing, so a response that fails in
     * several blocks, such as the picture and keyword blocks both calling this, does no harm.
     */
    private void hidepDialog(String message) {
        if (message != null)
            Log.i("HideProgress", message);

        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Credentials come from mapUser's name and pass, encoded once and held final so the anonymous
     * getHeaders can use them. It runs after the terms step, because it forwards those terms to
     * updateAgences on success.
     */
    private void checkSubscriptionStatus(final Intent intent, final MapUser mapUser, final TaxonomyClass[] terms) {
        /*
        Checks with the API whether the user is subscribed
         **/
        String userPassword = mapUser.getName() + ":" + mapUser.getPass();
        final String base64EncodedCredentials = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);

        // The body is parsed as an array of objects with roles_target_id; a body that is a JSON
        // object throws JSONException and lands in the catch below.
        StringRequest checkSubscriptionStatus = new StringRequest(Request.Method.GET, getString(R.string.host_name) + "/api/user?_format=json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("checkSubscription", response);
                try {

                    JSONArray jsonArray = new JSONArray(response);
                    boolean exist = false;
                    JSONObject jsonRole = null;
                    for (int i = 0; i < jsonArray.length() && !exist; i++) {
                        jsonRole = (JSONObject) jsonArray.get(i);
                        // A substring test: a roles_target_id of "Abonné", or any longer text
                        // containing it, counts as subscribed, and the loop stops at the first
                        // hit. An empty array means not subscribed.
                        if (jsonRole.getString("roles_target_id").contains("Abonné"))
                            exist = true;
                    }

                    if (exist) {
                        // The flag is set before SaveUser so the stored user carries it, and the
                        // dialog stays up on this path until updateAgences finishes.
                        mapUser.setAbonne(true);
                        FirebaseInstanceId.getInstance().getInstanceId();
                        // Subscribes this device to the Firebase Cloud Messaging topic "0" before
                        // the user is saved.
                        FirebaseMessaging.getInstance().subscribeToTopic("0");
                        Log.i("subscribeToTopic", "passed");
                        SessionManager.getInstance(LoginActivity.this).SaveUser(mapUser);

                        // Then update the list of agences on the server
                        new updateAgences(intent, mapUser).execute(terms);
                    } else {
                        // A non-subscriber's raw role response goes to CartActivity under
                        // NO_ABONNE, and the user is saved with the flag off. finish removes the
                        // login screen, so back does not return to it.
                        Intent subsintent = new Intent(LoginActivity.this, CartActivity.class);
                        subsintent.putExtra("NO_ABONNE", response);
                        mapUser.setAbonne(false);
                        SessionManager.getInstance(LoginActivity.this).SaveUser(mapUser);
                        hidepDialog("NO_ABONNE");
                        startActivity(subsintent);
                        finish();
                    }

                } catch (JSONException e) {
                    // A malformed role response shows the exception text instead of the generic
                    // message.
                    e.printStackTrace();
                    hidepDialog(e.getMessage());
                    ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), e.getMessage(), true);

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog(error.getMessage());
                ExceptionManager.getInstance(LoginActivity.this).ShowSnackMessage(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.messageErr), true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + base64EncodedCredentials);
                return headers;
            }
        };
        checkSubscriptionStatus.setShouldCache(false);
        // Caching is off, so a change of role on the server is seen at the next login.
        AppController.getInstance().addToRequestQueue(checkSubscriptionStatus);
    }

    /**
     * Pushes the selected agency terms to the server off the main thread, then moves on to the
     * navigation screen; it holds the intent prepared after login.
     */
    private class updateAgences extends AsyncTask<TaxonomyClass, Void, String> {
        Intent intent;
        MapUser mapUser;

        public updateAgences(Intent intent, MapUser mapUser) {
            this.intent = intent;
            this.mapUser = mapUser;
        }

        @Override
        protected String doInBackground(TaxonomyClass... terms) {
            Log.i("Update Agences", "called");
            // Whatever string updateUserAgences returns is only logged through hidepDialog and
            // does not affect navigation.
            return CommunicationManger.getInstance(LoginActivity.this).updateUserAgences(terms);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The prepared intent is started whatever the update returned. Calling finish first
            // still lets the new activity start, and keeps the login screen off the back stack.
            hidepDialog(s);
            finish();
            startActivity(intent);
        }
    }

}
