/*
 * Lets the signed-in user pick taxonomy terms from a server list and saves the picks, as rubriques
 * or as alerts depending on an integer fragment argument. On each resume getChecked gathers the
 * term ids to preselect: in rubrique mode from the user's account fetched through Volley, in alert
 * mode from the alerts held by SessionManager. It then calls makeJsonArrayRequest, which loads the
 * term list, marks the matching ids as checked and binds the list to the RecyclerView. The
 * validate button stores the checked terms in SessionManager and starts HttpAsyncTask, whose
 * sendPost PATCHes the checked ids to the user record and goes back to the news screen on success.
 * The taxonomyterms list is shared by the adapter, the buttons and the PATCH body.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

public class RubriquesFragment extends Fragment {
    private static String TAG = "RubriquesFragment";

    /**
     * Values stored under FRAGMENTCONTEXTKEY in the arguments: 200 selects alert mode and 100
     * rubrique mode. Any other value, or a missing key (read by getInt as 0), matches neither
     * branch, so no title is set, no list is requested and the validate button does nothing.
     */
    public static int FRAGMENTCONTEXTALT=200;
    public static  int FRAGMENTCONTEXTRUB=100;
    public static String FRAGMENTCONTEXTKEY ="FragmentContextType";

    /**
     * The credentials are read from the session user once, when the fragment object is
     * constructed, as name:pass. They are encoded with NO_WRAP so the Authorization header value
     * holds no line break. A later change of session user is not seen by this instance.
     */
    String credentials = SessionManager.getInstance(getContext()).getMapUSer().getName()+":"+ SessionManager.getInstance(getContext()).getMapUSer().getPass();
    String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    private RecyclerView rvRubriques;
    private String urlJsonArry;
    MapAccount acount;
    JSONObject acountJson;
    RecyclerViewTaxonomyAdapter myAdapter;
    /**
     * Backing list for the adapter, also read by the deselect and validate buttons and by
     * getJsonBody. makeJsonArrayRequest clears and refills it in place.
     */
    private List<TaxonomyClass> taxonomyterms = new ArrayList<>();
    private ProgressDialog pDialog;
    private JsonArrayRequest ArrayRequest;
    Button buttonDeselect ;
    ImageButton imageButton ;
    private RequestQueue requestQueue;
    Button button ;
    /**
     * Term ids to show as checked, filled by getChecked before the term list is requested; null
     * until then.
     */
    int[] rubriques ;
    CheckBox termCheckBox ;
    TextView taxonomyterm,textViewNoContentFound,textViewTitle,txtHeaderDate;
    // Shows the progress dialog for two seconds
    Runnable wait = new Runnable() {
        @Override
        public void run() {
            try {
                showpDialog();
                Thread.sleep(2000);
                hidepDialog();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Default list URL; getChecked rebuilds it, with a language filter, on every resume before
        // any request uses it.
        urlJsonArry=getString(R.string.host_name)+"/terms/rubriques";
        button=view.findViewById(R.id.rubriqueValidBtn);
        textViewTitle=view.findViewById(R.id.txtViewCree);
        textViewNoContentFound=view.findViewById(R.id.textViewNoRubriqueFound);
        buttonDeselect=view.findViewById(R.id.deselectAllButton);
        // The home button is looked up through getActivity(): by onViewCreated this fragment's
        // view is already in the activity's layout.
        imageButton=getActivity().findViewById(R.id.imageButtonHome);
        // The home button asks the activity for the news screen first and then delivers a back
        // press, in that order.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NavigationActivity) getActivity()).displaySelectedScreen(NavigationActivity.SCREEN_NEWS, null);
                getActivity().onBackPressed();
            }
        });
        buttonDeselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every flag in place and redraws through the current adapter. myAdapter is
                // set only once the first term list has arrived, so this relies on that load
                // having happened.
                for ( int i=0;i<taxonomyterms.size();i++){
                    taxonomyterms.get(i).setChecked(false);

                }
                myAdapter.notifyDataSetChanged();

            }
        });

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getArguments() is read here without a null check, so this fragment must be
                // created with arguments.
                if ( getArguments().getInt(FRAGMENTCONTEXTKEY)==FRAGMENTCONTEXTRUB ) {
                    Log.i("Context","RUB");
                    if ( (SessionManager.getInstance(getContext()).getMapUSer()) != null ){
                        // sendPost builds the PATCH URL and body itself when the task runs,
                        // reading taxonomyterms on the background thread.
                        new HttpAsyncTask().execute(getString(R.string.host_name)+"/user/" + "\""+
                                SessionManager.getInstance(getContext()).getMapUSer().getUid()+"\"?_format=json");
                        // The session copy is updated right away, before the PATCH result is
                        // known, so it holds the new picks even when the server refuses them.
                        ArrayList<TaxonomyClass> my_terms = new ArrayList<TaxonomyClass>();
                        for  (int i =0 ;i<taxonomyterms.size();i++){
                            if ( taxonomyterms.get(i).isChecked() ){
                                my_terms.add(taxonomyterms.get(i));
                            }
                        }
                        SessionManager.getInstance(getContext()).setTerms(my_terms);
                    }



                }else if (  getArguments().getInt(FRAGMENTCONTEXTKEY)==FRAGMENTCONTEXTALT){
                    Log.i("Context= ", "Alert");
                    // The dialog is shown here and again by onPreExecute, which does nothing
                    // because showpDialog checks isShowing. It is hidden by whichever comes first:
                    // the timer thread below or onPostExecute.
                    showpDialog();
                    if ( (SessionManager.getInstance(getContext()).getMapUSer()) != null ){
                        new HttpAsyncTask().execute(getString(R.string.host_name)+"/user/" + "\""+
                                SessionManager.getInstance(getContext()).getMapUSer().getUid()+"\"?_format=json");
                        ArrayList<TaxonomyClass> my_alerts = new ArrayList<TaxonomyClass>();
                        for ( int i =0 ;i<taxonomyterms.size();i++){
                            if ( taxonomyterms.get(i).isChecked() ){
                                my_alerts.add(taxonomyterms.get(i));
                            }
                        }
                        // In alert mode getChecked preselects from these saved alerts and not from
                        // the server, so they decide what is checked on the next resume.
                        SessionManager.getInstance(getContext()).setAlerts(my_alerts);
                    }

                    // One-element arrays let the anonymous Runnable change these counters, since
                    // captured locals must be final.
                    final int[] progressStatus = {0};
                    final int[] progress = {0};
                    // The Handler is created on the main thread, so the hidepDialog it posts runs
                    // on that thread's looper rather than on the worker thread.
                    final Handler handler = new Handler();
                    // Ten steps of 100 ms give about one second before the dialog is hidden.
                    // Screen 0 is shown by HttpAsyncTask once the PATCH succeeds.
                    new Thread(new Runnable() {
                        public void run() {
                            while (progressStatus[0] < 10) {
                                // Update the progress status
                                progressStatus[0] = doSomeWork();
                            }
                            handler.post(new Runnable() {
                                public void run() {
                                    hidepDialog();
                                }
                            });

                        }
                        private int doSomeWork() {
                            try {
                                // Simulate a piece of work
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Pre-increment returns the new count, so the loop sees 1 after the
                            // first sleep and stops once 10 is returned.
                            return ++progress[0];
                        }
                    }).start();

                }
            }
        });
        // showpDialog and hidepDialog use pDialog without a null check, so nothing may call them
        // before this line runs. onResume, and therefore getChecked, comes after it.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);
        // The list view is also looked up through getActivity().
        rvRubriques=getActivity().findViewById(R.id.RecyclerViewRubrique);
        // Only the title depends on the mode here; with an unknown mode the layout's own title
        // text stays.
        if ( getArguments()!=null) {
            if(getArguments().getInt(FRAGMENTCONTEXTKEY)==FRAGMENTCONTEXTRUB) {
                textViewTitle.setText(getString(R.string.Rubriques));
            }
            else if(getArguments().getInt(FRAGMENTCONTEXTKEY)==FRAGMENTCONTEXTALT) {
                textViewTitle.setText(getString(R.string.MesAlertes));
            }


        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen refetches the selection and the term
        // list and rebuilds the adapter.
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
        Utility.setAppLanguage(getContext());
        return inflater.inflate(R.layout.rubriques_fragment,container,false);
    }
    /**
     * Loads the terms from urlJsonArry with Basic auth and no caching, then rebuilds taxonomyterms
     * from each object's name, tid and uuid. It marks the terms whose tid is in rubriques and
     * binds a fresh adapter, so callers must fill rubriques first. The dialog shown here is hidden
     * in both the success and the error listener.
     */
    private void makeJsonArrayRequest() {
        showpDialog();
        Log.i("url rub",urlJsonArry);
        JsonArrayRequest req = new JsonArrayRequest(urlJsonArry,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        try {
                            // The list is cleared before parsing so a reload replaces entries
                            // rather than appending them. If an object lacks a field, the
                            // JSONException stops the loop; the terms parsed so far stay in the
                            // list and are still shown.
                            taxonomyterms.clear();
                            // Parsing json array response
                            // loop through each json object
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject category = response.getJSONObject(i);
                                TaxonomyClass t=new TaxonomyClass();
                                t.setName(category.getString("name"));
                                t.setLabel(category.getString("name"));
                                t.setTid(category.getInt("tid"));
                                t.setUuid(category.getString("uuid"));
                                boolean checked=false;
                                // Example: rubriques {5, 9} and a term with tid 9. At j=0 the flag
                                // is set false; at j=1 it matches and is set true, and !checked
                                // ends the loop, so the last value written is the result. With
                                // rubriques null or empty, setChecked is never called and the term
                                // keeps TaxonomyClass's default.
                                if ( rubriques != null){
                                    for ( int j=0 ; j < rubriques.length && !checked;j++){
                                        Log.i("Compare","term Tid = "+t.getTid()+" rubriques["+j+"] "+rubriques[j]);
                                        if ( t.getTid() == rubriques[j]){
                                            checked=true;
                                        }
                                        t.setChecked(checked);
                                    }

                                }


                                taxonomyterms.add(t);


                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }


                        // notifying list adapter about data changes
                        // so that it renders the list view with updated data

                        setRvadapter(taxonomyterms);

                        // The empty message is shown after the adapter is bound, so an empty or
                        // unparsable response still leaves an empty list on screen.
                        if (taxonomyterms.isEmpty()){
                            textViewNoContentFound.setVisibility(View.VISIBLE);
                        }
                        hidepDialog();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(getActivity().getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT)
                        .show();
                // hide the progress dialog
                hidepDialog();
                // On error any previously loaded list stays on screen; the message appears only
                // when nothing had been loaded.
                if(taxonomyterms.isEmpty()){
                    textViewNoContentFound.setVisibility(View.VISIBLE);
                }
            }
        }) {  @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Content-type", "application/hal+json");

            params.put("Authorization","Basic "+base64EncodedCredentials);

            return params;}};
        // Caching is off so each resume gets the current term list from the server.
        req.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
        // Volley delivers responses on the main thread after this method returns, so this hide
        // happens before either listener can show the message again.
        textViewNoContentFound.setVisibility(View.GONE);

    }
    /**
     * Runs sendPost off the main thread. Back on the main thread, it goes to the news screen on
     * success or shows messageErr when sendPost returned an empty string.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showpDialog();

        }

        @Override
        protected String doInBackground(String... params) {
            return sendPost();
        }

        @Override
        protected void onPostExecute(String result) {

            // sendPost returns an empty string rather than null when it fails, so logging here
            // does not get a null message. Nothing is done once the fragment has left its
            // activity; a failed PATCH shows an error and the screen stays.
            if (!isAdded())
                return;
            Log.i("postResult",result);
            hidepDialog();
            // A 2xx answer with an empty body also yields "" and is therefore treated as a
            // failure.
            if (result.equals(""))
                Toast.makeText(getActivity().getApplicationContext(), R.string.messageErr, Toast.LENGTH_LONG).show();
            else
                ((NavigationActivity) getActivity()).displaySelectedScreen(NavigationActivity.SCREEN_NEWS, null);


        }
    }

    /**
     * Both helpers check isShowing, so repeated show or hide calls from the listeners, the task
     * and the timer thread's posted Runnable are harmless.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Builds a new adapter over the same list object each time, so later in-place edits to
     * taxonomyterms appear after notifyDataSetChanged.
     */
    public void setRvadapter(List<TaxonomyClass> termslist) {
        myAdapter=new RecyclerViewTaxonomyAdapter(getActivity().getApplicationContext(), termslist);
        rvRubriques.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        rvRubriques.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Example in rubrique mode: tid 3 checked, 7 unchecked and 12 checked give
     * {"field_rubriques":[{"target_id":3},{"target_id":12}]}. With nothing checked the array is
     * empty. In an unknown mode the result is {}.
     */
    public JSONObject getJsonBody(List<TaxonomyClass> termlist) throws JSONException {
        JSONArray arrayTaxonomy = new JSONArray();
        for ( int i = 0; i < termlist.size(); ++i ) {
            if ( termlist.get(i).isChecked()){
                JSONObject Obj = new JSONObject();
                Obj.put("target_id", termlist.get(i).getTid());
                arrayTaxonomy.put(Obj);
            }
        }
        JSONObject jsonBody = new JSONObject();
        if(getArguments().getInt(FRAGMENTCONTEXTKEY)==FRAGMENTCONTEXTRUB) {
            jsonBody.put("field_rubriques", arrayTaxonomy);
        }
        else if(getArguments().getInt(FRAGMENTCONTEXTKEY)==FRAGMENTCONTEXTALT) {
            jsonBody.put("field_alerts", arrayTaxonomy);
        }

        return jsonBody;
    }
    /**
     * Runs on the AsyncTask thread and sends a PATCH to /user/{uid}?_format=json. Any exception is
     * logged and an empty string is returned, as it is when the server refuses the PATCH.
     */
    public String sendPost() {
        String result = "";
        try {

            // 1. create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // 2. make PATCH request to the given URL
            HttpClientStack.HttpPatch httpPatch = new HttpClientStack.HttpPatch(getString(R.string.host_name)+"/user/" +
                    SessionManager.getInstance(getContext()).getMapUSer().getUid()+"?_format=json");
            String json = "";
            JSONObject jsonObject = new JSONObject();

            // 3. convert the selected terms to a JSON string
            json = getJsonBody(taxonomyterms).toString();

            // 4. set json to StringEntity
            StringEntity se = new StringEntity(json);

            // 5. set httpPatch Entity
            httpPatch.setEntity(se);

            // 6. Set some headers to inform server about the type of the content
            httpPatch.setHeader("Content-type", "application/json");

            httpPatch.setHeader("Authorization","Basic "+base64EncodedCredentials);

            // 7. Execute PATCH request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPatch);
            // The body is read before the status is checked, so it is consumed even for an error
            // answer.
            InputStream resultat = httpResponse.getEntity().getContent();
            Log.d("resultat",resultat.toString());

            // 8. convert inputstream to string
            if(resultat != null) {
                result = convertInputStreamToString(resultat);
                Log.i("Http resul ", result);
            }


            else if  (resultat == null){
                result = "Did not work!";
                Log.i("Http send ",result);}
            httpclient.getConnectionManager().shutdown();
            // The status decides the outcome. A 200 with a body returns that body, while a 403
            // returns "" whatever the body held, so onPostExecute shows the error. The status line
            // stays readable after shutdown because it was received with the response.
            if (httpResponse.getStatusLine().getStatusCode() >= 300)
                result = "";

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }

        // 9. return result
        return result;
    }

    /**
     * Joins the lines without their line breaks, so "a\nb" becomes "ab", and an empty stream gives
     * "". An IOException propagates to sendPost's catch, which leaves the result empty.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }
    /**
     * Sets the language-filtered term URL and then, by mode, finds the ids to preselect before
     * calling makeJsonArrayRequest. Rubrique mode GETs the user record and reads field_rubriques.
     * Alert mode copies tids from the session alerts; with no saved alerts it loads the list with
     * rubriques as it already was.
     */
    public void getChecked() {
        urlJsonArry=getString(R.string.host_name)+"/terms/rubriques";
        // Language codes map to a query value: ar to Ar; fr, es and en-rUS to La; nl to Am. Any
        // other code, or a null language, leaves the list unfiltered.
        if ( SessionManager.getInstance(getContext()).getMapUSer().getLanguage() != null ){
            switch (SessionManager.getInstance(getContext()).getMapUSer().getLanguage()){
                case "ar" : {urlJsonArry = urlJsonArry+"?langue_categorie_r=Ar";
                    break;}
                case "fr" : {urlJsonArry = urlJsonArry+"?langue_categorie_r=La";
                    break;}
                case "es" : {urlJsonArry = urlJsonArry+"?langue_categorie_r=La";
                    break;}
                case "en-rUS":{urlJsonArry = urlJsonArry+"?langue_categorie_r=La";
                    break;}
                case "nl" : {urlJsonArry = urlJsonArry+"?langue_categorie_r=Am";
                    break;}
            }
        }


        // dUrl is queued only in rubrique mode; alert mode never reads the account from the
        // server.
        String dUrl= getString(R.string.host_name)+"/user/" +SessionManager.getInstance(getContext()).getMapUSer().getUid()
                +"?_format=json";

        StringRequest jsonArrayRequest = new StringRequest(Request.Method.GET, dUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("getChecked", s.toString());
                JSONArray rubriqueArray;
                try {
                    acount=new MapAccount();
                    acountJson=new JSONObject(s);
                    Log.i("acountJson",""+acountJson);
                    // getJSONArray throws when field_rubriques is missing or not an array, so that
                    // case lands in the catch with a toast and no term list is loaded.
                    rubriqueArray =acountJson.getJSONArray("field_rubriques");
                    Log.i("rubriqueArray",""+rubriqueArray);
                    rubriques=new int[rubriqueArray.length()];
                    if ( rubriqueArray == null){
                        makeJsonArrayRequest();
                    }else {
                        // An entry without an integer target_id is logged and leaves 0 in its
                        // slot, so the other ids still preselect.
                        for  (int i =0 ;i<rubriqueArray.length();i++){
                            try {
                                JSONObject rubriqueobj=rubriqueArray.getJSONObject(i);
                                rubriques[i]=rubriqueobj.getInt("target_id");
                                Log.i("rubriques",""+rubriques[i]);
                            }catch (Exception e){
                                Log.i("Error",""+e.getMessage());
                            }
                        }
                        acount.setMapAgences(rubriques);
                        Log.i("rubriques",""+rubriques);
                        makeJsonArrayRequest();
                    }
                    Log.i("response","");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed account fetch only logs, so no term list is requested.
                VolleyLog.d(TAG, "Error: " + volleyError.getMessage());

            }
        }) {  @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Content-Type","application/json");

            params.put("Authorization","Basic "+base64EncodedCredentials);
            return params;}};
        if ( getArguments().getInt(FRAGMENTCONTEXTKEY)==FRAGMENTCONTEXTRUB ){
            Log.i("Context","RUB");
            jsonArrayRequest.setShouldCache(false);

            AppController.getInstance().addToRequestQueue(jsonArrayRequest);
        }
        else if ( getArguments().getInt(FRAGMENTCONTEXTKEY)==FRAGMENTCONTEXTALT ) {
            Log.i("Context", "ALT");
            if ( SessionManager.getInstance(getContext()).getAlerts() == null ){
                makeJsonArrayRequest();
            }
            else {
                // The array is sized from the session alerts and filled with their tids: alerts
                // with tids 4 and 8 give {4, 8}, which makeJsonArrayRequest then shows as checked.
                rubriques = new int[SessionManager.getInstance(getContext()).getAlerts().size()];
                ArrayList<TaxonomyClass> alertterms = SessionManager.getInstance(getContext()).getAlerts();

                for (int i = 0; i < alertterms.size(); i++) {
                    try {
                        rubriques[i] = alertterms.get(i).getTid();
                        Log.i("rubriques", "" + rubriques[i]);
                    } catch (Exception e) {
                        Log.i("Error", "" + e.getMessage());
                    }
                }

                makeJsonArrayRequest();
            }
        }


    }

}
