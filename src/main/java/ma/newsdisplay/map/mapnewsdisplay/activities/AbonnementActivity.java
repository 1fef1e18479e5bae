/*
 * Lets a new user register and pick products, then hands the choice to CartActivity. onCreate
 * fetches the product list with a Volley GET and groups it into numbered buckets shown in a
 * spinner. Each spinner pick rebuilds the RecyclerView adapter for that bucket's products. The
 * send button validates the form and the ticked products, then starts HttpAsyncTask, whose
 * background step calls sendPost; sendPost first fetches a session token with GetToken, then POSTs
 * the registration. onPostExecute either shows the server's message or clears the form and opens
 * CartActivity with the request JSON, the response, the price total and the ticked products.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.FilterManager;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.adapters.ProductListAdapter;
import ma.newsdisplay.map.mapnewsdisplay.fragments.ExceptionManager;
import ma.newsdisplay.map.mapnewsdisplay.model.MapProduct;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbonnementActivity extends AppCompatActivity {


    ImageButton btnMenu;
    TextView txtHeaderDate;
    EditText etNomR, etPrenomR, etMailR, etLoginR, etPasswordR;

    String MessageError;
    TextView txtViewDescrption;

    ArrayAdapter<String> adapter;
    Spinner spinner;
    /**
     * Products of the currently selected spinner group, replaced on each selection.
     */
    ArrayList<MapProduct> mapProducts;
    ProductListAdapter productListAdapter;
    RecyclerView recyclerView;
    /**
     * The one list behind every spinner adapter. It is filled in the same order as objectNames, so
     * a spinner position is also an index into objectNames.
     */
    ArrayList<String> spinnerData = new ArrayList<>();

    ArrayList<MapProduct> mySelected = new ArrayList<>();

    Button btnEnvoye;
    /**
     * JSON body of the last registration POST, set by sendPost and forwarded to CartActivity as
     * the "json" extra; it stays empty until a send has run.
     */
    String json="";
    private JSONObject ResuJson;

    private ProgressDialog pDialog;
    private String current_user;
    private AwesomeValidation awesomeValidation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setAppLanguage(this);
        setContentView(R.layout.activity_abonnement);

        txtViewDescrption=findViewById(R.id.textViewDescription);
        adapter = new ArrayAdapter<String>(AbonnementActivity.this, android.R.layout.simple_spinner_dropdown_item, spinnerData);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final LinearLayout footerAbonner=findViewById(R.id.footerAbonner);
        final ConstraintLayout AbonnementAct=findViewById(R.id.AbonnementAct);
        // Runs on every layout pass to tell whether the soft keyboard is open: the root view
        // height minus the visible window frame height is the space the keyboard covers.
        AbonnementAct.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                AbonnementAct.getWindowVisibleDisplayFrame(r);
                final int screenHeight = AbonnementAct.getRootView().getHeight();
                final int keypadHeight = screenHeight - (r.bottom - r.top);

                // 100 px is the threshold. For example, a root of 1920 px with a visible frame
                // from 0 to 1100 gives 820, so the footer is hidden while typing and shown again
                // once the frame returns to full height.
                if (keypadHeight > 100) {
                    footerAbonner.setVisibility(View.GONE);//keyboard on
                } else {
                    footerAbonner.setVisibility(View.VISIBLE);//keyboard off
                }
            }
        });

        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        final EditText nom = findViewById(R.id.etNomR);
        final EditText prenom = findViewById(R.id.etPrenomR);
        final EditText mail = findViewById(R.id.etMailR);
        final EditText login = findViewById(R.id.etLoginR);
        final EditText pass = findViewById(R.id.etPasswordR);

        recyclerView=findViewById(R.id.recyclerviewProduct);
        spinner = findViewById(R.id.spinnerAbn);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);

        // Loads the whole product list each time the activity is created; caching is turned off
        // below, so every open fetches a fresh list.
        StringRequest postRequest = new StringRequest(Request.Method.GET, getString(R.string.host_name) + "/api/product?_format=json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Products Response", response);
                        try {

                            // The grouped string is parsed as a JSON object whose keys name groups
                            // and whose values are JSON arrays of products; the code below relies
                            // on that shape.
                            String dataGrouped = Utility.GroupJsonArray(response);
                            final JSONObject jsonObject = new JSONObject(dataGrouped);
                            final ArrayList<String> objectNames = new ArrayList<>();
                            //noinspection ConstantConditions
                            for (int j = 0; j < jsonObject.names().length(); j++) {
                                objectNames.add(jsonObject.names().getString(j));
                            }

                            // Keys are sorted as integers, so "12" comes after "3". A key that is
                            // not a number makes parseInt throw, and the outer catch shows the
                            // error snack.
                            Collections.sort(objectNames, new sort());
                            // Each pass appends one label (the key followed by the R.string.mois
                            // text) and sets the adapter and listener again. All adapters share
                            // spinnerData, so after the loop the spinner lists every group, and
                            // the last listener is the one in effect.
                            for(int i=0;i<objectNames.size();i++){
                                spinnerData.add(objectNames.get(i) +" - "+ getString(R.string.mois));

                                adapter = new ArrayAdapter<String>(AbonnementActivity.this, android.R.layout.simple_spinner_dropdown_item, spinnerData);
                                spinner.setAdapter(adapter);
                                // A Spinner reports its initial selection once it has an adapter,
                                // so the first group's products appear without a tap.
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        Gson gson = new GsonBuilder().create();
                                        try {
                                            // Position i indexes objectNames because spinnerData
                                            // was filled in the same order; Gson turns that
                                            // group's array into MapProduct objects.
                                            mapProducts = gson.fromJson(jsonObject.getJSONArray(objectNames.get(i)).toString(),
                                                    new TypeToken<List<MapProduct>>() {
                                                    }.getType());

                                            // A new adapter replaces the old one on every
                                            // selection, and the send button reads ticks only from
                                            // the current adapter, so ticks made in a previously
                                            // shown group are not sent.
                                            productListAdapter=new ProductListAdapter(AbonnementActivity.this,mapProducts,null,false);
                                            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                            recyclerView.setAdapter(productListAdapter);

                                            productListAdapter.updateData();

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ExceptionManager.getInstance(AbonnementActivity.this)
                                    .ShowSnackMessage(getWindow().getDecorView().getRootView(), getString(R.string.messageErr), true);
                        }

                    }
                }, new Response.ErrorListener() {
            // A network or HTTP failure only shows the generic error snack. The spinner stays
            // empty, and send keeps showing the choose-a-subscription message.
            @Override
            public void onErrorResponse(VolleyError error) {
                ExceptionManager.getInstance(AbonnementActivity.this)
                        .ShowSnackMessage(getWindow().getDecorView().getRootView(), getString(R.string.messageErr), true);
            }
        });
        postRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(postRequest);

        btnEnvoye = findViewById(R.id.btnEnvoyerR);
        btnEnvoye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // productListAdapter is only assigned in onItemSelected, so until a spinner group
                // has been shown (list not loaded yet, or loading failed) no product can be chosen.
                if (productListAdapter == null) {
                    ExceptionManager.getInstance(AbonnementActivity.this)
                            .ShowSnackMessage(getWindow().getDecorView().getRootView(), "Il faut choisir un abonnement!", true);
                    return;
                }

                Log.i("Selected Products",productListAdapter.getSelectedProducts().toString());

                final List<MapProduct> selectedProductList = productListAdapter.getSelectedProducts();


                /**Check if category is duplicated*/
                FilterManager.Filter<MapProduct, String> categoryfilter =
                        new FilterManager.Filter<MapProduct, String>() {
                            @Override
                            public boolean isMatched(MapProduct mapProduct, String s) {
                                return (mapProduct.getField_categorie_langue().startsWith(String.valueOf(s)));
                            }
                        };
                boolean isValid = true;
                // For every ticked product, the whole selection is filtered by that product's
                // category. A product's category always starts with itself, so a result larger
                // than one means another ticked product shares that category or begins with it,
                // and the selection is rejected. Once isValid is false, the remaining passes do
                // nothing.
                for(int i=0;i<selectedProductList.size() ;i++) {
                    if (isValid) {

                        FilterManager.FilterList<String> filterCategory = new FilterManager.FilterList<>();
                        List<MapProduct> mapsCategories = filterCategory.filterList(selectedProductList,
                                categoryfilter,
                                selectedProductList.get(i).getField_categorie_langue());

                        if (mapsCategories.size() > 1) {
                            isValid = false;
                        }
                    }
                }

                // The registration goes out only when every field is filled, the email matches the
                // platform EMAIL_ADDRESS pattern, at least one product is ticked and the category
                // check passed. Otherwise the else-if chain reports the first problem in this
                // order: an empty field (nom, prenom, mail, login, pass), then a malformed email,
                // then no product, then a shared category.
                if(!nom.getText().toString().trim().equals("")
                        && !prenom.getText().toString().trim().equals("")
                        && !mail.getText().toString().trim().equals("")
                        && android.util.Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString().trim()).matches()
                        && !login.getText().toString().trim().equals("")
                        && !pass.getText().toString().trim().equals("")
                        && !productListAdapter.getSelectedProducts().isEmpty()
                        && isValid){
                    try {
                        // The button stays disabled until onPostExecute re-enables it, so a second
                        // registration cannot be sent while one is in flight.
                        btnEnvoye.setText("Loding...");
                        btnEnvoye.setEnabled(false);
                        Log.i("send btn","click btn");
                        new HttpAsyncTask().execute(getString(R.string.host_name) + "/user/register?_format=json");
                    }catch (Exception e){ e.getMessage();}
                }
                else if (nom.getText().toString().trim().equals("")) {
                    nom.setError(getResources().getString(R.string.theNameIsRequired));
                }else if (prenom.getText().toString().trim().equals("")) {
                    prenom.setError(getResources().getString(R.string.theLastNameIsRequired));
                }else if (mail.getText().toString().trim().equals("")) {
                    mail.setError(getResources().getString(R.string.EmailIsRequired));
                }else if (login.getText().toString().trim().equals("")) {
                    login.setError(getResources().getString(R.string.theUserNameIsRequired));
                }else if (pass.getText().toString().trim().equals("")) {
                    pass.setError(getResources().getString(R.string.thePassWordIsRequired));
                }
                else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString().trim()).matches()) {
                    mail.setError(getResources().getString(R.string.InvalidEmail));
                }
                else if(productListAdapter.getSelectedProducts().isEmpty()){
                                ExceptionManager.getInstance(AbonnementActivity.this)
                                        .ShowSnackMessage(
                                                getWindow().getDecorView().getRootView(),
                                                "Il faut choisir un abonnement!",true);
                                }
                else if(!isValid){

                                    ExceptionManager.getInstance(AbonnementActivity.this)
                                            .ShowSnackMessage(
                                                    getWindow().getDecorView().getRootView(),
                                                    getString(R.string.productsNorValides), true);

                                }
                else {
                    ExceptionManager.getInstance(AbonnementActivity.this)
                            .ShowSnackMessage(getWindow().getDecorView().getRootView(),
                                    getResources().getString(R.string.AllFieldsAreRequired),true);
                }
            }
        });

        txtHeaderDate=findViewById(R.id.txtHeaderDateLogin);
        // French day and month names come out lower-case, so the first character is upper-cased
        // for the header.
        SimpleDateFormat sdftitle = new SimpleDateFormat("EEEE dd MMM yyyy", Locale.FRANCE);
        String ActuallyDate=sdftitle.format(new Date());
        txtHeaderDate.setText(ActuallyDate.substring(0, 1).toUpperCase() + ActuallyDate.substring(1));
    }
    //Fonction pour récuperer le Token
    private String GetToken() {
        // Blocking GET of the session token, called from sendPost on the AsyncTask thread. Only
        // the first line of the body is kept as the token. Any exception is logged and "" is
        // returned, and the POST then carries that value in its X-CSRF-Token header.
        String rToken = "";
        try {
            Log.i("GetToken", "one");
            HttpClient Client = new DefaultHttpClient();
            Log.i("GetToken", "2");
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(getString(R.string.host_name) + "/rest/session/token"));
            Log.i("GetToken", "three");
            HttpResponse response = Client.execute(httpGet);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            response.getEntity().getContent()));
            Log.i("GetToken", "last");
            rToken = reader.readLine();
            Client.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.e("log_tag", "Erreur dans la connexion http "
                    + e.toString());
        }
        return rToken.toString();
    }
    //Fonction d'inscription de l'utilisateur
    public String sendPost() {
        // The EditText fields are assigned only here. onPostExecute later clears them, so it
        // depends on sendPost having run first.
        etNomR=findViewById(R.id.etNomR);
        etPrenomR=findViewById(R.id.etPrenomR);
        etMailR=findViewById(R.id.etMailR);
        etLoginR=findViewById(R.id.etLoginR);
        etPasswordR=findViewById(R.id.etPasswordR);

        String result = "";
        String token="";
        token=GetToken();
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(getString(R.string.host_name) + "/user/register?_format=json");
            // Each user field is wrapped as {"value": text} under field_nom, field_prenom, mail,
            // name and pass. field_produits gets one {"target_id": nid} object per ticked product.
            JSONObject jsonMain = new JSONObject();
            JSONObject jsonSec = new JSONObject();

            JSONObject jsonNom = new JSONObject();
            jsonNom.put("value",etNomR.getText().toString().trim());
            jsonMain.accumulate("field_nom",jsonNom);

            JSONObject jsonPrenom = new JSONObject();
            jsonPrenom.put("value",etPrenomR.getText().toString().trim());
            jsonMain.accumulate("field_prenom",jsonPrenom);

            JSONObject jsonMail = new JSONObject();
            jsonMail.put("value",etMailR.getText().toString().trim());
            jsonMain.accumulate("mail",jsonMail);

            JSONObject jsonLogin = new JSONObject();
            jsonLogin.put("value",etLoginR.getText().toString().trim());
            jsonMain.accumulate("name",jsonLogin);

            JSONObject jsonPass = new JSONObject();
            jsonPass.put("value",etPasswordR.getText().toString().trim());
            jsonMain.accumulate("pass",jsonPass);


            JSONArray jsonArray = new JSONArray();

            for (int g = 0; g<productListAdapter.getSelectedProducts().size(); g++) {
                JSONObject jsonElements = new JSONObject();
                jsonElements.put("target_id",productListAdapter.getSelectedProducts().get(g).getNid());
                jsonArray.put(jsonElements);
            }
            jsonMain.accumulate("field_produits",jsonArray);

            // Kept in the json field so onPostExecute can forward the exact body to CartActivity.
            json = jsonMain.toString();
            post.setEntity(new StringEntity(json));
            post.setHeader("X-CSRF-Token", token);
            post.setHeader("Content-type", "application/json");
            // The result is the raw response body. Any exception while building or sending leaves
            // it as "", which onPostExecute cannot parse as JSON and so reports as the generic
            // error.
            HttpResponse response = client.execute(post);

            InputStream inputStream = response.getEntity().getContent();
            Log.d("resultat", inputStream.toString());
            if (inputStream != null) {
                result = this.convertInputStreamToString(inputStream);
            }
            else
                result = "Did not work!";
            Log.i("Http send ", result);

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        return result;
    }

    /**
     * Joins the lines with no separator, so line breaks in the body are dropped; the stream is
     * closed after reading.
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
     * Orders the group keys numerically ascending, e.g. "3" before "12", where plain string order
     * would put "12" first.
     */
    public static class sort implements Comparator<String> {
        public int compare(String a, String b) {
            return Integer.parseInt(a)-Integer.parseInt(b);
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));

    }
    /**
     * doInBackground keeps the blocking HTTP calls off the main thread; onPostExecute runs back on
     * the main thread, where it may touch the views.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            return sendPost();
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            Log.i("Register_Post", result);
              try {
                ResuJson = new JSONObject(result);
                // A response with a non-null "message" key is treated as a failed registration and
                // that message is shown; the form is kept so the user can correct it.
                if (!ResuJson.isNull("message")) {
                    ExceptionManager.getInstance(AbonnementActivity.this)
                            .ShowSnackMessage(getWindow().getDecorView()
                                    .findViewById(android.R.id.content),ResuJson.getString("message"),true);
                } else {
                    etNomR.setText("");
                    etPrenomR.setText("");
                    etMailR.setText("");
                    etLoginR.setText("");
                    etPasswordR.setText("");

                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Intent orderIntent = new Intent(AbonnementActivity.this, CartActivity.class);
                    orderIntent.putExtra("json",json);
                    orderIntent.putExtra("resultString",result);
                    // Sums the price strings of the ticked products; for example, "100" and "50.5"
                    // give 150.5, which CartActivity turns into its "amount" argument.
                    double tot=0;
                    for(int z=0;z<productListAdapter.getSelectedProducts().size();z++){
                       tot+=Double.parseDouble(productListAdapter.getSelectedProducts().get(z).getPrice());
                    }
                    orderIntent.putExtra("total",tot);
                    // The "nid" and "SELECTED_PRODUCTS" extras hold the same Gson JSON of the
                    // ticked products; the date format set on this Gson only affects Date fields.
                    orderIntent.putExtra("nid",gson.toJson(productListAdapter.getSelectedProducts()));
                    Log.i("Selected Products",gson.toJson(productListAdapter.getSelectedProducts()));
                    orderIntent.putExtra("SELECTED_PRODUCTS", gson.toJson(productListAdapter.getSelectedProducts()));
                    startActivity(orderIntent);

                }
            } catch (JSONException e) {
                Log.i("onPostExecute",e.getMessage());
                ExceptionManager.getInstance(AbonnementActivity.this)
                        .ShowSnackMessage(getWindow().getDecorView()
                                .findViewById(android.R.id.content),getString(R.string.messageErr),true);
            }
            // Runs on both the success path and the error path, re-enabling the button disabled in
            // onClick; starting CartActivity does not finish this activity, so the button is ready
            // if the user comes back.
            btnEnvoye.setText("Envoyer");
            btnEnvoye.setEnabled(true);
        }
    }

    private void addValidationToViews() {

    }
}
