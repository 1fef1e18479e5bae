/*
 * Persists the signed-in user, keyword and alert subscriptions, taxonomy lists, tokens and a
 * first-open flag in one private SharedPreferences file, shared through a process-wide singleton.
 * Most values are JSON strings written and read with Gson under one date pattern, so each getter
 * must parse the format its setter wrote. The keyword and alert setters keep Firebase Messaging
 * topic subscriptions in step with what is stored, unsubscribing the old entries before
 * subscribing the new ones. SaveUser also chains two authenticated Volley requests through
 * AppController and rewrites the stored user when the second one answers.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.fragments.NotificationsFragment;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    public static String PREF_FILE_PROFILE = "AppData";
    public static String USER_KEY = "user_key";
    public static String KEYWORD_KEY = "keyword_key";
    public static String CONNEXION_EXP = "connexionExp";
    public static String LOGOUT_KEY = "logout_key";
    public static String TERM_KEY = "term_key";
    public static String ALERT_KEY = "alert_key";
    public static String AGENCE_KEY = "agence_key";
    public static String CSRF_KEY = "csrf_token";
    public static String IS_FIRST_OPEN = "isFirstOpen";



    private SharedPreferences sharedPreferences;
    /**
     * Created lazily by getInstance and never replaced, so every caller shares one preferences
     * handle.
     */
    private static SessionManager ourInstance;
    Context context;


    private SessionManager(Context c) {
        context = c;
        sharedPreferences = c.getSharedPreferences(PREF_FILE_PROFILE,
                Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context from the
     * first call is kept for the whole process, and contexts passed on later calls are ignored.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new SessionManager(context);
        }
        return ourInstance;
    }

    /**
     * Stores the user immediately, then refreshes it from the server. stringRequest1 (total-posts)
     * copies its "sid" field into lastlogin and only then enqueues stringRequest, whose "uuid"
     * reply is merged and stored again. On any network or parse failure the first stored copy
     * stays.
     */
    public void SaveUser(MapUser mapUser) {
        Log.i("Saved Language",mapUser.getLanguage());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String json;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        json = gson.toJson(mapUser);
        // One-element array, so the anonymous listener can replace the JSON even though captured
        // locals must be effectively final.
        String[] userJson = {json};
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                context.getResources().getString(R.string.host_name) + CommunicationManger.UPDATE_ACCOUNT_URL
                        + mapUser.getUid() + "?_format=json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // Expects a body shaped like {"uuid":[{"value":"..."}]} and uses only the
                    // first array entry. A missing key ends in the JSONException catch and nothing
                    // is stored.
                    JSONObject uuid = (JSONObject) responseJson.getJSONArray("uuid").get(0);
                    mapUser.setUuid(uuid.getString("value"));
                    userJson[0] = gson.toJson(mapUser);
                    // Reuses the outer editor after its earlier commit. The user is serialized
                    // again here, so the stored copy carries the uuid and the lastlogin set by the
                    // first response.
                    editor.putString(SessionManager.USER_KEY, userJson[0]);
                    Log.i("UserJson", String.valueOf(mapUser.getName()));
                    editor.commit();
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Basic credentials built from the user's name and password, encoded with NO_WRAP
                // so the header value has no line breaks. Both requests send the same headers.
                String base64Auth = Base64.encodeToString((mapUser.getName() + ":" + mapUser.getPass()).getBytes(), Base64.NO_WRAP);
                params.put("Content-type", "application/hal+json");
                params.put("Authorization", "Basic " + base64Auth);
                return params;
            }
        };
        StringRequest stringRequest1 = new StringRequest(Request.Method.GET, context.getString(R.string.host_name) + "/api/total-posts", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    mapUser.setLastlogin(jsonObject.getString("sid"));
                    // Enqueuing the account request only here orders the two calls, so lastlogin
                    // is already set when the uuid response re-serializes the user.
                    AppController.getInstance().addToRequestQueue(stringRequest);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String base64Auth = Base64.encodeToString((mapUser.getName() + ":" + mapUser.getPass()).getBytes(), Base64.NO_WRAP);
                params.put("Content-type", "application/hal+json");
                params.put("Authorization", "Basic " + base64Auth);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(stringRequest1);


        // Runs before either response arrives, so userJson[0] still holds the first serialization,
        // without the server uuid.
        editor.putString(SessionManager.USER_KEY,userJson[0]);

        Log.i(SessionManager.USER_KEY,String.valueOf(mapUser.getName()));

        editor.commit();
        editor.apply();


    }

    /**
     * Returns null when no user is stored, whether the key is absent or empty; otherwise it
     * deserializes with the same date pattern SaveUser used.
     */
    public MapUser getMapUSer() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        if (sharedPreferences.getString(USER_KEY, "").equals(""))
            return null;
        return gson.fromJson(sharedPreferences.getString(USER_KEY, ""), MapUser.class);
    }

    /**
     * Appends {"value": keyword} to the stored array, starting from [] when none exists. A
     * duplicate is appended again, and no topic subscription happens here. Throws JSONException if
     * the stored text is not a JSON array.
     */
    public void AddKeyword(String keyword) throws JSONException {
        JSONObject jsonObject;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONArray jsonArray = new JSONArray(sharedPreferences.getString(KEYWORD_KEY, "[]"));
        jsonObject = new JSONObject();
        jsonObject.put("value", keyword);
        jsonArray.put(jsonObject);
        editor.putString(KEYWORD_KEY, jsonArray.toString());
        editor.commit();
        editor.apply();
    }

    /**
     * Replaces the whole keyword list: each saved keyword's topic is unsubscribed, then each new
     * one is subscribed and the array is stored. Topic names come from
     * NotificationsFragment.convertToMd5 of each entry's "value", the same shape AddKeyword
     * writes.
     */
    public void UpdateKeywords(JSONArray keywords) {
        Log.i("update Keyword", "start");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONArray Savekeywords = null;
        try {
            Savekeywords = new JSONArray(sharedPreferences.getString(KEYWORD_KEY, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Savekeywords != null) {
            for (int i = 0; i < Savekeywords.length(); i++) {
                try {
                    // Exceptions are caught per entry, so one malformed element does not stop the
                    // remaining unsubscriptions.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(NotificationsFragment.convertToMd5(Savekeywords.getJSONObject(i).getString("value")));
                    Log.i("unsubscribe to", NotificationsFragment.convertToMd5(Savekeywords.getJSONObject(i).getString("value")));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("base64", "catch1");
                }
            }
        }
        // Within one editor a later put overrides this remove, so the key ends up absent only when
        // keywords is null, which clears the list.
        editor.remove(KEYWORD_KEY);
        if (keywords != null) {
            for (int i = 0; i < keywords.length(); i++) {
                try {
                    FirebaseMessaging.getInstance().subscribeToTopic(NotificationsFragment.convertToMd5(keywords.getJSONObject(i).getString("value")));
                    Log.i("subscribe to", NotificationsFragment.convertToMd5(keywords.getJSONObject(i).getString("value")));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("base64", "catch");
                }
            }
            editor.putString(KEYWORD_KEY, keywords.toString());
        }
        editor.commit();
        editor.apply();
        Log.i("update Keyword", "end");
    }

    /**
     * Compares the given token with the stored one. If nothing is stored, it saves the token and
     * returns true; if they are equal, it returns true without writing; otherwise it saves the new
     * token and returns false. Example: with "a" stored, a call with "b" returns false and stores
     * "b", and the next call with "b" returns true.
     */
    public boolean checkConnexionExp(String token) {

        Log.i("NewToken", token);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if ("".equals(sharedPreferences.getString(CONNEXION_EXP, ""))) {
            editor.putString(CONNEXION_EXP, token);
            editor.commit();
            editor.apply();
            return true;
        } else {
            Log.i("OldToken", sharedPreferences.getString(CONNEXION_EXP, ""));
            if (sharedPreferences.getString(CONNEXION_EXP, "").equals(token)) {
                return true;
            } else {
                editor.putString(CONNEXION_EXP, token);
                editor.commit();
                editor.apply();
                return false;
            }
        }
    }

    public void RemoveKeyword() {
    }

    /**
     * Removes only the user entry; keywords, alerts, tokens and the other lists stay stored.
     */
    public void RemoveMapUser() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(USER_KEY);
        editor.commit();
        editor.apply();
    }

    /**
     * Returns null when nothing is stored. Gson builds an ArrayList for a List type token, which
     * is what allows the assignment. getAlerts and getFieldAgence follow the same pattern for
     * their own keys.
     */
    public ArrayList<TaxonomyClass> getTerms() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        if (sharedPreferences.getString(TERM_KEY, "").equals(""))
            return null;
        ArrayList<TaxonomyClass> termsList = gson.fromJson(sharedPreferences.getString(TERM_KEY, ""), new TypeToken<List<TaxonomyClass>>() {
        }.getType());
        Log.i("JSONGet " + TERM_KEY, sharedPreferences.getString(TERM_KEY, ""));
        return termsList;
    }

    /**
     * Overwrites the stored term list; unlike setAlerts it changes no topic subscriptions.
     */
    public void setTerms(ArrayList<TaxonomyClass> terms) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        Log.i("JSONSave " + TERM_KEY, gson.toJson(terms).toString());
        editor.putString(TERM_KEY, gson.toJson(terms));
        editor.commit();
        editor.apply();
    }


    /**
     * Returns an empty string when no logout token has been saved; the CSRF getter below behaves
     * the same way.
     */
    public String getTokenLogout() {
        return sharedPreferences.getString(LOGOUT_KEY, "");
    }

    public void setTokenLogout(String token) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LOGOUT_KEY, token);
        editor.commit();
        editor.apply();
    }

    public String getToken_csrf_token() {
        return sharedPreferences.getString(CSRF_KEY, "");
    }

    public void setToken_csrf_token(String token) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CSRF_KEY, token);
        editor.commit();
        editor.apply();
    }

    public ArrayList<TaxonomyClass> getAlerts() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        if (sharedPreferences.getString(ALERT_KEY, "").equals(""))
            return null;
        ArrayList<TaxonomyClass> alertsList = gson.fromJson(sharedPreferences.getString(ALERT_KEY, ""), new TypeToken<List<TaxonomyClass>>() {
        }.getType());
        Log.i("JSONGet " + ALERT_KEY, sharedPreferences.getString(ALERT_KEY, ""));
        return alertsList;
    }

    /**
     * Swaps alert topic subscriptions, using each alert's tid as a decimal string for the topic
     * name. Example: with tids 5 and 7 saved and 7 and 9 passed, topics 5 and 7 are unsubscribed,
     * then 7 and 9 are subscribed, and the new list replaces the old one.
     */
    public void setAlerts(ArrayList<TaxonomyClass> alerts) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        ArrayList<TaxonomyClass> alertsListSAVED = gson.fromJson(sharedPreferences.getString(ALERT_KEY, "[]"), new TypeToken<List<TaxonomyClass>>() {
        }.getType());

        for (int i = 0; i < alertsListSAVED.size(); i++) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(alertsListSAVED.get(i).getTid() + "");
        }
        editor.remove(ALERT_KEY);


        // A null alerts argument throws NullPointerException here, after the unsubscriptions have
        // already been issued and before anything is written.
        for (int i = 0; i < alerts.size(); i++) {
            FirebaseMessaging.getInstance().subscribeToTopic(alerts.get(i).getTid() + "");
        }
        Log.i("JSONSave " + ALERT_KEY, gson.toJson(alerts).toString());
        editor.putString(ALERT_KEY, gson.toJson(alerts));
        editor.commit();
        editor.apply();
    }

    public ArrayList<TaxonomyClass> getFieldAgence() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        if (sharedPreferences.getString(AGENCE_KEY, "").equals(""))
            return null;
        ArrayList<TaxonomyClass> agenceList = gson.fromJson(sharedPreferences.getString(AGENCE_KEY, ""), new TypeToken<List<TaxonomyClass>>() {
        }.getType());
        Log.i("JSONGet " + AGENCE_KEY, sharedPreferences.getString(AGENCE_KEY, ""));
        return agenceList;
    }

    public void saveAgences(ArrayList<TaxonomyClass> agences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        Log.i("JSONSave " + AGENCE_KEY, gson.toJson(agences).toString());
        editor.remove(AGENCE_KEY);
        editor.putString(AGENCE_KEY, gson.toJson(agences));
        editor.commit();
        editor.apply();
    }

    /**
     * The flag stored under IS_FIRST_OPEN is whatever is passed here. isNotFirstOpen reads it back
     * and yields false while nothing has been stored.
     */
    public void setIsNotFirstOpen(boolean notFirstOpen) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_FIRST_OPEN, notFirstOpen);
        editor.commit();
        editor.apply();
    }

    public boolean isNotFirstOpen() {
        return sharedPreferences.getBoolean(IS_FIRST_OPEN, false);
    }

}
