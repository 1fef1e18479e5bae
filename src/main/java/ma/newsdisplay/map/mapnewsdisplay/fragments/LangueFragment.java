/*
 * Lets the signed-in user choose a display language and then applies it. When the view is built,
 * it asks the server for the agence terms and reveals only the radio buttons for language
 * categories those terms use, and it preselects the stored language. Preselection and radio
 * changes set the shared fields selectedLanguage and catLangUrl. Validating runs patchRequest,
 * which sends the language in the background, saves it on the session user, fetches the agences of
 * the matching category and stores them all as checked. It then hands them to setAllAgences, which
 * relaunches the app. One ProgressDialog covers both requests and is dismissed on pause.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.HttpClientStack;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.CommunicationManger;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LangueFragment extends Fragment {
    Button buttonValidate ;
    ImageButton imageButton ;
    RadioGroup radioGroup ;
    /**
     * Empty until preselection or a radio change sets it; patchRequest sends this value and stores
     * it on the user.
     */
    String selectedLanguage = "" ;
    MapUser mapUserCurrent ;
    /**
     * Created in onCreateView; showpDialog and hidepDialog dereference it, so they must not run
     * before onCreateView.
     */
    private ProgressDialog pDialog;
    String langUrl= "" ;
    /**
     * patchRequest appends catLangUrl to this, for example host +
     * "/terms/agence?langue_categorie=Ar"; with catLangUrl still empty the list is unfiltered.
     */
    String agencesURL ;
    String catLangUrl= "" ;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after onCreateView returns, so this is set before the validate button
        // can be clicked.
        agencesURL = getString(R.string.host_name) + "/terms/agence" ;

        Log.i("UpdateAgenceUrl",agencesURL );
        // The home button is looked up through getActivity(): by onViewCreated this fragment's
        // view is already in the activity's layout.
        imageButton = getActivity().findViewById(R.id.imageButtonHome);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The home button behaves like the system back key.
                getActivity().onBackPressed();

            }
        });


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Utility.setAppLanguage(getContext());
        View v =  inflater.inflate(R.layout.langue_fragment, container, false);
        buttonValidate = v.findViewById(R.id.LanguageValidBtn) ;
        radioGroup = v.findViewById(R.id.GroupRadioLanguage);
        // May be null when no user is stored; preselection and validation both check for that.
        mapUserCurrent = SessionManager.getInstance(getContext()).getMapUSer();
         //to show waiting dialog
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);
        // Fetches the unfiltered agence list only to decide which language buttons to reveal. Only
        // radio_ar, radio_fr and radio_am are touched here. Example: two "Latin" terms and one
        // "Arabe" term reveal radio_fr and radio_ar; duplicates just set VISIBLE again.
        StringRequest languagesRequest = new StringRequest(Request.Method.GET, getString(R.string.host_name) +"/terms/agence", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray jsonResponse = null;
                try {
                    jsonResponse = new JSONArray(response);
                    for (int i = 0 ; i <  jsonResponse.length();i++) {
                        JSONObject Language =jsonResponse.getJSONObject(i);
                        // getString throws if a term lacks field_langue_categorie; the loop stops
                        // there, and the buttons revealed so far stay visible.
                        switch( Language.getString("field_langue_categorie")){
                            case "Arabe" :
                                 radioGroup.findViewById(R.id.radio_ar).setVisibility(View.VISIBLE);

                                    break ;
                            case "Latin" :
                                radioGroup.findViewById(R.id.radio_fr).setVisibility(View.VISIBLE);
                                break ;
                                case "Amazigh" :
                                    radioGroup.findViewById(R.id.radio_am).setVisibility(View.VISIBLE);
                                    break ;
                            default:
                                break;
                        }
                    }
                    // The group is shown on success, on a parse failure and on a network error, so
                    // the user always gets a choice; buttons not revealed keep their layout
                    // visibility.
                    radioGroup.setVisibility(View.VISIBLE);
                    hidepDialog("");
                } catch (JSONException e) {
                    e.printStackTrace();
                    hidepDialog("");
                    radioGroup.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                radioGroup.setVisibility(View.VISIBLE);
                hidepDialog("");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String credentials =    SessionManager.getInstance(getContext()).getMapUSer().getName()
                        + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass();
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Content-type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // Not cached, so the revealed languages follow the server's current terms.
        languagesRequest.setShouldCache(false);
        // The app's one queue, on the application context, so it holds no reference to the activity.
        AppController.getInstance().addToRequestQueue(languagesRequest);
        // Volley delivers responses on the main thread after this method returns, so the dialog is
        // always shown before a callback can hide it.
        showpDialog();
        // Preselects the stored language. Each case sets all three fields together:
        // selectedLanguage goes to the server and catLangUrl filters agences. fr, en-rUS and es
        // share category "La". A stored "nl", or the site's "am-ma", selects radio_am and is kept as
        // "nl". Any other value falls back to French without checking a button.
        if (mapUserCurrent !=  null && mapUserCurrent.getLanguage() != null){
            Log.i("myLanguage", mapUserCurrent.getLanguage());

            switch (mapUserCurrent.getLanguage()){
                case "fr" :
                    radioGroup.check(R.id.radio_fr);
                    selectedLanguage = "fr";
                    langUrl = "?field_langue=Fr" ;
                    catLangUrl = "?langue_categorie=La" ;
                    break ;
                case "ar" :
                    radioGroup.check(R.id.radio_ar);
                    selectedLanguage = "ar";
                    langUrl = "?field_langue=Ar"
                    ;  catLangUrl = "?langue_categorie=Ar" ;
                    break ;
                case "am-ma" :
                case "nl" :
                    selectedLanguage = "nl";
                    radioGroup.check(R.id.radio_am);
                    langUrl = "?field_langue=Am" ;
                    catLangUrl = "?langue_categorie=Am" ;
                    break ;
                case "en-rUS" :
                    radioGroup.check(R.id.radio_en);
                    selectedLanguage = "en-rUS";
                    langUrl = "?field_langue=En"  ;
                    catLangUrl = "?langue_categorie=La" ;
                    break ;
                case "es" :
                    radioGroup.check(R.id.radio_es);
                    selectedLanguage = "es";
                    langUrl = "?field_langue=Es" ;
                     catLangUrl = "?langue_categorie=La" ;
                    break ;
                default:
                    selectedLanguage= "fr" ;
                    langUrl = "?field_langue=Fr" ; catLangUrl = "?langue_categorie=La" ;
                    break;
            }
        }
        // Registered after the preselecting check() calls so they do not fire it; the switch above
        // has already set the fields.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                Log.i("checkedId", checkedId+"");
                // Any id not listed below falls back to French, which matches the preselection
                // default.
                if (checkedId == R.id.radio_fr ){
                    selectedLanguage = "fr" ;
                    langUrl = "?field_langue=Fr" ;
                    catLangUrl = "?langue_categorie=La" ;
                } else {
                    switch(checkedId){
                        case R.id.radio_ar:
                            selectedLanguage = "ar" ;
                            langUrl = "?field_langue=Ar" ;
                            catLangUrl = "?langue_categorie=Ar" ;
                            break;
                        case R.id.radio_am:
                            selectedLanguage= "nl" ;
                            langUrl= "?field_langue=Am" ;
                            catLangUrl = "?langue_categorie=Am" ;
                            break;
                        case R.id.radio_en:
                            selectedLanguage = "en-rUS" ;
                            langUrl = "?field_langue=En" ;
                            catLangUrl = "?langue_categorie=La" ;
                            break;
                        case R.id.radio_es:
                            selectedLanguage = "es" ;
                            langUrl = "?field_langue=Es" ;
                            catLangUrl = "?langue_categorie=La" ;
                            break;
                        default:
                            selectedLanguage = "fr" ;
                            langUrl = "?field_langue=Fr" ;
                            catLangUrl = "?langue_categorie=La" ;
                            break ;
                        }
                    }
                }
        });
        buttonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // catLangUrl is logged here, but only patchRequest uses it.
                Log.i("UpdateAgenceUrl", agencesURL + catLangUrl );

                try {
                    // This only starts the task. Failures inside the task do not reach this catch.
                    // With no stored user there is no one to save the language for.
                    if (mapUserCurrent != null)
                        updateLanguage() ;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        return v ;
    }

    /**
     * Only starts patchRequest; the declared JSONException cannot come from this call.
     */
    private void updateLanguage() throws JSONException {
        patchRequest locRequest = new patchRequest();
        locRequest.execute();
    }

    /**
     * Sends the whole agence array to updateUserAgences off the main thread, then relaunches the
     * app's start activity.
     */
    private class setAllAgences extends AsyncTask<TaxonomyClass , Void,String>{


        @Override
        protected String doInBackground(TaxonomyClass... params) {

            return CommunicationManger.getInstance(getContext()).updateUserAgences(params);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d("setAllAgences", "onPostExecute: ." +result );
            // Dismissed even when the fragment has been detached, so the dialog is not left on
            // screen.
            hidepDialog("");
            if (getActivity() != null) {
                // The package's own launch intent with CLEAR_TOP; the current activity is finished
                // first, so the app reopens on the stored language and agences.
                Intent i = getActivity().getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getActivity().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                startActivity(i);
            }



        }

    }
    /**
     * Runs the language update in the background, then chains the agence fetch and setAllAgences
     * from onPostExecute.
     */
    private class patchRequest extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... params) {
            //update user terms
         return  CommunicationManger.getInstance(getContext()).UpdateUserLanguage(selectedLanguage);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog covers the whole chain.
            showpDialog();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("onPost", result);
            Log.i("Setted Language", selectedLanguage);
            // The session user gets the new language whatever the server returned; the result is
            // only logged.
            mapUserCurrent.setLanguage(selectedLanguage);
            SessionManager.getInstance(getContext()).SaveUser(mapUserCurrent);

            Log.i("UpdateAgenceUrl", agencesURL + catLangUrl );

            // Agences are filtered by language category. fr, en-rUS and es all fetch "La", so
            // switching among them gives the same agence list.
            StringRequest getAgence = new  StringRequest(Request.Method.GET,agencesURL + catLangUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String Response) {
                    Log.d("GetAgenceResponse", Response.toString());
                    JSONArray jsonResponse;
                    try {
                        jsonResponse = new JSONArray(Response);
                        // Sized to the response. Each entry must have name, uuid and an integer
                        // tid, or the catch below runs, nothing is saved and no relaunch happens.
                        TaxonomyClass[] TaxonomyClassArray = new TaxonomyClass[jsonResponse.length()] ;

                        for (int i = 0 ; i <  jsonResponse.length();i++) {

                            JSONObject agence =jsonResponse.getJSONObject(i);
                            TaxonomyClass taxonomyClass = new TaxonomyClass();
                            Log.i("JsonAgence",agence.toString());
                            taxonomyClass.setName(agence.getString("name"));
                            taxonomyClass.setTid(agence.getInt("tid"));
                            taxonomyClass.setUuid(agence.getString("uuid"));
                            // Every agence of the category is marked checked, so the user is
                            // subscribed to all of them.
                            taxonomyClass.setChecked(true);
                            TaxonomyClassArray[i] = taxonomyClass;
                        }
                        // update user agence
                        setAllAgences locSetAllAgences = new setAllAgences();
                        // The task's onPostExecute is posted to the main thread, which is busy
                        // running this callback, so the saves below finish before the app
                        // relaunches.
                        locSetAllAgences.execute(TaxonomyClassArray);
                        ArrayList<TaxonomyClass> TaxonomyClasses = new ArrayList<TaxonomyClass>(Arrays.asList(TaxonomyClassArray));
                        Log.i("Agences",TaxonomyClasses + "");
                        // Agences are saved locally as well as sent by setAllAgences.
                        SessionManager.getInstance(getContext()).saveAgences(TaxonomyClasses);
                        SessionManager.getInstance(getContext()).setTerms(null);
                        // Validating a language also ends the first-open state.
                        if ( !SessionManager.getInstance(getContext()).isNotFirstOpen())
                            SessionManager.getInstance(getContext()).setIsNotFirstOpen(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On bad agence JSON the dialog closes and a toast shows the message; the
                        // language has already been saved on the user.
                        hidepDialog(e.getMessage());
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Error: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError Response) {
                    Log.i("err", Response.toString());
                    // On a network error only the dialog closes. The saved language stays, agences
                    // are unchanged and the app does not relaunch.
                    hidepDialog("");
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    String credentials =    SessionManager.getInstance(getContext()).getMapUSer().getName()
                            + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass();
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-type", "application/json");
                    params.put("Authorization", auth);return  params ;
                }
            };
            // Not cached, so a category switch always fetches the current agences.
            getAgence.setShouldCache(false);
            AppController.getInstance().addToRequestQueue(getAgence);



        }
    }

    /**
     * An HttpPost whose getMethod reports PATCH, so a client sends a PATCH that still carries a
     * body entity.
     */
    public class HttpPatch extends HttpPost {

        public final static String METHOD_PATCH = "PATCH";

        public HttpPatch(String url) {
            super(url);
        }

        @Override
        public String getMethod() {
            return METHOD_PATCH;
        }
    }
