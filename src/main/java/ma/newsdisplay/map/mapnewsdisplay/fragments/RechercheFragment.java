/*
 * Runs a paged title search against the server's home API and lists the matching articles. The
 * search field and count label are found on the host activity, while the footer progress bar is in
 * the fragment's own view. A search starts from the keyboard's search action, from a term passed
 * in the arguments, or when the list is scrolled past its end. Each request sends the current page
 * number; a page 0 response clears the adapter first, and each parsed response moves the page
 * forward by one. The progress bar's visibility also acts as an in-flight flag that stops
 * duplicate scroll-triggered loads, and tapping a row replaces the search container with an
 * article fragment built from that row.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonArrayRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.activities.NavigationActivity;
import ma.newsdisplay.map.mapnewsdisplay.adapters.RecyclerViewAdapter;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechercheFragment extends Fragment {

    private static String TAG = "RechercheFragment";
    /**
     * Argument key for a starting search term; a non-empty value is put in the search field and
     * searched as soon as the view is created.
     */
    public static final String SearchKey = "SearchKey";
    RecyclerView recyclerView;
    LinearLayout linearLayoutfooter;
    TextView txtListeCount;
    TextView etRecherche;
    ProgressBar progressBarSearch;
    //Loading
    private ProgressDialog pDialog;
    private List<ArticleClass> articles;
    private RecyclerViewAdapter rvAdapter;
    /**
     * Built once when the fragment object is constructed, by joining the session user's name and
     * password with a colon for HTTP Basic authentication.
     */
    String credentials = SessionManager.getInstance(getContext()).getMapUSer().getName() + ":"
            + SessionManager.getInstance(getContext()).getMapUSer().getPass();
    /**
     * NO_WRAP keeps the Base64 text on one line, because a line break inside a header value would
     * split the Authorization header.
     */
    String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    TextView txtHeaderDate;
    /**
     * Zero-based page index sent with every request; a new search sets it to 0, and only a parsed
     * response increments it.
     */
    int page = 0;
    ImageButton btnMenu;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Utility.setAppLanguage(getContext());
        return inflater.inflate(R.layout.fragment_recherche, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These two views belong to the activity's layout, not this fragment's view, so they are
        // looked up through getActivity().
        etRecherche = getActivity().findViewById(R.id.etRecherche);
        txtListeCount = getActivity().findViewById(R.id.txtListeCount);
        linearLayoutfooter = view.findViewById(R.id.footerRecherche);
        progressBarSearch = view.findViewById(R.id.progressBarSearch);
        // A passed term is searched at once with the page value of 0 set at construction.
        if (getArguments() != null) {
            if (!getArguments().getString(SearchKey).equals("")) {
                etRecherche.setText(getArguments().getString(SearchKey));
                getSearch();
            }
        }
        articles = new ArrayList<>();
        recyclerView = getActivity().findViewById(R.id.RecyclerViewRecherche);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        rvAdapter = new RecyclerViewAdapter(recyclerView, articles, getActivity().getApplicationContext(), (NavigationActivity) getActivity());
        recyclerView.setAdapter(rvAdapter);
        etRecherche.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to the field's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    //hide keyboard
                    try {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }catch (Exception e){
                    }
                    // Empty text sends nothing; a non-empty term restarts at page 0 so the
                    // response replaces the list instead of appending to it.
                    if (!etRecherche.getText().toString().equals("")) {
                        page = 0;
                        getSearch();
                        Log.i("Recherche", etRecherche.getText() + "");
                    }
                    return true;
                }
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // If scroll down, and no page is in flight (its progress bar is then shown)
                if (!recyclerView.canScrollVertically(1) && dy > 0 && progressBarSearch.getVisibility() != View.VISIBLE) {
                    getSearch();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Loading
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Recherche...");
        pDialog.setCancelable(false);
    }

    /**
     * Builds a GET URL from the URL-encoded field text and the page, e.g. "a b" at page 2 gives
     * ".../api/home?title=a%20b&_format=json&page=2", then queues it on the app-wide Volley queue.
     */
    private void getSearch() {
        // Showing the bar first marks a request as in flight, which the scroll listener checks.
        showpDialog();
        String url = getString(R.string.host_name) +
                "/api/home?title=" + Uri.encode(etRecherche.getText().toString()) + "&_format=json&page=" + page;
        Log.i("UrlSearch", url);
        final JsonArrayRequest arr = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        Log.d(TAG, response.toString());
                        // Every element must carry all nine string keys; a missing key throws
                        // JSONException, which abandons the whole page, so neither the adapter
                        // contents nor the page counter change.
                        ArrayList<ArticleClass> articleList = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject obj = response.getJSONObject(i);
                                ArticleClass article = new ArticleClass();

                                article.setField_agence(obj.getString("field_agence"));
                                article.setBody(obj.getString("body"));
                                article.setCreated(obj.getString("created"));
                                article.setTitle(obj.getString("title"));
                                article.setNid(obj.getString("nid"));
                                article.setField_rubriques(obj.getString("field_rubriques"));
                                article.setLangcode(obj.getString("langcode"));
                                article.setField_slugline(obj.getString("field_slugline"));
                                article.setField_label(obj.getString("field_label"));
                                articleList.add(article);
                            }
                            if (page == 0) {
                                rvAdapter.clearData();
                            }
                            rvAdapter.updateArticlesSearch(articleList);
                            // The count is the adapter's total, so pages of 20 show 20 after the
                            // first page and 40 after the second.
                            txtListeCount.setText(rvAdapter.getItemCount() + "");
                            page = page + 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (getActivity() != null)
                                Toast.makeText(getActivity().getApplicationContext(),
                                        "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                        }
                        // Runs whether or not parsing succeeded, and the click listener is
                        // replaced with a new one on every response.
                        rvAdapter.notifyDataSetChanged();
                        rvAdapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // The row is taken from the fragment's articles list, the one
                                // handed to the adapter when it was created.
                                final ArticleClass article = articles.get(position);
                                Fragment fragment = new ArticleNewsFragment();
                                Bundle bundle = new Bundle();
                                Gson gson = new GsonBuilder().create();
                                String json = gson.toJson(articles);
                                Log.i("data Gson", json);
                                // The article fragment gets the item's label under the key
                                // "field_agence" and its language code under "DATAKEY", with the
                                // source key set to the list-articles value.
                                bundle.putString("field_agence", article.getField_label());
                                bundle.putString("body", article.getBody());
                                bundle.putString("title", article.getTitle());
                                bundle.putString("created", article.getCreated());
                                bundle.putString("slug", article.getField_slugline());
                                bundle.putString("nid", article.getNid());
                                bundle.putString("DATAKEY", article.getLangcode());
                                bundle.putInt(ArticleNewsFragment.SOURCE_DE_DONNES_KEY, ArticleNewsFragment.SOURCE_DE_DONNES_LISTARTICLES);
                                fragment.setArguments(bundle);
                                Log.i("onitemClick", "Clicked");
                                // addToBackStack lets Back return to these results; the article
                                // replaces whatever is in the container with id RechercheFragment.
                                getActivity().getSupportFragmentManager().beginTransaction().
                                        addToBackStack(null).replace(R.id.RechercheFragment, fragment).commit();
                            }
                        });
                        // Hiding the bar clears the in-flight flag, so the next bottom scroll can
                        // request the following page.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                if (getActivity() != null)
                    Toast.makeText(getActivity().getApplicationContext(),
                            error.getMessage(), Toast.LENGTH_SHORT).show();
                hidepDialog();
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
        // Caching is off so each page request reaches the server rather than being answered from
        // Volley's cache.
        arr.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(arr);
    }

    private void showpDialog() {
        progressBarSearch.setVisibility(View.VISIBLE);
    }

    private void hidepDialog() {
        progressBarSearch.setVisibility(View.GONE);
    }
}
