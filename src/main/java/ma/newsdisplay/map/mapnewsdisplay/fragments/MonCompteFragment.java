/*
 * Shows the signed-in user's account and lets them edit it. onCreateView inflates the layout and
 * hides the footer while the soft keyboard is open. onViewCreated binds the fields, keeps the save
 * button disabled and calls getPost, which GETs the user record through Volley with Basic auth,
 * fills the fields, remembers the loaded values and enables the button. A click builds an array
 * holding only the changed values and, after the password checks, runs HttpAsyncTask. That task
 * calls sendPost off the main thread to PATCH those values, then onPostExecute checks the reply,
 * may save the new password in the session and switches to the news screen.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.HttpClientStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.activities.NavigationActivity;
import ma.newsdisplay.map.mapnewsdisplay.model.MapAccount;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonCompteFragment extends Fragment {
    EditText edNom, edPrenom, edMail, edLogin, edAncienPass, edNouveauPass, edConfirmationPass, edDureeAbn, edEndAbn, edStartAbn;
    Button btnAddUser;
    ImageButton imageButton;
    /**
     * Snapshot of the server values set by getPost; the click handler compares each field against
     * these to decide whether to send it, so they must be filled before the button is enabled.
     */
    String ExNom, ExPrenom, ExMail, ExLogin;
    /**
     * One dialog shared by the GET in getPost and the PATCH in HttpAsyncTask; showpDialog and
     * hidepDialog guard it so overlapping calls neither show it twice nor dismiss it twice.
     */
    private ProgressDialog pDialog;
    String credentials = SessionManager.getInstance(getContext()).getMapUSer().getName() + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass();
    /**
     * NO_WRAP keeps the Base64 text on a single line so it can be used directly as the value of
     * the Authorization header sent by both getPost and sendPost.
     */
    String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edNom = getActivity().findViewById(R.id.edNom);
        edPrenom = getActivity().findViewById(R.id.edPrenom);
        edMail = getActivity().findViewById(R.id.edMail);
        edLogin = getActivity().findViewById(R.id.edLogin);
        edAncienPass = getActivity().findViewById(R.id.edAncienPass);
        edNouveauPass = getActivity().findViewById(R.id.edNouveauPass);
        edConfirmationPass = getActivity().findViewById(R.id.edConfirmationPass);
        edDureeAbn = getActivity().findViewById(R.id.edDureeAbnmt);
        edStartAbn = getActivity().findViewById(R.id.edDebutAbnmt);
        edEndAbn = getActivity().findViewById(R.id.edFinAbnmt);
        imageButton = getActivity().findViewById(R.id.imageButtonHome);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);
        btnAddUser = getActivity().findViewById(R.id.BtnAddUser);
        // Stays disabled until getPost succeeds, because the click handler calls equals on ExNom,
        // ExPrenom, ExMail and ExLogin, which are only assigned on a successful load.
        btnAddUser.setEnabled(false);
        btnAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("send btn", "click btn");
                // Slots are nom, prenom, mail, login, new password, old password; null means "do
                // not send". Example: only the mail is edited and both password boxes are empty,
                // giving {null, null, "new@x", null, null, null}, so the PATCH body carries just
                // the mail entry.
                String[] s = {ExNom.equals(edNom.getText().toString()) ? null : edNom.getText().toString(),
                        ExPrenom.equals(edPrenom.getText().toString()) ? null : edPrenom.getText().toString(),
                        ExMail.equals(edMail.getText().toString()) ? null : edMail.getText().toString(),
                        ExLogin.equals(edLogin.getText().toString()) ? null : edLogin.getText().toString(),
                        edConfirmationPass.getText().toString().equals("") || edNouveauPass.getText().toString().equals("") ? null : edNouveauPass.getText().toString(),
                        edConfirmationPass.getText().toString().equals("") || edNouveauPass.getText().toString().equals("") ? null : edAncienPass.getText().toString()
                };
                // Both new-password boxes empty means no password change, so the request goes out
                // with slots 4 and 5 null and no old password is required.
                if (edNouveauPass.getText().toString().equals("") && edConfirmationPass.getText().toString().equals("")) {

                    new HttpAsyncTask().execute(s);
                } else {

                    // A password change needs the old password, and the new and confirmation
                    // values must match. For example, new "abc" with an empty confirmation fails
                    // the equality test and only shows an error on the confirmation field.
                    if (!edAncienPass.getText().toString().equals("")) {

                        if (edNouveauPass.getText().toString().equals(edConfirmationPass.getText().toString())) {

                            new HttpAsyncTask().execute(s);
                        } else {
                            edConfirmationPass.setError(getString(R.string.confitmationFailed));
                        }
                    } else {
                        edAncienPass.setError(getString(R.string.oldPassRequiered));
                    }
                }

                // Runs after every click, whether the request was sent or a validation error was
                // shown.
                hideKeyboardFrom(getContext(), getView());
            }
        });
        getPost();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Utility.setAppLanguage(getContext());
        View view = inflater.inflate(R.layout.moncompte_fragment, container, false);
        final RelativeLayout footerAbonner = view.findViewById(R.id.footerNavigation);
        final ConstraintLayout AbonnementAct = view.findViewById(R.id.myAccountFragment);
        // Fires on every layout pass, so the footer follows the keyboard as it opens and closes.
        AbonnementAct.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                AbonnementAct.getWindowVisibleDisplayFrame(r);
                int screenHeight = AbonnementAct.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // Example: root height 1920 and a visible frame of 1100 gives 820, which is above
                // 100, so the footer is hidden; the 100 margin stops small differences between the
                // root and the visible frame from counting as an open keyboard.
                if (keypadHeight > 100) {
                    // keyboard is opened
                    footerAbonner.setVisibility(View.GONE);
                } else {
                    // keyboard is closed
                    footerAbonner.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;

    }

    /**
     * Loads the current account from the user endpoint for the session's uid and fills the form.
     * Only a successful parse enables saving; on a network error the dialog is just hidden and the
     * button stays disabled.
     */
    public void getPost() {

        String url = getString(R.string.host_name) + "/user/" + SessionManager.getInstance(getContext()).getMapUSer().getUid() + "?_format=hal_json";
        showpDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("UserResult", response.toString());

                try {
                    hidepDialog("");
                    MapAccount mapAccount = new MapAccount();

                    JSONObject jsonObject = new JSONObject(response);
                    // Each field in the HAL reply is an array whose first object holds "value"; a
                    // missing key or empty array throws JSONException, and the form is then left
                    // unfilled.
                    mapAccount.setMapNom(jsonObject.getJSONArray("field_nom").getJSONObject(0).getString("value"));
                    mapAccount.setMapPrenom(jsonObject.getJSONArray("field_prenom").getJSONObject(0).getString("value"));
                    mapAccount.setMapMail(jsonObject.getJSONArray("mail").getJSONObject(0).getString("value"));
                    mapAccount.setMapLogin(jsonObject.getJSONArray("name").getJSONObject(0).getString("value"));
                    mapAccount.setDurreAbn(jsonObject.getJSONArray("field_duree_abonnement").getJSONObject(0).getString("value"));
                    mapAccount.setStartAbn(jsonObject.getJSONArray("field_debut_abonnement").getJSONObject(0).getString("value"));
                    mapAccount.setEndAbn(jsonObject.getJSONArray("field_fin_abonnement").getJSONObject(0).getString("value"));

                    // All JSON reads and both date parses happen before any field is written, so a
                    // JSONException or ParseException leaves the form and the Ex* snapshot
                    // untouched.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
                    Date startDate = formatter.parse(mapAccount.getStartAbn());
                    Date endDate = formatter.parse(mapAccount.getEndAbn());
                    edNom.setText(mapAccount.getMapNom());
                    ExNom = mapAccount.getMapNom();
                    edPrenom.setText(mapAccount.getMapPrenom());
                    ExPrenom = mapAccount.getMapPrenom();
                    edMail.setText(mapAccount.getMapMail());
                    ExMail = mapAccount.getMapMail();
                    edLogin.setText(mapAccount.getMapLogin());
                    ExLogin = mapAccount.getMapLogin();
                    edDureeAbn.setText(mapAccount.getDurreAbn() + " " + getString(R.string.mois));
                    // The dates are parsed and then formatted again with the same pattern, so only
                    // the yyyy-MM-dd part is shown; parse reads from the start of the text and
                    // ignores anything after the date.
                    edEndAbn.setText(formatter.format(endDate));
                    edStartAbn.setText(formatter.format(startDate));
                    btnAddUser.setEnabled(true);
                    Log.i("response", "");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    hidepDialog(e.getMessage());
                } catch (ParseException e) {
                    e.printStackTrace();
                    hidepDialog(e.getMessage());
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(AppController.TAG, "Error: " + error.getMessage());
                hidepDialog("");

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/hal+json");
                headers.put("Authorization", "Basic " + base64EncodedCredentials);
                return headers;
            }

        };
        // Caching is turned off so that reopening the screen after an edit fetches the stored
        // values again instead of a cached reply.
        stringRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Blocking call, run from HttpAsyncTask.doInBackground. It PATCHes only the arguments that are
     * not null and returns the raw response body. It returns "" if any exception occurs, which
     * makes onPostExecute fail its JSON parse.
     */
    public String sendPost(String userName, String prenom, String login, String mail, String newPass, String oldPass) {
        InputStream inputStream;
        String result = "";
        try {

            // 1. create HttpClient
            HttpClient httpclient = new DefaultHttpClient();
            // 2. make PATCH request to the given URL
            HttpClientStack.HttpPatch httppatch = new HttpClientStack.HttpPatch(getString(R.string.host_name) + "/user/" + SessionManager.getInstance(getContext()).getMapUSer().getUid() + "?_format=json");

            //Create a JSON Object and add value in it
            JSONObject jsonObject = new JSONObject();
            // Each changed value is sent as an object with a "value" key under the server's field
            // name; because the object starts empty, accumulate simply adds the key.
            if (login != null) {
                JSONObject v = new JSONObject();
                v.put("value", login);
                jsonObject.accumulate("name", v);
            }
            if (mail != null) {
                JSONObject v = new JSONObject();
                v.put("value", mail);
                jsonObject.accumulate("mail", v);
            }
            // The password entry is an array holding one object with the old password under
            // "existing" and the new one under "value"; it is sent only when both are present.
            if (newPass != null && oldPass != null) {
                JSONArray v = new JSONArray();
                JSONObject j = new JSONObject();
                j.put("existing", oldPass);
                j.put("value", newPass);
                v.put(j);
                jsonObject.accumulate("pass", v);
            }
            if (userName != null) {
                JSONObject v = new JSONObject();
                v.put("value", userName);
                jsonObject.accumulate("field_nom", v);
            }
            if (prenom != null) {
                JSONObject v = new JSONObject();
                v.put("value", prenom);
                jsonObject.accumulate("field_prenom", v);
            }

            // 5. set json to StringEntity
            StringEntity se = new StringEntity(jsonObject.toString());
            httppatch.setEntity(se);
            httppatch.setHeader("Content-type", "application/json");
            httppatch.setHeader("Authorization", "Basic " + base64EncodedCredentials);

            // 6. Execute PATCH request to the given URL
            HttpResponse httpResponse = httpclient.execute(httppatch);

            // 7. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();
            Log.d("resultat", inputStream.toString());

            // 8. convert inputstream to string
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
                Log.i("Http resul ", result);
            } else {
                result = "Did not work!";
                Log.i("Http send ", "Did not work!");
            }
            // Releases the connection manager of this one-off client; a new DefaultHttpClient is
            // created for every call.
            httpclient.getConnectionManager().shutdown();

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
            hidepDialog(String.valueOf(e.getMessage()));
        }

        return result;
    }


    /**
     * Joins the lines without their line breaks, which is harmless for a JSON body, and closes the
     * stream once it reaches the end.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Wraps sendPost so the blocking PATCH runs off the main thread, while the dialog and the
     * result handling run on the main thread before and after it.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showpDialog();
        }

        @Override
        protected String doInBackground(String... params) {

            // params holds the mail before the login, sendPost expects the login first
            return sendPost(params[0], params[1], params[3], params[2], params[4], params[5]);
        }

        // Stores the new password locally once the server confirms the update, then goes back to the home screen.
        @Override
        protected void onPostExecute(String result) {
            Log.i("HttpAsyncTask", result);
            try {
                MapUser mapUser = SessionManager.getInstance(getContext()).getMapUSer();
                JSONObject jsonObject = new JSONObject(result);
                // The PATCH reply holds the updated user; its uid must equal the session uid
                // before the stored password is touched. An empty or non-JSON result, such as ""
                // after an exception or "Did not work!", throws here and shows a snackbar without
                // leaving the screen.
                if (jsonObject.getJSONArray("uid").getJSONObject(0).getInt("value") == mapUser.getUid()) {
                    // The session password is replaced only when the old-password box matches the
                    // stored password and the confirmation is non-empty and equal to the new one,
                    // so later Basic auth headers use the new password.
                    if (mapUser.getPass().equals(edAncienPass.getText().toString()) && !edConfirmationPass.getText().toString().equals("") && edNouveauPass.getText().toString().equals(edConfirmationPass.getText().toString())) {
                        mapUser.setPass(edNouveauPass.getText().toString());
                        SessionManager.getInstance(getContext()).SaveUser(mapUser);
                    }
                }
                ((NavigationActivity) getActivity()).displaySelectedScreen(NavigationActivity.SCREEN_NEWS, null);

            } catch (JSONException e) {
                e.printStackTrace();
                ExceptionManager.getInstance(getContext()).ShowSnackMessage(getActivity().getWindow().getDecorView().getRootView(), e.getMessage(), true);

            }
            // Runs on both the success and the JSONException path, so the dialog opened in
            // onPreExecute is always closed once onPostExecute runs.
            hidepDialog("");
        }
    }

    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The message is only logged; callers pass "" or an exception message.
     */
    private void hidepDialog(String message) {
        Log.i("hideDialog", message);
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Hides the soft keyboard for the window that owns the given view; flag 0 applies no extra
     * conditions to the hide request.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
