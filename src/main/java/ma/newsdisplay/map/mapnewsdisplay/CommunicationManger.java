/*
 * Sends the app's requests to the server whose base address is the host_name string resource, in
 * two ways: exucteRequest queues an asynchronous Volley request through AppController's shared
 * queue, while the other public methods block the calling thread with Apache HttpClient and return
 * the response body as a String. Profile updates PATCH /user/{uid} with Basic credentials read
 * from SessionManager's current user. Order creation first fetches a CSRF token with a GET, then
 * POSTs the order; order products are POSTed without credentials. One lazily created instance
 * keeps the first Context it is given.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.model.MapProduct;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationManger {

    /**
     * Shared instance built by getInstance. Once it exists, the Context argument of later
     * getInstance calls is ignored and the first Context stays in use.
     */
    private static CommunicationManger ourInstance;
    /**
     * Paths relative to the host_name resource. Some already carry the ?_format=json query, so
     * they are appended as they are. KEYWORDS and UPDATE_ACCOUNT_URL end in "=" or "/" and expect
     * an id to be appended after them.
     */
    public static String LOGIN_URL = "/user/login?_format=json", REGISTER_URL = "/user/register?_format=json", NEWS_LIST_URL = "/api/home", RUBRIQUE_URL = "/terms/rubriques",
                        ARTICLECOUNT = "/api/total-posts", KEYWORDS = "/api/user/keyword?uid=", CREATE_ORDER = "/entity/uc_order?_format=json", CREATE_ORDER_PRODUCTS = "/api/create-order",
                        UPDATE_ACCOUNT_URL = "/user/";

    /**
     * Method codes for exucteRequest. Only POST and GET are handled there.
     */
    public static final int METHODE_POST =10 ,METHODE_GET = 20 , METHODE_PUT=30 , METHODE_PATCH= 40 ;
    /**
     * Written only by updateUserAgences. The other methods declare local variables with the same
     * name, so they neither read nor change this field.
     */
    String base64EncodedCredentials;
    private Context context;


    /**
     * Being synchronized, two threads that both see a null instance still end up creating only
     * one.
     */
    public static synchronized CommunicationManger getInstance (Context context){
        if(ourInstance == null){
            ourInstance = new CommunicationManger(context);
        }

        return ourInstance;
    }

    private CommunicationManger (Context context){
        this.context = context;

    }

    /**
     * Asynchronous path through Volley. Any method code other than METHODE_POST or METHODE_GET
     * leaves request null and returns without calling either listener.
     */
    public void exucteRequest(int methode ,String url, Response.Listener<String> listener , Response.ErrorListener errorListener){

        // Stays null for METHODE_PUT, METHODE_PATCH or any unknown code. In that case nothing is
        // queued and neither listener is ever called.
        myRequest request = null;
        switch (methode){
            case METHODE_POST:


                request = new myRequest(Request.Method.POST, url, listener , errorListener);
                break;
            case METHODE_GET:

                request = new myRequest(Request.Method.GET, url, listener , errorListener);
                break;
        }



        if(request!=null)
        {
            // Sent through the application's one shared queue.
            AppController.getInstance().addToRequestQueue(request);

        }

    }



    /**
     * Blocking POST of {"lang": lang} to ARTICLECOUNT that returns the raw response body. If the
     * request itself fails, result is still null and null is returned.
     */
    public String GetCountLang (String lang) {
        String result = null;
        try {

            HttpClient httpclient = new DefaultHttpClient();
           HttpPost httpost = new HttpPost(context.getString(R.string.host_name) + ARTICLECOUNT );



                JSONObject json = new JSONObject();

                json.put("lang", lang);
                Log.i("lang" ,lang);

                StringEntity se = new StringEntity( json.toString());
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpost.setEntity(se);

                HttpResponse httpResponse = httpclient.execute(httpost);

                result = EntityUtils.toString(httpResponse.getEntity());

            Log.i("count json response", result);
            // This parse is used only for logging. A body that is not JSON throws here, but result
            // was already set on the line above, so that body is still returned.
            JSONObject jObject_res = new JSONObject(result);
            Log.i("Respense Json " , "msg :" + jObject_res.toString() );



        } catch (Exception e) {
            Log.v("Error Login :", e.getMessage());

        }
        Log.i("Return", ""+ result);
        return result;

    }

    /**
     * Joins the lines with no separator, so a body of "a\nb" becomes "ab". convertStreamToString
     * differs because it keeps a '\n' after each line.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then gives null.
     * It also returns true while the network is still connecting, not only once it is connected.
     */
    public boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Blocking PATCH of jsonUpdate to /user/{uid}?_format=json. It needs SessionManager to hold a
     * user, whose name and pass form the Basic credentials. The result is the response body, or
     * "Did not work!" when anything throws or there is no content stream.
     */
    public String sendUserPATCHRequest (String jsonUpdate){
        String result ="";
        InputStream inputStream = null;

        String useremp =    SessionManager.getInstance(context).getMapUSer().getName()+":";
        useremp += SessionManager.getInstance(context).getMapUSer().getPass() ;
        // NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the
        // Authorization header value.
        String base64EncodedCredentials = Base64.encodeToString(useremp.getBytes(), Base64.NO_WRAP);

        try{
            HttpClient httpclient = new DefaultHttpClient();

            HttpClientStack.HttpPatch patchMet = new HttpClientStack.HttpPatch(context.getString(R.string.host_name)+"/user/"+ SessionManager.getInstance(context).getMapUSer().getUid()+"?_format=json");

            // Parsing and re-serialising checks that the input is JSON. Malformed input throws
            // JSONException, which the catch turns into "Did not work!".
            JSONObject json = new JSONObject(jsonUpdate);
            StringEntity se = new StringEntity( json.toString() );
            patchMet.setEntity(se);
            patchMet.setHeader("Content-type", "application/json");
            patchMet.setHeader("Authorization", "Basic " +base64EncodedCredentials);
            HttpResponse httpResponse = httpclient.execute(patchMet);
            HttpEntity httpEntity= httpResponse.getEntity();
            inputStream = httpEntity.getContent();

            if(inputStream != null){
                result = convertInputStreamToString(inputStream);
                Log.i("Http resul ", result);
            }
            else {
                result = "Did not work!";
                Log.i("Http send " , result);
            }

        }catch(Exception e){
            e.printStackTrace();
            result = "Did not work!";
            Log.i("Http send " , result);

        }

        return result;
    }

    //UPDATE FIREBASE TOKEN
    public String UpdateFireBaseToken(String firebaseToken){

        // JSONObject.quote adds the surrounding quotes and escapes characters such as " and \ in
        // the token, so the token cannot change the shape of the JSON body.
        String jsonBody = "{\n" +
                "  \"field_token_fire\": {\n" +
                "    \"value\": "+JSONObject.quote(firebaseToken)+"\n" +
                "  }\n" +
                "}";

        return sendUserPATCHRequest(jsonBody);

    }

    // UpdateUser language
    public String UpdateUserLanguage(String languageCode){

        // "en-rUS" maps to "en" and "nl" maps to "am-ma"; any other code is sent as it is. The
        // same value goes into both langcode and preferred_langcode.
        String lang = languageCode.equals("en-rUS") ? "en" : languageCode.equals("nl") ? "am-ma" : languageCode;

        String jsonBody = "{\n" +
                "  \"langcode\": {\n" +
                "    \"value\": "+JSONObject.quote(lang)+"\n" +
                "  },\n" +
                "  \"preferred_langcode\": {\n" +
                "    \"value\": "+JSONObject.quote(lang)+"\n" +
                "  }\n" +
                "}";

        Log.i("body", jsonBody);

        return sendUserPATCHRequest(jsonBody);

    }

    //UPDATE Keywords

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String UpdateUserKeyword(String[] keys) {
        // Only builds the body and returns it; nothing is sent. With null or empty keys the result
        // is {"field_keywords": []}. With ["a","b"] it is {"field_keywords":
        // [{"value":"a"},{"value":"b"}]}, keeping the input order.
        String jsonFinal ;

        String secondKey;
        JSONArray jsonArray= null;
        try {
            jsonFinal = "[]";
            jsonArray = new JSONArray(jsonFinal);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("updateKeywordDebug", "bug1");
        }

        if(keys !=null && keys.length>0){
            // Replaces the empty array made above, so keys[0] becomes the first element.
            jsonArray = new JSONArray();
            JSONObject jsonObject = null;


            //construction du json
            try {
                jsonFinal = "{\n" +
                        "      \"value\": "+JSONObject.quote(keys[0])+"\n" +
                        "    }";

                jsonObject = new JSONObject(jsonFinal);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("updateKeywordDebug", "bug3");
            }



            jsonArray.put(jsonObject);

            // Starts at 1 because keys[0] was already added before the loop.
            for(int i=1 ; i < keys.length; i++)
            {
                secondKey = keys[0];
                try {
                    jsonFinal = "{\n" +
                            "      \"value\": "+JSONObject.quote(keys[i])+"\n" +
                            "    }";

                    jsonObject = new JSONObject(jsonFinal);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("updateKeywordDebug", "bug5");
                }
                jsonArray.put(jsonObject);


            }

        }



        // jsonArray.toString() gives the compact form, which is spliced into a hand-written
        // wrapper object.
        String jsonBody = "{\n" +
                "  \"field_keywords\": "+ jsonArray.toString() + "\n" +
                "}";
        Log.i("body not" ,jsonBody);

        return jsonBody;

    }

    /**
     * Authenticated blocking POST to servicetName. It sends the CSRF token header and Basic
     * credentials built from user:password. The result is the body with a '\n' after each line, or
     * the exception's message if anything throws, and that message may be null.
     */
    private String sendPostRequest(String jsonDest, String servicetName, String token, String user, String password) {

        InputStream inputStream = null;
        String result;
        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(context.getResources().getString(R.string.host_name) + servicetName);

            // Parsing jsonDest first means invalid JSON fails before any network call, and the
            // exception message becomes the result.
            JSONObject json = new JSONObject(jsonDest);

            StringEntity se = new StringEntity(json.toString());


            httpost.setEntity(se);
            String useremp = user + ":" + password;
            String base64EncodedCredentials = Base64.encodeToString(useremp.getBytes(), Base64.NO_WRAP);

            httpost.setHeader("Content-type", "application/json");
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("X-CSRF-Token", token);
            httpost.setHeader("Authorization", "Basic " + base64EncodedCredentials);


            HttpResponse httpResponse = httpclient.execute(httpost);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();

            if (inputStream != null) {
                result = convertStreamToString(inputStream);
            } else {
                result = "Did not work!";
                Log.i("Http send ", result);
            }

        } catch (Exception e) {
            result = e.getMessage();

            Log.e("err", e.getMessage());
        }

        return result;
    }

    /**
     * Same flow as sendPostRequest, but without the X-CSRF-Token and Authorization headers. It is
     * used for CREATE_ORDER_PRODUCTS.
     */
    private String sendPublicPostRequest(String jsonDest, String servicetName) {
        Log.i("body", jsonDest);
        InputStream inputStream = null;
        String result;
        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(context.getResources().getString(R.string.host_name) + servicetName);

            JSONObject json = new JSONObject(jsonDest);

            StringEntity se = new StringEntity(json.toString());


            httpost.setEntity(se);

            httpost.setHeader("Content-type", "application/json");
            httpost.setHeader("Accept", "application/json");



            HttpResponse httpResponse = httpclient.execute(httpost);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();

            if (inputStream != null) {
                result = convertStreamToString(inputStream);
            } else {
                result = "Did not work!";
                Log.i("Http send ", result);
            }

        } catch (Exception e) {
            result = e.getMessage();
            Log.e("err", e.getMessage());

        }

        return result;
    }

    /**
     * Adds '\n' after every line, so "a\nb" becomes "a\nb\n". A read error is printed and whatever
     * was read so far is returned. The stream is closed in finally on every path.
     */
    public static String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stringBuilder.toString();
    }

    //FUNKTION Create Order
    public String CreateOrder(String[] infos) {
        // infos needs at least 12 entries: 0 first name, 1 order total, 2 city, 3 postal code, 4
        // street, 5 email, 6 user uuid, 7 user id, 8 last name, 9 and 10 login name and password,
        // 11 the JSON list of the order's products, whose size is sent as product_count.
        // Delivery and billing get the same values. The CSRF token comes from a separate GET made
        // first.
        String token = GetToken();
        // jsonNumber makes the user id a bare number, so "42" becomes 42. In the order total,
        // commas become dots ("12,50" becomes "12.50"), but the total is still sent as a quoted
        // string. product_count is the element count of the list Gson parses from infos[11]: a
        // two-element array gives 2. Status, company, street2, zone, country, payment method and
        // currency are fixed literals.
        String jsonDest = "{\n\n" +
                "    \"uid\": [\n" +
                "        {\n" +
                "            \"target_id\": "+jsonNumber(infos[7])+",\n" +
                "            \"target_type\": \"user\",\n" +
                "            \"target_uuid\": "+JSONObject.quote(infos[6])+",\n" +
                "            \"url\": "+JSONObject.quote("/fr/user/"+infos[7])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"order_status\": [\n" +
                "        {\n" +
                "            \"target_id\": \"pending\",\n" +
                "            \"target_type\": \"uc_order_status\",\n" +
                "            \"target_uuid\": \"a125b826-287e-420b-a2bc-6f51bdad178a\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"order_total\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[1].replace(",","."))+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"product_count\": [\n" +
                "        {\n" +
                "            \"value\": "+new Gson().fromJson(infos[11], List.class).size()+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"primary_email\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[5])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_first_name\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[0])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_last_name\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[8])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_phone\": [],\n" +
                "    \"delivery_company\": [\n" +
                "        {\n" +
                "            \"value\": \"maro\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_street1\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[4])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_street2\": [\n" +
                "        {\n" +
                "            \"value\": \"app 2\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_city\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[2])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_zone\": [\n" +
                "        {\n" +
                "            \"value\": \"08\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_postal_code\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[3])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"delivery_country\": [\n" +
                "        {\n" +
                "            \"value\": \"MA\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_first_name\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[0])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_last_name\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[8])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_phone\": [],\n" +
                "    \"billing_company\": [\n" +
                "        {\n" +
                "            \"value\": \"maro\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_street1\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[4])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_street2\": [\n" +
                "        {\n" +
                "            \"value\": \"app 2\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_city\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[2])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_zone\": [\n" +
                "        {\n" +
                "            \"value\": \"08\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_postal_code\": [\n" +
                "        {\n" +
                "            \"value\": "+JSONObject.quote(infos[3])+"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"billing_country\": [\n" +
                "        {\n" +
                "            \"value\": \"MA\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"payment_method\": [\n" +
                "        {\n" +
                "            \"value\": \"paiement_a_la_livraison\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"data\": [\n" +
                "        []\n" +
                "    ],\n" +
                "    \n" +
                "\n" +
                "    \"currency\": [\n" +
                "        {\n" +
                "            \"value\": \"MAD\"\n" +
                "        }\n" +
                "    ]\n" +
                "}";
        Log.i("Create Order body ", jsonDest);
        // If GetToken failed, an empty token is sent. The server's reply, or the error message, is
        // returned unchanged.
        return sendPostRequest(jsonDest, CREATE_ORDER, token, infos[9],infos[10]);
    }

    /**
     * Emits a bare JSON number when the trimmed text parses as a BigDecimal: " 42 " gives 42, and
     * "1e3" gives 1000 because of toPlainString. Anything else is quoted as a JSON string, so
     * "abc" gives "abc" with quotes. null skips the BigDecimal path entirely.
     */
    private static String jsonNumber(String value) {
        if (value == null) {
            return JSONObject.quote(value);
        }
        try {
            return new BigDecimal(value.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return JSONObject.quote(value);
        }
    }

    /**
     * Blocking GET of /rest/session/token. It takes only the first line of the body as the token.
     * Any caught failure leaves the empty string set before the try.
     */
    private String GetToken() {

        String token = "";
        try {
            Log.i("GetToken", "one");
            HttpClient httpClient = new DefaultHttpClient();


            Log.i("GetToken", "2");
            // create get request to obtain a session token
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(context.getString(R.string.host_name) + "/rest/session/token"));

            Log.i("GetToken", "three");
            // retrieve a session token
            HttpResponse csrfResponse = httpClient.execute(httpGet);
            BufferedReader rd = new BufferedReader(new InputStreamReader(csrfResponse.getEntity().getContent()));
            Log.i("GetToken", "last");
            token = rd.readLine();
            rd.close();
            // Releases this client's connections once the token has been read.
            httpClient.getConnectionManager().shutdown();

        } catch (Exception e) {
            Log.e("log_tag", "Erreur dans la connexion http " + e.toString());
        }

        return token.toString();
    }

    /**
     * infos[0] is the order id and infos[1] is a JSON list of MapProduct. Each product becomes
     * {"nid": n, "qty": 1}, so quantity is always 1. For oid "17" and nids 5 and 9 the body is
     * {"oid":17,"products":[{"nid":5,"qty":1},{"nid":9,"qty":1}]}. That body is POSTed without
     * credentials.
     */
    public String AddOrderProduct(String[] infos) throws JSONException {
        JSONArray jsonArray = new JSONArray() ;
        JSONObject jsonObject ;

        Gson gson = new GsonBuilder().create();
        Log.i("Selected Products", infos[1]);
        // The TypeToken carries the List<MapProduct> element type past erasure. Without it Gson
        // would build generic maps instead of MapProduct objects.
        List<MapProduct> mapProduct = gson.fromJson(infos[1],new TypeToken<List<MapProduct>>() {}.getType());
        for(int i=0; i< mapProduct.size();i++)
        {
            // Going through String.valueOf and jsonNumber writes a numeric nid as a bare number
            // whatever type getNid returns.
            jsonObject = new JSONObject("{\n" +
                    "            \"nid\": "+ jsonNumber(String.valueOf(mapProduct.get(i).getNid()))+",\n" +
                    "            \"qty\": 1\n" +
                    "        }");
            jsonArray.put(jsonObject);

        }

        Log.i("products body",jsonArray.toString());

        String jsonBody = "{\n" +
                "   \"oid\" : " + jsonNumber(infos[0]) +",\n"+
                "    \"products\": "+ jsonArray.toString()+"\n  " +
                "\n}";


return sendPublicPostRequest(jsonBody, CREATE_ORDER_PRODUCTS);
    }

    //Update User Agences

    public String updateUserAgences (TaxonomyClass[] taxclass){
        Log.i("updateUserAgences", "start");
        String result ="";
        InputStream inputStream = null;
        if(SessionManager.getInstance(context).getMapUSer() !=null){
            String useremp =    SessionManager.getInstance(context).getMapUSer().getName()+":";
            useremp += SessionManager.getInstance(context).getMapUSer().getPass() ;
            base64EncodedCredentials = Base64.encodeToString(useremp.getBytes(), Base64.NO_WRAP);
        }

        try{
            HttpClient httpclient = new DefaultHttpClient();

            HttpClientStack.HttpPatch patchMet = new HttpClientStack.HttpPatch(context.getString(R.string.host_name)+"/user/"+ SessionManager.getInstance(context).getMapUSer().getUid()+"?_format=json");

            JSONObject json = new JSONObject();
            StringEntity se = new StringEntity( getJsonBody(taxclass).toString() );
            patchMet.setEntity(se);
            patchMet.setHeader("Content-type", "application/json");
            patchMet.setHeader("Authorization", "Basic " +base64EncodedCredentials);
            HttpResponse httpResponse = httpclient.execute(patchMet);
            HttpEntity httpEntity= httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            Log.d("resultat tax",inputStream.toString());

            if(inputStream != null){
                result = convertInputStreamToString(inputStream);
                Log.i("Http resul tax ", result);
            }
            else {
                result = "Did not work!";
                Log.i("Http send " , result);
            }

        }catch(Exception e){
            e.printStackTrace();
            Log.d("InputStream",e.getLocalizedMessage());

        }
        Log.i("updateUserAgences", "end");
        return result;
    }

    /**
     * Adds one {"target_id": tid} per element, in array order. An empty array gives
     * {"field_agances":[]}. The caller sends the result with toString().
     */
    public JSONObject getJsonBody(TaxonomyClass[] taxclass) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        JSONObject fullobject;
        for (int i=0;i<taxclass.length;i++){
            jsonObject = new JSONObject();
            jsonObject.put("target_id",taxclass[i].getTid());
            jsonArray.put(jsonObject);
        }
        fullobject = new JSONObject();
        fullobject.put("field_agances",jsonArray);
        Log.i("Fil Body", fullobject.toString());

        return fullobject;
    }

    /**
     * StringRequest used by exucteRequest. It sends application/hal+json plus Basic credentials
     * read from SessionManager each time Volley asks for headers. Those credentials use getUser()
     * and getPass(), whereas the blocking PATCH methods use getName().
     */
    class myRequest extends StringRequest {



        public myRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);

        }

        /**
         * Both overrides only delegate to StringRequest and change nothing.
         */
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return super.getParams();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return super.getBody();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap< String, String > params = new HashMap<>();
            params.put("Content-Type","application/hal+json");

            String base64EncodedCredentials =     Base64.encodeToString((SessionManager.getInstance(context).getMapUSer().getUser()+":"+ SessionManager.getInstance(context).getMapUSer().getPass()).getBytes(),Base64.NO_WRAP);
            String authentification = "Basic "+ base64EncodedCredentials;
            params.put("Authorization",authentification);



            return params;
        }
    }

}