//patch method
    private String sendPatchRequest() {
        String credentials =    SessionManager.getInstance(getContext()).getMapUSer().getName()
                + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass();
        String auth = "Basic "
                + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);


        String result ="";
        InputStream inputStream = null;

        try {

            // 1. create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // 2. make PATCH  request to the given URL
            HttpClientStack.HttpPatch passHTTP = new HttpClientStack.HttpPatch(getString(R.string.host_name) +
                      "/user/" + mapUserCurrent.getUid() + "?_format=json");

            // 3. build jsonObject
            String mobileLang = selectedLanguage == "en-rUS" ? "en" : selectedLanguage ;
            // The body is built by hand; for selectedLanguage "ar" the field_lange value is "ar".
            String body = "{\n" +
                    "  \"_links\": {\n" +
                    "    \"type\": {\n" +
                    "      \"href\": \"" + getString(R.string.host_name) + "/rest/type/user/user\"\n" +
                    "    }\n" +
                    "  },\n" +
                    "  \"field_lange\": {\n" +
                    "    \"value\": \"" + mobileLang + "\"\n" +
                    "  }\n" +
                    "}";

            Log.i("body", body);
            // Parsing checks that the hand-built text is valid JSON; if it is not, the catch below
            // leaves result as "".
            JSONObject jsonObject = new JSONObject(body);



            // 4. convert JSONObject to JSON to String
            StringEntity se = new StringEntity( jsonObject.toString());

            Log.i("body", jsonObject.toString());
            // 6. set json as the request entity

            passHTTP.setEntity(se);


            // 8. set headers
            passHTTP.setHeader("Content-type", "application/hal+json");
            // The same Basic auth as the Volley requests.
            passHTTP.setHeader("Authorization", auth);
            // 9. Make  request and get response
            HttpResponse httpResponse = httpclient.execute(passHTTP);


            // 10. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();


            // 11. convert inputstream to string
            if (inputStream != null){
                // The response body becomes the return value.
                result = Utility.convertInputStreamToString(inputStream);
                Log.i("Http resul ", result);

            }

            else {
                // Used only when the entity gives no content stream.
                result = "Did not work!";
                Log.i("Http send ", result);

            }

        } catch (Exception e) {
            // Network, IO and JSON failures all end here and leave result "".
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }
    /**
     * Guarded so a second show during the chain is harmless.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog(String loc) {
        // loc is only logged, to tell the call sites apart.
        Log.i("hideDialog", loc);
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
