/*
 * Shows a paged list of news articles fetched as JSON arrays from the host's API, keeps it
 * current, and opens a tapped article in a detail fragment. onViewCreated picks the endpoint in
 * prepareUrl and loads the first page into articles; scrolling to the bottom calls loadmoreitems,
 * which asks loadMore for page pageindex and appends it. A swipe refresh and the ten-second
 * polling task fill newdata instead, reloading from the first page up to pageBord through a chain
 * of loadMore calls before swapping newdata into the adapter or showing the new-articles button.
 * The same polling cycle sends the total-posts request built in onCreateView, which updates the
 * count and ends the session when the server's sid no longer matches the stored last login.
 * onResume starts the polling and the clock, and onStop cancels both.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.ParseError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonArrayRequest;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.CommunicationManger;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.activities.ListeNewsActivity;
import ma.newsdisplay.map.mapnewsdisplay.activities.NavigationActivity;
import ma.newsdisplay.map.mapnewsdisplay.adapters.RecyclerViewAdapter;
import ma.newsdisplay.map.mapnewsdisplay.interfaces.OnLoadMoreListener;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListeNewsFragment extends Fragment implements RecyclerViewAdapter.OnItemClickListener {

    /**
     * Bundle key under which onItemClick passes the article's language code to the detail
     * fragment.
     */
    public static final String DATAKEY = "DATAKEY";
    /**
     * Polling period in milliseconds: 1000 * 10 = 10,000, so task runs every ten seconds between
     * onResume and onStop.
     */
    private static final int INTERVAL = 1000 * 10;
    Button button;
    /**
     * Number of the next page to request with a page parameter. The unsuffixed URL gives the first
     * page, so after the first load this is 1, and each non-empty loadMore response adds one.
     */
    int pageindex = 1;
    Handler handler = new Handler();
    /**
     * Clock for txtlisteDate: writes the current hour and minute as HH:mm and reposts itself on
     * the shared handler one second later, until onStop removes it.
     */
    Runnable timeTask = new Runnable() {
        public void run() {

            Date now = new Date();
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.FRANCE);
            String currenttime = format.format(new Date());
            txtlisteDate.setText(currenttime);
            handler.postDelayed(timeTask, 1000);
        }
    };
    /**
     * Page bound for a reload: a refresh or poll copies pageindex here, and the loadMore chain
     * keeps fetching while pageindex stays below it. It is 0 on a fresh view, so the first load
     * does not chain.
     */
    int pageBord = 0;
    /**
     * Total-posts request, built in onCreateView only when a user is stored; otherwise it stays
     * null and the polling task skips it.
     */
    StringRequest stringRequest;
    /**
     * Polling cycle: checks the first page for new articles, resends the total-posts request, then
     * reposts itself after INTERVAL.
     */
    Runnable task = new Runnable() {
        @Override
        public void run() {
            // Recording the pages already loaded lets a reload refetch them. pageindex is left
            // unchanged here, so pageindex < pageBord is false in the response, and a poll only
            // compares the first page with the list on screen. While the spinner is on, a swipe
            // refresh is still refetching its pages into newdata, so the poll leaves them alone.
            if (!swipeRefreshLayout.isRefreshing()) {
                pageBord = pageindex;
                try {
                    makeJsonArrayRequest(false, true);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // getContext() is null once the fragment is detached, so the count request is queued
            // only while attached and while a user is still stored. Caching is turned off so every
            // poll reaches the server.
            if (stringRequest != null && getContext() != null) {
                stringRequest.setShouldCache(false);
                if(SessionManager.getInstance(getContext()).getMapUSer() != null) {
                    AppController.getInstance().addToRequestQueue(stringRequest);
                }
            }


            // Rescheduled whether or not this round sent anything, so a round skipped during a
            // refresh does not stop the cycle.
            handler.postDelayed(task, INTERVAL);
        }
    };
    /**
     * Backing list handed to the adapter. Plain loads and scroll pages append to it, and the
     * poll's first-item comparisons read it.
     */
    private List<ArticleClass> articles;
    private ProgressDialog pDialog;
    private RecyclerViewAdapter rvAdapter;
    ProgressBar progressBar;
    /**
     * Endpoint for the first page; loadMore appends a page suffix to it.
     */
    private String urlJsonArry;
    private static String TAG = ListeNewsActivity.class.getSimpleName();
    private Random random;
    RecyclerView recyclerView;
    /**
     * Staging list for swipe refreshes and polls. makeJsonArrayRequest clears it at the start of
     * each response, and the refresh chain appends the later pages.
     */
    ArrayList<ArticleClass> newdata;
    Runnable runnable;
    Thread myThread;
    TextView textViewNoContenFound;
    ArrayList<TaxonomyClass> agencesField;
    /**
     * Agency names from the session, searched by contains.
     */
    ArrayList<String> agencesNames;
    LinearLayoutManager linearLayoutManager;
    TextView txtlisteDate;
    TextView txtListeCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NestedScrollView scrollView;
    /**
     * Size of articles after the latest loadMore response.
     */
    int itemCount;
    ArrayList<TaxonomyClass> rubriqueField;
    String[] rubriqueNames;


    ImageButton btnMenu;


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("ListNewFragment", "Created");

        // Default endpoint; prepareUrl replaces it before the first request is sent.
        urlJsonArry = getString(R.string.host_name) + "/api/home";

        if (getArguments() != null) {
            Log.i("Filter", getArguments().getString("filterAgency") + "");
        }

        //get Fields
        agencesField = SessionManager.getInstance(getContext()).getFieldAgence();
        rubriqueField = SessionManager.getInstance(getContext()).getTerms();
        // agencesNames is built only for a non-empty agency list. Otherwise it stays null and
        // contains reports no match.
        if (agencesField != null && agencesField.size() > 0) {
            agencesNames = new ArrayList<>();
            for (int i = 0; i < agencesField.size(); i++) {
                agencesNames.add(agencesField.get(i).getName());
            }
            Log.i("fieldAgences", agencesField.get(0).getName());
        }
        // One name per stored term, in the stored order.
        if (rubriqueField != null) {

            rubriqueNames = new String[rubriqueField.size()];
            for (int i = 0; i < rubriqueField.size(); i++) {
                rubriqueNames[i] = rubriqueField.get(i).getName();
            }
        }

        // These views are looked up through the activity's view hierarchy, not through the view
        // passed in.
        txtListeCount = getActivity().findViewById(R.id.txtlisteCount);

        textViewNoContenFound = getActivity().findViewById(R.id.noContentFoundMessage);

        txtlisteDate = getActivity().findViewById(R.id.txtlisteDate);
        swipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
        progressBar = getActivity().findViewById(R.id.paginationProgress);

        // The spinner shows during the first load. task checks isRefreshing, so the poll that
        // onResume runs right after this skips its first-page request until the first load
        // answers.
        swipeRefreshLayout.setRefreshing(true);
        // A pull-down starts initiateRefresh, which reloads every page loaded so far.
        swipeRefreshLayout.setOnRefreshListener(this::initiateRefresh);

        newdata = new ArrayList<>();
        button = getActivity().findViewById(R.id.showNewsButton);
        button.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                Log.i("newdata", "size: " + newdata.size());
                // Same swap as the automatic one: replace, go to the top, clear the loading mark.
                // newdata holds the polled first page, so the next page to load is page 1 again.
                rvAdapter.updateArticlesListItems(newdata);
                pageindex = 1;
                recyclerView.scrollToPosition(0);
                rvAdapter.setLoaded(false);
                button.setVisibility(View.GONE);
            }
        });


        // A rebuilt view gets a new empty list, so its articles are fetched again from the first
        // page.
        articles = new ArrayList<ArticleClass>();
        // A rebuilt view (back from a screen that replaced the list) starts again from page 0,
        // so the page counters start again too.
        pageindex = 1;
        pageBord = 0;


        random = new Random();
        // The adapter gets the activity cast to NavigationActivity, so the host activity must be
        // one. onItemClick makes the same cast.
        recyclerView = getActivity().findViewById(R.id.RecyclerViewArticle);

        linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        rvAdapter = new RecyclerViewAdapter(recyclerView, articles, getActivity().getApplicationContext(), (NavigationActivity) getActivity());
        recyclerView.setAdapter(rvAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) false means the bottom is reached. Requiring dy > 0
                // limits loading to a downward scroll by the user. Every branch below ends in
                // loadmoreitems, once. The pagination spinner is on while a page is in flight, and
                // that page is not asked for again meanwhile.
                if (!recyclerView.canScrollVertically(1) && progressBar.getVisibility() != View.VISIBLE) {
                    if (dy > 0) //check for scroll down
                    {

                        if (getArguments() != null) {
                            if (getArguments().getString("SearchKey") != null) {
                                if (!getArguments().getString("SearchKey").equals("")) {
                                    loadmoreitems();
                                } else {
                                    loadmoreitems();
                                }
                            } else {
                                // Without a SearchKey, a filtered or unfiltered list loads its
                                // next page.
                                loadmoreitems();
                            }
                        } else {
                            loadmoreitems();
                        }

                    }

                }


            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int val = linearLayoutManager.findFirstVisibleItemPosition();
            }
        });


        // Same steps as loadmoreitems: show the pagination spinner, scroll to the last row, mark
        // the adapter as loading, then ask loadMore for page pageindex with the suffix that fits
        // the URL.
        new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //load items
                progressBar.setVisibility(View.VISIBLE);
                recyclerView.scrollToPosition(rvAdapter.getArticles().size() - 1);
                rvAdapter.setLoaded(true);


                if (getArguments() != null && !getArguments().getString("filterAgency").equals("")) {
                    try {
                        loadMore(false, false, false, "&page=" + pageindex);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {


                    try {
                        loadMore(false, false, false, "?page=" + pageindex);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        // The endpoint is chosen before the first request, so the first page already honours the
        // rubrique or agency filter.
        try {
            prepareUrl();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Neither flag is set, so this first page is appended to articles. With pageBord at 0,
            // no reload chain follows.
            makeJsonArrayRequest(false, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts a clock update to the UI thread; CountDownRunner calls it once a second. Any exception
     * while formatting or setting the text is swallowed.
     */
    public void doWork() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.i("Runnable", "setCurrentTime");
                try {
                    Date now = new Date();
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.FRANCE);
                    String currenttime = format.format(new Date());
                    txtlisteDate.setText(currenttime);
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Example: after the first page and pages 1 and 2 are loaded, pageindex is 3. The refresh sets
     * pageBord to 3 and pageindex to 1, so the first page plus pages 1 and 2 are fetched again
     * into newdata before the list is swapped.
     */
    private void initiateRefresh() {
        textViewNoContenFound.setVisibility(View.GONE);

        pageBord = pageindex;
        pageindex = 1;

        try {
            makeJsonArrayRequest(true, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Utility.setAppLanguage(getContext());
        View root = inflater.inflate(R.layout.fragment_liste_news, container, false);
        // Without a stored user no count request is built, and stringRequest stays null.
        if(SessionManager.getInstance(getContext()).getMapUSer() != null) {
            String url;

            // Language codes are mapped for the API: "en-rUS" becomes "en", "nl" becomes "am-ma",
            // and any other value is sent as stored. A null language sends no lang parameter.
            if (SessionManager.getInstance(getContext()).getMapUSer().getLanguage() != null) {
                String lang = null;
                if (SessionManager.getInstance(getContext()).getMapUSer().getLanguage().equals("en-rUS"))
                    lang = "en";
                else if (SessionManager.getInstance(getContext()).getMapUSer().getLanguage().equals("nl"))
                    lang = "am-ma";
                else
                    lang = SessionManager.getInstance(getContext()).getMapUSer().getLanguage();

                url = getString(R.string.host_name) + "/api/total-posts?lang=" + lang;
            } else {
                url = getString(R.string.host_name) + "/api/total-posts";
            }


            // Spaces in the URL are sent as %20.
            String finalUrl = url.replaceAll(" ", "%20");
            stringRequest = new StringRequest(Request.Method.GET, finalUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("response", response);
                    JSONObject jsonObject = null;
                    try {
                        // The response is a JSON object whose "total" fills the count view and
                        // whose "sid" is compared with the stored last login.
                        jsonObject = new JSONObject(response);
                        txtListeCount.setText(jsonObject.getString("total"));
                        if (SessionManager.getInstance(getContext()).getMapUSer() != null) {
                            // A non-empty stored last login that differs from the server's sid
                            // ends the session. The user is removed, deleteFireBaseId runs, and
                            // the app is started again.
                            if (SessionManager.getInstance(getContext()).getMapUSer().getLastlogin() != null && !"".equals(SessionManager.getInstance(getContext()).getMapUSer().getLastlogin())) {
                                Log.d("debuglast", "lastlogin not null");
                                if (!SessionManager.getInstance(getContext()).getMapUSer().getLastlogin().equals(jsonObject.getString("sid"))) {
                                    Log.d("debuglast", "lastlogin is diff");
                                    SessionManager.getInstance(getContext()).RemoveMapUser();
                                    new NavigationActivity.deleteFireBaseId().execute();

                                    // Relaunches the package's launch activity with
                                    // FLAG_ACTIVITY_CLEAR_TOP; the first-open flag is set back to
                                    // false before this activity finishes.
                                    Intent mStartActivity = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    SessionManager.getInstance(getContext()).setIsNotFirstOpen(false);
                                    getActivity().finish();
                                    startActivity(mStartActivity);

                                } else {
                                    Log.d("debuglast", "lastlogin is equal");
                                }
                            } else {
                                Log.d("debuglast", "lastlogin is null");
                                // With no last login stored yet, the server's sid is saved as it,
                                // so later polls have something to compare with.
                                MapUser user = SessionManager.getInstance(getContext()).getMapUSer();
                                user.setLastlogin(jsonObject.getString("sid"));
                                SessionManager.getInstance(getContext()).SaveUser(user);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only an HTTP 403 logs the user out. Other failures, including ones with no
                    // network response, are ignored here.
                    if(error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 403) {
                            ((NavigationActivity) getActivity()).logout();
                        }
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Basic authentication: "user:pass" from the stored user is Base64 encoded
                    // without line breaks, so user "a" and password "b" give "Basic YTpi".
                    String auth = null;
                    if(SessionManager.getInstance(getContext()).getMapUSer() != null)
                        auth = Base64.encodeToString((SessionManager.getInstance(getContext()).getMapUSer().getUser() + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass()).getBytes(), Base64.NO_WRAP);

                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Basic " + auth);
                    headers.put("Content-Type", "application/json; charset=utf-8");

                    return headers;
                }
            };


            // The polling cycle started in onResume sends it, at once and then every INTERVAL.
        }
        return root;
    }

    /**
     * Fetches the unsuffixed URL, which gives the first page, in one of three modes. A plain load
     * appends to articles, while a swipe refresh (isRefreshing) or a poll
     * (isNewArtileButtonPressed) fills newdata instead. When pageindex is below pageBord, the
     * response starts a loadMore chain for the remaining pages; otherwise it finishes at once,
     * swapping or comparing the lists.
     */
    private void makeJsonArrayRequest(final boolean isRefreshing, boolean isNewArtileButtonPressed) throws UnsupportedEncodingException {

        Log.i("url_Json", urlJsonArry);
        JsonArrayRequest req = new JsonArrayRequest(urlJsonArry.replaceAll(" ", "%20"),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("FeedResponse", " Array Size: " + response.length() + response.toString());
                        try {
                            ArticleClass article;
                            // Cleared on every response, plain loads included, so a refresh or
                            // poll starts newdata from this first page.
                            newdata.clear();
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject article_obj = response.getJSONObject(i);
                                article = new ArticleClass();
                                // Every field is read with getString, so a missing key throws
                                // JSONException and ends the loop in the catch below. Items added
                                // before it stay.
                                article.setField_agence(article_obj.getString("field_agence"));
                                article.setBody(article_obj.getString("body"));
                                article.setCreated(article_obj.getString("created"));
                                article.setTitle(article_obj.getString("title"));
                                article.setNid(article_obj.getString("nid"));
                                article.setField_rubriques(article_obj.getString("field_rubriques"));
                                article.setLangcode(article_obj.getString("langcode"));
                                article.setField_label(article_obj.getString("field_label"));
                                article.setField_slugline(article_obj.getString("field_slugline"));

                                // Only a plain load touches articles. A refresh or poll leaves the
                                // visible list unchanged until it is swapped.
                                if (!isRefreshing && !isNewArtileButtonPressed) {
                                    articles.add(article);
                                } else {
                                    newdata.add(article);
                                }

                            }

                            if (!articles.isEmpty()) {
                                textViewNoContenFound.setVisibility(View.GONE);
                            }


                            // Example for a refresh with pageBord 3: pageindex was reset to 1, so
                            // 1 < 3 and loadMore continues with page 1. The suffix is "&page="
                            // when the agency filter already put a query string in the URL, and
                            // "?page=" otherwise.
                            if (pageindex < pageBord) {

                                if(getArguments() != null && !getArguments().getString("filterAgency").equals(""))
                                {
                                    try {
                                        loadMore(true, isRefreshing, isNewArtileButtonPressed, "&page=" + pageindex);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    try {
                                        loadMore(true, isRefreshing, isNewArtileButtonPressed, "?page=" + pageindex);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }


                            } else {
                                // A poll compares the first article on screen with the first one
                                // fetched, so both lists need at least one article.
                                if (isNewArtileButtonPressed&&articles.size()>0&&newdata.size()>0) {

                                    if (articles.get(0).getLangcode() != null&&newdata.get(0).getLangcode() != null) {

                                        // A different language code on the first article ends the
                                        // activity.
                                        if (!articles.get(0).getLangcode().equals(newdata.get(0).getLangcode())) {
                                            if(getActivity() != null)
                                                getActivity().finish();
                                        }
                                    }

                                    // A different nid at the top means the fetched first page
                                    // starts with an article not at the top of the list.
                                    if (!articles.get(0).getNid().equals(newdata.get(0).getNid())) {
                                        Log.i("Scroll State", "= " + recyclerView.getScrollState());
                                        int val = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                                        // findFirstCompletelyVisibleItemPosition returns 0 only
                                        // when the top row is fully in view. In that case the list
                                        // is swapped in place and paging restarts at page 1;
                                        // otherwise the button is shown and the reading position
                                        // is kept.
                                        if (val == 0) {
                                            rvAdapter.updateArticlesListItems(newdata);
                                            pageindex = 1;
                                            recyclerView.scrollToPosition(0);
                                            rvAdapter.setLoaded(false);
                                        } else {
                                            button.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                // End of a one-page refresh: the fetched first page replaces the
                                // list and the view returns to the top.
                                if (isRefreshing) {
                                    rvAdapter.updateArticlesListItems(newdata);
                                    recyclerView.scrollToPosition(0);
                                }
                            }
                            int cont = articles.size();


                            rvAdapter.setOnItemClickListener(ListeNewsFragment.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response is reported both as a snackbar on the content
                            // view and as a toast.
                            ExceptionManager.getInstance(getContext()).ShowSnackMessage(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), e.getMessage(), true);
                            Toast.makeText(getActivity().getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            swipeRefreshLayout.setRefreshing(false);
                            if (articles.isEmpty()) {
                                textViewNoContenFound.setVisibility(View.VISIBLE);
                            }
                        }

                        // The spinner stops here only when no loadMore chain was started. When a
                        // chain was started, its last response or an error stops it.
                        if (pageindex >= pageBord) {
                            swipeRefreshLayout.setRefreshing(false);
                            if (articles.isEmpty()) {
                                textViewNoContenFound.setVisibility(View.VISIBLE);
                            }

                        }


                        rvAdapter.notifyDataSetChanged();
                        // Resets the loading mark that loadmoreitems sets, as loadMore does after
                        // a scroll page.
                        rvAdapter.setLoaded(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinner stops, and the no-content message shows if nothing is
                // loaded yet.
                swipeRefreshLayout.setRefreshing(false);

                if (articles.isEmpty()) {
                    textViewNoContenFound.setVisibility(View.VISIBLE);
                }
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                CommunicationManger.getInstance(getContext()).isConnected();
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitButRefreshed = 3 * 60 * 1000; // in 3 minutes cache will be hit, but also refreshed on background
                    final long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours this cache entry expires completely
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue;
                    headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;
                    final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                    return Response.success(new JSONArray(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                String auth=null;
                if(SessionManager.getInstance(getContext()).getMapUSer() != null)
                    auth = Base64.encodeToString((SessionManager.getInstance(getContext()).getMapUSer().getUser() + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass()).getBytes(), Base64.NO_WRAP);

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Basic " + auth);
                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }
        };

        // Volley reads and writes its cache only for requests marked this way. The fixed lifetimes
        // above therefore apply only to requests queued while isConnected reports no connection.
        req.setShouldCache(!CommunicationManger.getInstance(getContext()).isConnected());
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
        Log.i("urljsonArry", urlJsonArry);
    }


    //get news calss webservice
    public void setdata() {

        // Sends a GET to NEWS_LIST_URL through CommunicationManger and only logs the response or
        // the error message. Nothing is added to the list.
        CommunicationManger.getInstance(getContext()).exucteRequest(CommunicationManger.METHODE_GET, CommunicationManger.NEWS_LIST_URL, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Log.i("Error", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Error", error.getMessage().toString());
            }
        });

    }


    @Override
    public void onItemClick(int position) {

        // position indexes articles, the list given to the adapter.
        ArticleClass article = articles.get(position);
        ArticleNewsFragment fragmentt = new ArticleNewsFragment();

        Bundle b = new Bundle();
        Gson gson = new GsonBuilder().create();
        String artilc = gson.toJson(articles);

        b.putString("field_agence", article.getField_agence());
        b.putString("body", article.getBody());
        b.putString("title", article.getTitle());
        b.putString("created", article.getCreated());
        b.putString("nid", article.getNid());
        b.putString("slug", article.getField_slugline());
        // DATAKEY carries the language code, and the source key tells the detail fragment the
        // article came from this list.
        b.putString(DATAKEY, article.getLangcode());
        b.putInt(ArticleNewsFragment.SOURCE_DE_DONNES_KEY, ArticleNewsFragment.SOURCE_DE_DONNES_LISTARTICLES);


        fragmentt.setArguments(b);

        Log.i("onitemClick", "Clicked");
        ((NavigationActivity) getActivity()).UpdateUI(true);
        getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ListeFragement, fragmentt).commit();

    }


    @Override
    public void onResume() {
        super.onResume();
        // Running both at once starts the cycles immediately; each then reposts itself on the
        // shared handler.
        task.run();
        timeTask.run();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both runnables are posted to the one handler, so removing them stops the polling and the
        // clock until the next onResume.
        handler.removeCallbacks(task);
        handler.removeCallbacks(timeTask);
        Log.i("Runnable", "Runnable Stoped");
    }

    /**
     * Fetches one numbered page, with page as the suffix appended to urlJsonArry. isRefresh sends
     * the items to newdata and keeps the chain going while pageindex < pageBord. isRefreshed and
     * isNew tell the last page of the chain whether to swap the list (swipe refresh) or run the
     * poll comparison.
     */
    private void loadMore(boolean isRefresh, boolean isRefreshed, boolean isNew, String page) throws UnsupportedEncodingException {


        Log.i("urlJsonLoadMore", urlJsonArry + page);
        // Spaces in the URL, such as an agency name in the filter, are sent as %20.
        String stringURL = (urlJsonArry + page).replaceAll(" ", "%20");

        JsonArrayRequest req = new JsonArrayRequest(stringURL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // The pagination spinner goes off on every response, which lets the scroll
                        // listener ask for the next page again.
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, response.toString());
                        // Only scroll pages clear the adapter's loading mark here.
                        if (!isRefresh) {
                            rvAdapter.setLoaded(false);
                        }
                        try {
                            // An empty page means no more items, so pageindex stays put and the
                            // next scroll asks for the same page again. Example: page 5 returns []
                            // and pageindex stays 5.
                            if (response.length() > 0) {
                                pageindex = pageindex + 1;
                            }
                            ArticleClass article;


                            for (int i = 0; i < response.length(); i++) {

                                JSONObject article_obj = response.getJSONObject(i);
                                article = new ArticleClass();
                                // A missing key throws JSONException and ends the loop. Items read
                                // before it stay in their list.
                                article.setField_agence(article_obj.getString("field_agence"));
                                article.setBody(article_obj.getString("body"));
                                article.setCreated(article_obj.getString("created"));
                                article.setTitle(article_obj.getString("title"));
                                article.setNid(article_obj.getString("nid"));
                                article.setField_rubriques(article_obj.getString("field_rubriques"));
                                article.setLangcode(article_obj.getString("langcode"));
                                article.setField_label(article_obj.getString("field_label"));
                                article.setField_slugline(article_obj.getString("field_slugline"));


                                // Chain pages go to newdata behind the first page from
                                // makeJsonArrayRequest, in page order.
                                if (isRefresh) {
                                    newdata.add(article);
                                } else {
                                    articles.add(article);
                                }


                            }


                            if (!articles.isEmpty()) {
                                textViewNoContenFound.setVisibility(View.GONE);
                            }

                            rvAdapter.setOnItemClickListener(ListeNewsFragment.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            rvAdapter.setLoaded(false);
                        }
                        if (articles != null) {
                            // Recorded after every successful response, including empty pages.
                            itemCount = articles.size();
                        }
                        rvAdapter.notifyDataSetChanged();

                        // A refresh chain continues one page at a time, each response starting the
                        // next request. Only the last page, or an empty one (the pages after it are
                        // empty too), stops the spinner and applies the pending swap or button.
                        if (isRefresh) {
                            if (pageindex < pageBord && response.length() > 0) {

                                if(getArguments() != null && !getArguments().getString("filterAgency").equals(""))
                                {
                                    try {
                                        loadMore(true, isRefreshed, isNew, "&page=" + pageindex);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else{
                                    try {
                                        loadMore(true, isRefreshed, isNew, "?page=" + pageindex);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {

                                swipeRefreshLayout.setRefreshing(false);
                                if (articles.isEmpty()) {
                                    textViewNoContenFound.setVisibility(View.VISIBLE);
                                }
                                // Same comparison as in makeJsonArrayRequest, made after the last
                                // page of a chain started by a poll.
                                if (isNew&&articles.size()>0&&newdata.size()>0) {

                                    if (!articles.get(0).getLangcode().equals(newdata.get(0).getLangcode())) {
                                        getActivity().finish();
                                    }

                                    if (!articles.get(0).getNid().equals(newdata.get(0).getNid())) {
                                        int val = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                                        // Same rule as before: swap in place when the top row is
                                        // fully visible, otherwise show the button.
                                        if (val == 0) {
                                            rvAdapter.updateArticlesListItems(newdata);
                                            recyclerView.scrollToPosition(0);
                                            rvAdapter.setLoaded(false);
                                        } else {
                                            button.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }


                                // End of a swipe-refresh chain: newdata, now holding the first
                                // page and the pages below pageBord, replaces the list and the
                                // view returns to the top.
                                if (isRefreshed) {
                                    rvAdapter.updateArticlesListItems(newdata);
                                    recyclerView.scrollToPosition(0);
                                }
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Hides the pagination spinner and clears the loading mark so the same page can be
                // requested again.
                progressBar.setVisibility(View.GONE);
                // A failed page also ends a refresh chain, so its spinner stops.
                swipeRefreshLayout.setRefreshing(false);
                int cont = articles.size();

                rvAdapter.setLoaded(false);
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Same Basic authentication as the other requests; this one sends Content-Type
                // without a charset.
                String auth = null;
                if(SessionManager.getInstance(getContext()).getMapUSer() != null)
                    auth = Base64.encodeToString((SessionManager.getInstance(getContext()).getMapUSer().getUser() + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass()).getBytes(), Base64.NO_WRAP);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + auth);
                return headers;
            }


            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }
                    final long cacheHitButRefreshed = 3 * 60 * 1000; // in 3 minutes cache will be hit, but also refreshed on background
                    final long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours this cache entry expires completely
                    long now = System.currentTimeMillis();
                    final long softExpire = now + cacheHitButRefreshed;
                    final long ttl = now + cacheExpired;
                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue;
                    headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;
                    final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                    return Response.success(new JSONArray(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException | JSONException e) {
                    progressBar.setVisibility(View.GONE);
                    return Response.error(new ParseError(e));
                }

            }
        };
// Adding request to request queue
        req.setShouldCache(!CommunicationManger.getInstance(getContext()).isConnected());
        // Queued under the same cache rule as the first-page request: Volley's cache is used only
        // when isConnected returns false.
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Returns true when the article's agency equals one of agencesNames, checking in order and
     * stopping at the first match. Returns false when agencesNames was never built.
     */
    boolean contains(ArticleClass a) {
        boolean exist = false;

        if (agencesNames != null)
            for (int i = 0; i < agencesNames.size() && !exist; i++) {
                if (agencesNames.get(i).equals(a.getField_agence())) {
                    exist = true;
                }

            }
        return exist;
    }

    /**
     * Chooses the search endpoint for a non-empty SearchKey, placing the key in the body parameter
     * as given. An empty key or no arguments fall back to prepareUrl, while arguments without a
     * SearchKey leave urlJsonArry as it is.
     */
    private void prepareAllUrl() throws UnsupportedEncodingException {
        if (getArguments() != null) {
            if (getArguments().getString("SearchKey") != null) {
                if (!getArguments().getString("SearchKey").equals("")) {
                    urlJsonArry = getString(R.string.host_name) + "/api/searchvue?body=" + getArguments().getString("SearchKey") + "&_format=json";
                } else {
                    prepareUrl();
                }
            }
        } else {
            prepareUrl();
        }
    }

    /**
     * Builds the list endpoint in three steps, each overriding the one before: the plain home
     * feed, the rubrique feed when stored terms exist, and the agency-filtered feed. Example:
     * filterAgency "12" gives host + "/api/home?field_agence_target_id=12", so pages are asked for
     * with "&page=".
     */
    private void prepareUrl() throws UnsupportedEncodingException {

        urlJsonArry = getString(R.string.host_name) + "/api/home";

        Log.i("prepareurl", "called");
        if (SessionManager.getInstance(getContext()).getTerms() != null && SessionManager.getInstance(getContext()).getTerms().size() > 0) {
            urlJsonArry = getString(R.string.host_name) + "/api/home/rubrique";
        }
        // This is checked after the rubrique test, so an agency filter overrides that endpoint.
        // The filter is read from the arguments, which a rebuilt view still has; the activity's
        // filter is cleared once the list has it.
        if (getArguments() != null && !getArguments().getString("filterAgency").equals("")) {
            urlJsonArry = getString(R.string.host_name) + "/api/home?field_agence_target_id=" + getArguments().getString("filterAgency");
            ((NavigationActivity)getActivity()).setFilterAgency(null);
        }
    }

    /**
     * Loads the next page from the scroll listener. The visible pagination spinner blocks repeat
     * triggers until loadMore's response or error hides it.
     */
    public void loadmoreitems() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.scrollToPosition(rvAdapter.getArticles().size() - 1);
        rvAdapter.setLoaded(true);

        if(getArguments() != null && !getArguments().getString("filterAgency").equals(""))
        {
            try {
                loadMore(false, false, false, "&page=" + pageindex);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else{


            try {
                loadMore(false, false, false, "?page=" + pageindex);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clock loop for a background thread: calls doWork every second until the thread is
     * interrupted. An interrupt during sleep sets the flag again so the loop condition ends it,
     * and any other exception is ignored.
     */
    class CountDownRunner implements Runnable {
        public void run() {
            Log.i("Runnable", "Timer Running");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Fetches a total through CommunicationManger.GetCountLang with the first parameter on a
     * background thread, then shows its "total" field on the UI thread. A null result leaves the
     * count unchanged.
     */
    private class GetCountAsyn extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... param) {
            return CommunicationManger.getInstance(getContext()).GetCountLang(param[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    txtListeCount.setText(jsonObject.getString("total"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
