/*
 * Shows a scrolling list of news articles fetched from the server's home endpoint, under a header
 * with today's date and the load time. onCreate fills the header, wires the menu button to
 * NavigationActivity, queues the network request and then binds a RecyclerView adapter to the
 * shared articles list. The Volley response listener appends the first ten parsed articles to that
 * same list and tells the adapter to redraw, so the list object must not be replaced after the
 * adapter is built. A load-more listener appends a null entry and refreshes the adapter five
 * seconds later.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.adapters.RecyclerViewAdapter;
import ma.newsdisplay.map.mapnewsdisplay.interfaces.OnLoadMoreListener;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListeNewsActivity extends AppCompatActivity {

    private ProgressDialog pDialog;
    private RecyclerViewAdapter rvAdapter;
    private RecyclerView rvArticle;
    private static String TAG = "ListeNewsActivity";
    private List<ArticleClass> articles;
    private JsonArrayRequest ArrayRequest;
    private RequestQueue requestQueue;
    // Resolved in onCreate, resources are not available during construction
    private String urlJsonArry;
    TextView txtListeCount;
    TextView txtListeDate;
    TextView txtHeaderDate;
    TextView txtViewDescrption;
    private Random random;
    ImageButton btnMenu;
    RecyclerView recyclerView;
    ImageButton ibMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URL comes from the host_name string resource, so pointing at another server means
        // changing that resource.
        urlJsonArry = getString(R.string.host_name) + "/api/home";
        setContentView(R.layout.activity_liste_news);
        txtHeaderDate = findViewById(R.id.txtHeaderDateLogin);
        SimpleDateFormat date = new SimpleDateFormat("EEEE dd MMM yyyy", Locale.FRANCE);
        String dateNow = date.format(new Date());
        // French day names are formatted in lowercase, so only the first character is upper-cased,
        // turning a leading "mardi" into "Mardi".
        dateNow = dateNow.substring(0, 1).toUpperCase() + dateNow.substring(1);
        txtHeaderDate.setText(dateNow);
        txtListeDate = findViewById(R.id.txtlisteDate);
        SimpleDateFormat date2 = new SimpleDateFormat("HH:mm", Locale.FRANCE);
        String dateNow2 = date2.format(new Date());
        // This is the time the screen was created, in 24-hour HH:mm, not the time the data
        // arrives.
        txtListeDate.setText(dateNow2);
        ImageButton IbMenu = findViewById(R.id.btnMenu);
        IbMenu.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListeNewsActivity.this, NavigationActivity.class);
                startActivity(intent);
            }
        });
        // The adapter and the response listener work on this one list; adding to it and calling
        // notifyDataSetChanged is how new rows appear.
        articles = new ArrayList<>();
        random = new Random();
        // The request is only queued here; its listener runs after the network round-trip and uses
        // rvAdapter, which is assigned a few lines below.
        makeJsonArrayRequest();
        recyclerView = findViewById(R.id.RecyclerViewArticle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        rvAdapter = new RecyclerViewAdapter(recyclerView, articles, this, null);
        recyclerView.setAdapter(rvAdapter);

        rvAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The size check counts null entries as well as articles, so once the list holds
                // more than 20 entries, scrolling only shows the completion toast.
                if (articles.size() <= 20) {
                    articles.add(null);

                    // Handler() binds to the looper of the thread running onCreate, which is the
                    // main thread, so the runnable runs there 5000 ms later and may touch the
                    // adapter directly.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rvAdapter.setLoaded(false);
                            // start is the list size including the null just added; the loop shows
                            // ten toasts that all carry this same value.
                            int start = articles.size();
                            int end = start + 10;

                            for (int i = start; i < end; i++) {
                                Toast.makeText(ListeNewsActivity.this, "Load More Data = " + start,
                                        Toast.LENGTH_SHORT).show();

                            }
                            rvAdapter.notifyDataSetChanged();
                        }
                    }, 5000);
                } else {
                    Toast.makeText(ListeNewsActivity.this, "Loading data completed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void makeJsonArrayRequest() {

        JsonArrayRequest ArrayRequest = new JsonArrayRequest(urlJsonArry,

                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        // Parsing json array response


                        try {


                            // Only indexes 0 to 9 are read, and entries past the tenth are
                            // ignored. With 7 entries, articles 0 to 6 are added, index 7 throws,
                            // and the catch shows the error toast without updating the count or
                            // refreshing the adapter.
                            for (int i = 0; i < 10; i++) {

                                JSONObject p = response.getJSONObject(i);

                                ArticleClass ac = new ArticleClass();
                                // getString throws if any of these keys is absent, so every
                                // article needs all nine fields; the row reads langcode, label
                                // and slugline.
                                ac.setField_agence(p.getString("field_agence"));
                                ac.setBody(p.getString("body"));
                                ac.setCreated(p.getString("created"));
                                ac.setTitle(p.getString("title"));
                                ac.setNid(p.getString("nid"));
                                ac.setField_rubriques(p.getString("field_rubriques"));
                                ac.setLangcode(p.getString("langcode"));
                                ac.setField_label(p.getString("field_label"));
                                ac.setField_slugline(p.getString("field_slugline"));
                                articles.add(ac);

                            }

                            // The count covers everything in articles, including any null entry
                            // added by load-more.
                            int countListe = articles.size();
                            txtListeCount = findViewById(R.id.txtlisteCount);
                            txtListeCount.setText("" +countListe);
                            rvAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is logged and shown in a short toast; nothing is retried.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Caching is off, so each launch fetches from the server instead of reusing Volley's
        // cache.
        ArrayRequest.setShouldCache(false);
        // Make the request
        AppController.getInstance().addToRequestQueue(ArrayRequest);
    }

}
