/*
 * Lets the signed-in user choose which agency taxonomy terms to follow and saves that choice. On
 * each resume, getChecked GETs the user record to read the already-selected term ids into agences,
 * and only then calls makeJsonArrayRequest to fetch the term list, mark matching terms checked and
 * show them in the RecyclerView. The Validate button stores the checked terms through
 * SessionManager and runs HttpAsyncTask, which PATCHes field_agances on the user record with
 * Apache HttpClient and moves to the news screen when it succeeds. All requests send HTTP Basic
 * credentials built from the stored user name and password, and the shared taxonomyterms list is
 * both the adapter's data and the source of every PATCH body.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonArrayRequest;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.HttpClientStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.activities.NavigationActivity;
import ma.newsdisplay.map.mapnewsdisplay.adapters.RecyclerViewTaxonomyAdapter;
import ma.newsdisplay.map.mapnewsdisplay.model.MapAccount;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilsFragment extends Fragment{

    CheckBox termCheckBox;
    private RecyclerView rvFils;
    private List<TaxonomyClass> taxonomyterms = new ArrayList<>();
    RecyclerViewTaxonomyAdapter myAdapter;
    TextView taxonomyterm;
    private ProgressDialog pDialog;
    private static String TAG = "FilsFragment";
    private String urlJsonArry;
    private JsonArrayRequest ArrayRequest;
    Button buttonValidate;
    StringRequest stringRequest;
    private RequestQueue requestQueue;
    /**
     * Joins the stored name and password with a colon, the user:password form that HTTP Basic
     * authentication expects.
     */
    String credentials = SessionManager.getInstance(getContext()).getMapUSer().getName() + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass();
    /**
     * NO_WRAP keeps the Base64 text on one line, so it can sit inside a single Authorization
     * header value.
     */
    String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    MapAccount acount;
    JSONObject acountJson;
    /**
     * Target ids read from the user's field_agances by getChecked. It stays null until that
     * response arrives, and while it is null no term is pre-checked.
     */
    int[] agences;
    ImageButton imageButton;
    TextView txtHeaderDate;
    Context context;
    public FilsFragment() {
        // Required empty public constructor
    }


    /**
     * Views are looked up through getActivity() rather than the passed view, so these ids must be
     * reachable from the activity's hierarchy.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Creating volley request obj
        urlJsonArry = getString(R.string.host_name) + "/terms/agence";

        // Showing progress dialog before making http request
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);
        rvFils =  getActivity().findViewById(R.id.RecyclerViewFils);

        imageButton = getActivity().findViewById(R.id.imageButtonHome);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        buttonValidate = getActivity().findViewById(R.id.FilsValidBtn);
        buttonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Collects only the checked terms for the local save. The PATCH body is built
                    // separately from the whole taxonomyterms list by getJsonBody, which applies
                    // the same checked filter.
                    ArrayList<TaxonomyClass> tx = new ArrayList<TaxonomyClass>();
                    for (int i = 0; i < taxonomyterms.size(); i++) {
                        if (taxonomyterms.get(i).isChecked()) {
                            tx.add(taxonomyterms.get(i));
                        }
                    }
                    // doInBackground ignores this URL argument; sendPost builds its own user URL
                    // without the quotes.
                    new HttpAsyncTask().execute(getString(R.string.host_name) + "/user/" + "\"" + SessionManager.getInstance(getContext()).getMapUSer().getUid() + "\"" + "?_format=json");

                    Log.i("SaveAgences", "" + tx.toString());
                    // Runs right after execute returns, so the local save happens before the
                    // server answers and whatever the PATCH result turns out to be.
                    SessionManager.getInstance(getContext()).saveAgences(tx);
            }

        });


        // A Volley PATCH to the same user URL, sent with a hal+json content type and Basic auth.
        // Its success handler mirrors HttpAsyncTask: it confirms, then opens the news screen.
        stringRequest = new StringRequest(Request.Method.PATCH, getString(R.string.host_name) + "/user/" + SessionManager.getInstance(getContext()).getMapUSer().getUid() + "?_format=json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hidepDialog(getString(R.string.vos_donnes_correctement));
                ((NavigationActivity) getActivity()).displaySelectedScreen(NavigationActivity.SCREEN_NEWS, null);
                Log.i("HttpAsyncTask", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog("une erreur est survenue");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-type", "application/hal+json");
                params.put("Authorization", "Basic " + base64EncodedCredentials);

                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is built when Volley asks for it, so it reflects the checkbox state
                    // at send time. On an encoding or JSON error null is returned, and the request
                    // then carries no body.
                    return getJsonBody(taxonomyterms).toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the user record and the term list on every resume, so the selection shown
        // follows the server each time the screen comes back.
        getChecked();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("onDestroyView", "Called");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the app language before inflating, so strings resolved from the layout use that
        // language.
        Utility.setAppLanguage(getContext());
        return inflater.inflate(R.layout.fils_fragment, container, false);
    }


    /**
     * Fetches the term list from urlJsonArry, which getChecked sets first. Each element must have
     * name, tid, uuid and field_label. A missing key throws JSONException and stops the loop, but
     * the adapter is still set with the terms parsed up to that point.
     */
    private void makeJsonArrayRequest() {
        showpDialog();
        JsonArrayRequest req = new JsonArrayRequest(urlJsonArry,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());

                        try {
                            //Parsing json array reponse
                            // loop through each json object
                            taxonomyterms.clear();
                            // Hidden before the loop, so an empty term array closes it too.
                            hidepDialog(null);
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject taxonomyterm = response.getJSONObject(i);
                                TaxonomyClass tc = new TaxonomyClass();
                                tc.setName(taxonomyterm.getString("name"));
                                tc.setTid(taxonomyterm.getInt("tid"));
                                tc.setUuid(taxonomyterm.getString("uuid"));
                                tc.setLabel(taxonomyterm.getString("field_label"));
                                // Pre-checks a term when its tid is among the user's saved ids.
                                // For example, with agences {3, 7} and tid 7, m=0 does not match
                                // and m=1 does, so the term is checked and the loop ends.
                                if (agences != null) {
                                    boolean tst = false;
                                    for (int m = 0; m < agences.length & !tst; m++) {
                                        Log.i("Compare", "term Tid = " + tc.getTid() + " fieldAgences[" + m + "] " + agences[m]);

                                        // acount.getMapAgences() is the same array as agences,
                                        // assigned in getChecked before this request is sent, so
                                        // the index m is always in range.
                                        if (tc.getTid() == acount.getMapAgences()[m]) {
                                            tc.setChecked(true);
                                            tst = true;
                                        }
                                    }

                                }

                                taxonomyterms.add(tc);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            hidepDialog(e.getMessage());
                        }

                        // Also runs after a parse error, so whatever was parsed is still
                        // displayed.
                        setRvadapter(taxonomyterms);

                    }


                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure, the message appears twice: once as this toast and
                // once through hidepDialog.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(getActivity().getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
                // hide the progress dialog
                hidepDialog(error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-type", "application/hal+json");
                params.put("Authorization", "Basic " + base64EncodedCredentials);

                return params;
            }


        };

        // Caching is off so every resume fetches the current terms instead of a stored response.
        req.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Only shown when not already showing, so overlapping requests do not stack dialogs.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * A null message dismisses silently; any other text is shown as a short toast after the
     * dismiss.
     */
    private void hidepDialog(String messageSnack) {
        if (pDialog.isShowing())
            pDialog.dismiss();
        if (messageSnack != null)
            Toast.makeText(getContext(), messageSnack, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new adapter and layout manager on each call. The list passed in is taxonomyterms
     * itself, so later checkbox changes made through the adapter affect the PATCH body.
     */
    public void setRvadapter(List<TaxonomyClass> data) {

        myAdapter = new RecyclerViewTaxonomyAdapter(getActivity().getApplicationContext(), data);


        rvFils.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        rvFils.setAdapter(myAdapter);

        myAdapter.notifyDataSetChanged();
    }

    /**
     * onPreExecute runs on the UI thread and shows the dialog. doInBackground runs sendPost off
     * the main thread because its HTTP call blocks.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showpDialog();
        }

        @Override
        protected String doInBackground(String... urls) {
            return sendPost();
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the PATCH and returns to screen 0. Nothing is done once
            // the fragment has left its activity. An empty result is a failed PATCH: an error
            // shows and the screen stays.
            if (!isAdded())
                return;
            // The empty string is the failure value sendPost returns for exceptions and for status
            // codes of 300 and above.
            if (result.equals("")) {
                hidepDialog(getString(R.string.messageErr));
            } else {
                hidepDialog(getString(R.string.vos_donnes_correctement));
                ((NavigationActivity) getActivity()).displaySelectedScreen(NavigationActivity.SCREEN_NEWS, null);
            }
            Log.i("HttpAsyncTask", result);
        }
    }

    /**
     * Only checked terms go into the array. For example, tids 4 (checked), 9 (unchecked) and 12
     * (checked) give {"field_agances":[{"target_id":4},{"target_id":12}]}. With no checked terms
     * the array is empty, which sends an empty selection.
     */
    public JSONObject getJsonBody(List<TaxonomyClass> taxonomyterms) throws JSONException {

        JSONArray jsonarray = new JSONArray();
        for (int i = 0; i < taxonomyterms.size(); i++) {
            if (taxonomyterms.get(i).isChecked()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("target_id", taxonomyterms.get(i).getTid());
                jsonarray.put(jsonObject);
            }


        }

        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("field_agances", jsonarray);
        Log.i("Fil Body", jsonObject1.toString());
        return jsonObject1;
    }

    /**
     * Blocking HTTP call, run from HttpAsyncTask's background thread. The body comes from the
     * checked flags in taxonomyterms. Returns the response text, or "" if an exception is thrown
     * or the server refuses the PATCH.
     */
    public String sendPost() {
        String json = "";
        String result = "";
        // make PATCH request to the user URL
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpClientStack.HttpPatch patchRequest = new HttpClientStack.HttpPatch(getString(R.string.host_name) + "/user/" + SessionManager.getInstance(getContext()).getMapUSer().getUid() + "?_format=json");
            JSONObject jsonObject = new JSONObject();

            json = getJsonBody(taxonomyterms).toString();

            StringEntity se = new StringEntity(json);
            patchRequest.setEntity(se);
            patchRequest.setHeader("Content-type", "application/json");
            patchRequest.setHeader("Authorization", "Basic " + base64EncodedCredentials);
            // Blocks until the server responds, which is why sendPost runs only from the
            // AsyncTask.
            HttpResponse response = httpClient.execute(patchRequest);
            InputStream resultat = response.getEntity().getContent();
            Log.d("resultat", resultat.toString());


            // When the entity has no stream, the result is the non-empty "Did not work!". Unless
            // the status code is 300 or above, onPostExecute then takes the success branch.
            if (resultat != null) {
                result = convertInputStreamToString(resultat);
                Log.i("Http resul ", result);
            } else {
                result = "Did not work!";
                Log.i("Http send ", "Did not work!");
            }
            // The body is already read into a string here, so shutting down the connection manager
            // afterwards loses nothing.
            httpClient.getConnectionManager().shutdown();
            // Any status of 300 or above, redirects included, replaces the body text with the
            // empty failure value.
            if (response.getStatusLine().getStatusCode() >= 300)
                result = "";

        } catch (Exception e) {

            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }

        return result;
    }

    /**
     * Reads with the platform default charset and drops line breaks, so a body of "a\nb" becomes
     * "ab". The stream is closed only when reading finishes without an exception.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    /**
     * Sets urlJsonArry for the term request, then GETs the user record. Only a successfully parsed
     * record triggers makeJsonArrayRequest; if the GET fails, the error is only logged and the
     * term list is not loaded.
     */
    public void getChecked() {

        urlJsonArry = getString(R.string.host_name) + "/terms/agence";
        if (SessionManager.getInstance(getContext()).getMapUSer() != null) {
            if (SessionManager.getInstance(getContext()).getMapUSer().getLanguage() != null) {
                String language = SessionManager.getInstance(getContext()).getMapUSer().getLanguage();
                // fr, en-rUS and es map to La, ar maps to Ar, and nl maps to Am. Any other
                // language code adds no query parameter.
                switch (language) {
                    case "fr":
                        urlJsonArry += "?langue_categorie=La";
                        break;
                    case "ar":
                        urlJsonArry += "?langue_categorie=Ar";
                        break;
                    case "nl":
                        urlJsonArry += "?langue_categorie=Am";
                        break;
                    case "en-rUS":
                        urlJsonArry += "?langue_categorie=La";
                        break;
                    case "es":
                        urlJsonArry += "?langue_categorie=La";
                        break;
                }
            }
        }
        String url = getString(R.string.host_name) + "/user/" + SessionManager.getInstance(getContext()).getMapUSer().getUid() + "?_format=json";

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.i("getChecked", response.toString());
                try {
                    acount = new MapAccount();

                    // A response that is not a JSON object, or that lacks a field_agances array,
                    // throws here and ends in the toast below without loading terms.
                    acountJson = new JSONObject(response);
                    Log.i("acountJson", "" + acountJson);
                    // check for rubrique array node
                    JSONArray rubriqueArray = acountJson
                            .getJSONArray("field_agances");
                    Log.i("rubriqueArray", "" + rubriqueArray);
                    // Sized from the server array, so its length equals the number of saved
                    // selections.
                    agences = new int[rubriqueArray.length()];
                    if (rubriqueArray == null) {
                        makeJsonArrayRequest();

                    }

                    else {

                        for (int i = 0; i < rubriqueArray.length(); i++) {
                            try {
                                // Each entry is caught on its own: a malformed entry leaves its
                                // slot at 0 and the loop continues with the rest.
                                agences[i] = rubriqueArray.getJSONObject(i).getInt("target_id");
                                Log.i("fieldAgences", "" + agences[i]);
                            } catch (Exception e) {
                                Log.i("Error", "" + e.getMessage());

                            }

                        }
                        // Stores the same array reference that makeJsonArrayRequest later indexes
                        // through acount.
                        acount.setMapAgences(agences);
                        Log.i("fieldAgences", "" + agences);
                        // The term request is chained here so that agences and acount are filled
                        // before the terms are matched against them.
                        makeJsonArrayRequest();
                    }
                    Log.i("response", "");

                } catch (final JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();


                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());


            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Basic " + base64EncodedCredentials);

                return params;
            }

        };
        // No caching, so a selection saved by the PATCH appears on the next resume.
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

}
