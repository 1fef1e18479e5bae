/*
 * Displays one news article, either fetched from the server by its nid or built from values passed
 * in the fragment arguments, as chosen by the SOURCE_DE_DONNES_KEY argument. updateUI runs from
 * onCreateView, from onResume and from the retry button. On the network path it enqueues an
 * authenticated Volley GET, toggles the progress overlay and hands the parsed ArticleClass to
 * UpdateUI, which picks fonts by language and fills the text views. The share button is rebound
 * after each load and opens a chooser built by onShareClick. Separately, a background thread
 * started in onViewCreated and interrupted in onDestroyView writes the current time into a header
 * view every second.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.NetworkError;
import com.android.volley.error.NoConnectionError;
import com.android.volley.error.ParseError;
import com.android.volley.error.ServerError;
import com.android.volley.error.TimeoutError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.activities.LoginActivity;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold view references bound in onCreateView and article values that updateUI
 * overwrites on each load; getArguments() is read without a null check, so arguments must always
 * be set.
 */
public class ArticleNewsFragment extends Fragment {

    // key pour obtenir la valeur passe a travers le bandlle
    public static String SOURCE_DE_DONNES_KEY = "SOURCE_DE_DONNES_KEY";
    // nom explicite dans le contexte on entre dans cette fragment partire dune liste darticle
    public static int SOURCE_DE_DONNES_LISTARTICLES = 20;
    // nom explicite dans le contexte on entre dans cette fragment partire dune notification
    public static int SOURCE_DE_DONNES_NOTIFICATION = 10;



    /**
     * home triggers the activity's back navigation, button is the retry control shown only in the
     * error state, and buttonShare gets a new listener after each load.
     */
    Button home , button , buttonShare ;
    TextView tv_created , tv_title , tv_body , tv_field_agence , tv_slug ;
    /**
     * Rebuilt by UpdateUI for every non-null body.
     */
    SpannableString spannableString ;
    TextView txtarticleDate ;
    /**
     * Raw article values, taken either from the JSON response or from the arguments, then copied
     * into an ArticleClass for display and sharing.
     */
    String nid ;
    String body ;
    String title ;
    String field_agence ;
    String created  ;
    String langcode;
    String slug;

    /**
     * Numeric form of the nid argument; used in the request URL and, as text, as the nid of the
     * built ArticleClass.
     */
    int id_article;
    private ProgressDialog pDialog;
    // The clock thread of the current view, interrupted when the view is destroyed.
    Thread clockThread;


    /**
     * Overlay shared by the three state helpers: loading shows the bar, success hides the whole
     * container, and error shows the message and the retry button.
     */
    RelativeLayout progressContainer;
    ProgressBar articleProgressBar;
    TextView articleTextError;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Starts a background loop that writes the current HH:mm time into txtarticleDate once per
        // second until the thread is interrupted, in onDestroyView.
        CountDownRunner runner = new CountDownRunner();
        clockThread = new Thread(runner);
        clockThread.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the clock loop, since the views it writes into are gone after this point.
        clockThread.interrupt();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Utility.setAppLanguage(getContext());
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_article_news, container, false);

        /// init
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);
        tv_field_agence = view.findViewById(R.id.txtfield_agence) ;
        tv_body= view.findViewById(R.id.txtbody_aa) ;
        tv_title= view.findViewById(R.id.header_news) ;
        tv_created = view.findViewById(R.id.txtcreated) ;
        tv_slug = view.findViewById(R.id.slugTextView) ;
        buttonShare = view.findViewById(R.id.share_button) ;
        home = view.findViewById(R.id.imageButtonHome);
        button = view.findViewById(R.id.tryAgainBtnArticle);
        // Retry reruns the full load, including a new request.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUI();

            }
        });
        progressContainer = view.findViewById(R.id.progressContainer);
        articleProgressBar = view.findViewById(R.id.articleProgressBar);
        articleTextError = view.findViewById(R.id.articleTextError);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().onBackPressed();
            }
        });
        // A missing key reads as 0, which updateUI treats like the notification source.
        Log.i("Source",""+getArguments().getInt(SOURCE_DE_DONNES_KEY));
        updateUI();

        return  view ;

    }


    /**
     * Called from the clock thread, while views may only be touched on the main thread, so the
     * update is posted there. If getActivity() is null after detach, the exception is raised here
     * before posting and is absorbed by the runner's catch.
     */
    public void doWork() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try{
                    // Looked up through the activity on every tick; a missing view or any other
                    // failure is swallowed, so that tick is just skipped.
                    TextView txtarticleDate = getActivity().findViewById(R.id.txtarticleDate);
                    Date dateObj = new Date();
                    // Uses the 24-hour HH:mm format, e.g. 14:05.
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.FRANCE);
                    String date = df.format(new Date());
                    txtarticleDate.setText(date);
                }catch (Exception e) {}
            }
        });
    }

    class CountDownRunner implements Runnable{
        public void run() {
            // Runs until the thread is interrupted; each pass posts one update and then sleeps for
            // a second.
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                }catch (InterruptedException e) {
                    // Thread.sleep clears the interrupted flag when it throws, so the flag is set
                    // again here; without this, the while check would read false and the loop
                    // would never end.
                    Thread.currentThread().interrupt();
                }catch(Exception e){
                }
            }
        }
    }


    /**
     * Renders an ArticleClass into the views: it picks a font by language code, then fills the
     * agency, body, title, slug and creation time. It must run on the main thread with the views
     * bound, as both callers do.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void UpdateUI (ArticleClass ac){

        // Language codes are compared exactly and case-sensitively; any other value takes the
        // Helvetica font. Fonts are skipped while the fragment is detached and getContext() is
        // null.
        if (ac.getLangcode().equals("Amazighe") ){
            if (getContext() != null) {
                tv_body.setTypeface(TypefaceUtils.load(getContext().getAssets(), "fonts/Quivira.otf"));
                tv_title.setTypeface(TypefaceUtils.load(getContext().getAssets(), "fonts/Quivira.otf"));
            }
        }else if (ac.getLangcode().equals("العربية") ) {
            if (getContext() != null) {
                tv_title.setTypeface(TypefaceUtils.load(getContext().getAssets(), "fonts/JF_Flat_regular_1.otf"));
                tv_body.setTypeface(TypefaceUtils.load(getContext().getAssets(), "fonts/JF_Flat_regular_1.otf"));
            }

        }
        else {
            if (getContext() != null) {
                tv_title.setTypeface(TypefaceUtils.load(getContext().getAssets(), "fonts/HelveticaNeue-Medium.otf"));
                tv_body.setTypeface(TypefaceUtils.load(getContext().getAssets(), "fonts/HelveticaNeue-Medium.otf"));

            }
        }

        // Html.fromHtml turns the label's markup into styled text.
        tv_field_agence.setText(Html.fromHtml(ac.getField_label()));

        String myText;
        Pattern r;
        Matcher m;

        if (ac.getBody() != null){
            // Each newline is doubled, e.g. "a\nb" becomes "a\n\nb"; the loop then finds each \n\n
            // pair (here at 1..3) and sets the second newline, range 2..3, to 10dp.
            String result = ac.getBody().replaceAll("\n","\n\n");
            spannableString = new SpannableString(result);
            myText = "\n\n";
            r = Pattern.compile(myText);
            m = r.matcher(result);
            while (m.find()){
                spannableString.setSpan(new AbsoluteSizeSpan(10, true), m.start()+1, m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (ac.getLangcode().equals("Amazighe") ){
                // Newlines become <br/> first, because HTML parsing collapses raw newlines;
                // toString then keeps the plain text with its line breaks and drops the styling
                // spans.
                tv_body.setText(Html.fromHtml(ac.getBody().replace("\n","<br/>")).toString());
            }else{
            tv_body.setText(Html.fromHtml(ac.getBody().replace("\n","<br/>")).toString());
            }

        }
        tv_title.setText(Html.fromHtml(ac.getTitle()));
        tv_slug.setText(Html.fromHtml(ac.getField_slugline()));
        String createdData = "";
        // Expects created in dd/MM/yy HH:mm, parsed in the default locale and time zone.
        // Unparsable text logs the stack trace and leaves createdData empty, which clears
        // tv_created.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
        Date CovertedCreated = null;
        try {
            CovertedCreated = formatter.parse(ac.getCreated());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (CovertedCreated != null) {
            Date currentDate = new Date();
            // Same calendar day: show the time only, otherwise the day and month
            if(currentDate.getDate() == CovertedCreated.getDate() &&
               currentDate.getMonth() == CovertedCreated.getMonth() &&
               currentDate.getYear() == CovertedCreated.getYear() ) {
                // The deprecated Date getters compare in the default time zone. Example: an
                // article created at 09:05 today shows 09:05, while one from an earlier day shows
                // its dd/MM.
                SimpleDateFormat df = new SimpleDateFormat("HH:mm",Locale.ENGLISH);
                createdData = df.format(CovertedCreated);


                Log.i("TimeZone", SimpleTimeZone.getDefault().getDisplayName());
            }else {


                SimpleDateFormat df = new SimpleDateFormat("dd/MM",Locale.ENGLISH);
                createdData = df.format(CovertedCreated);
                Log.i("TimeZone",SimpleTimeZone.getDefault().getDisplayName());
            }
        }
        tv_created.setText(createdData);

    }

    /**
     * Builds a share chooser whose main targets are apps that accept message/rfc822 mail, then
     * adds extra entries for installed text/plain handlers that match known messaging and mail
     * packages.
     */
    public void onShareClick(String title, String body,String url){
        Resources resources = getResources();
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, title+"\n\n"+body);
        // The subject is the app name in brackets, followed by the title.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "["+getString(R.string.app_name)+"]"+" " + title);
        emailIntent.setType("message/rfc822");


        PackageManager pm = getContext().getPackageManager();
        // Used only to query which activities handle text/plain.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        Intent openInChooser = Intent.createChooser(emailIntent, resources.getString(R.string.share_chooser_text));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each supported target in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // Package names are matched by substring. A mail-package match retargets emailIntent
            // itself instead of adding an entry.
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if(packageName.contains("whatsapp") || packageName.contains("facebook.orca") ||
                      packageName.contains("facebook.mlite") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                // An explicit component, so the entry launches exactly the resolved activity.
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (packageName.contains("whatsapp") ||
                    packageName.contains("facebook.orca") ||
                    packageName.contains("facebook.mlite")) {
                    // Messaging apps get the app name and title wrapped in asterisks, followed by
                    // a blank line and the body.
                    intent.putExtra(Intent.EXTRA_TEXT, "*"+getString(R.string.app_name) +"  --  "+title+"*"+"\n\n"+body);
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, title+"\n\n"+body);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "["+getString(R.string.app_name)+"]"+" " + title);
                    // Gmail gets the same bracketed subject as emailIntent, with the mail MIME
                    // type.
                    intent.setType("message/rfc822");

                }
                // LabeledIntent carries the app's own label and icon, so the entry looks like a
                // regular chooser item.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

        // Initial intents are listed ahead of the chooser's own matches.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }

    private void showpDialog() {
        progressContainer.setVisibility(View.VISIBLE);
        articleProgressBar.setVisibility(View.VISIBLE);
        articleTextError.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
    }

    private void hidepDialog() {
        progressContainer.setVisibility(View.GONE);
    }
    private void hidepDialogError() {
        progressContainer.setVisibility(View.VISIBLE);
        articleProgressBar.setVisibility(View.GONE);
        articleTextError.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);
    }

    public void dismissProgressDialog(){}

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the fragment requests the article again when it is
        // loaded by nid.
        updateUI();
    }

    /**
     * Loads and shows the article. Any source other than LISTARTICLES, including a missing key,
     * fetches by nid, and a null nid leaves the screen unchanged. nid must be numeric, or parseInt
     * throws NumberFormatException.
     */
    private void updateUI (){

        if (getArguments().getInt(SOURCE_DE_DONNES_KEY) != ArticleNewsFragment.SOURCE_DE_DONNES_LISTARTICLES)
        {

            if (getArguments().getString("nid") != null) {

                id_article = Integer.parseInt(getArguments().getString("nid"));




                Log.i("url", getString(R.string.host_name) + "/api/article_by_id?nid=" + id_article+"&_format=json");

                // With nid "42" the URL is host_name followed by
                // /api/article_by_id?nid=42&_format=json.
                StringRequest jsObjRequest = new StringRequest(Request.Method.GET,
                        getString(R.string.host_name) + "/api/article_by_id?nid=" + id_article+"&_format=json",

                        new Response.Listener<String>(){


                            @Override
                            public void onResponse(String response) {

                                try {
                                    // Volley delivers this on the main thread. The overlay is
                                    // hidden before parsing, and a JSONException then shows it
                                    // again in the error state with the exception message.
                                    hidepDialog();
                                    Log.i("Response",response);
                                    JSONArray jCategories = new JSONArray(response);
                                    // Only the first element is used; an empty array throws
                                    // JSONException and leads to the error state.
                                    JSONObject json_data = jCategories.getJSONObject(0);
                                    Log.i("ResponseArticle",json_data.toString());
                                    field_agence   = json_data.getString("field_label");
                                    body     = json_data.getString("body");
                                    title = json_data.getString("title");
                                    created  = json_data.getString("created");
                                    langcode  = json_data.getString("langcode");
                                    Log.i("Att",field_agence + " - " + body + " - " + title + " - " + created + " - " + langcode);
                                    nid     = json_data.getString("nid");
                                    slug  = json_data.getString("field_slugline");


                                    // field_agence fills two constructor slots, and the nid slot
                                    // gets id_article as text rather than the nid from the
                                    // response.
                                    final  ArticleClass ac =
                                            new ArticleClass(title,body,created,field_agence,""+id_article,null,langcode,field_agence, slug);

                                    UpdateUI(ac);
                                    // The listener is replaced on every successful load, so
                                    // sharing uses the latest article.
                                    buttonShare.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            onShareClick(Html.fromHtml(ac.getTitle()).toString(),Html.fromHtml(ac.getBody().replace("\n","<br/>")).toString(),ac.getNid());

                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    hidepDialogError();
                                    articleTextError.setText(e.getMessage());
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {


                        // The first matching branch wins, so timeouts and lost connections are
                        // handled before the broader NetworkError case; unmatched errors show the
                        // raw message.
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            articleTextError.setText(R.string.error_network_timeout);
                        } else if(error instanceof AuthFailureError){
                            articleTextError.setText(R.string.error_auth);
                        } else if(error instanceof ServerError){
                            articleTextError.setText(R.string.error_server);
                        } else if(error instanceof NetworkError){
                            articleTextError.setText(R.string.error_network_timeout);
                        } else if(error instanceof ParseError){
                            articleTextError.setText(R.string.error_parse);
                        }   else {
                            articleTextError.setText(error.getMessage());
                        }

                        // Shows the overlay in the error state, so the retry button can rerun
                        // updateUI.
                        hidepDialogError();
                    }
                })
                {


                    @Override

                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> headers = new HashMap<String, String>();
                        String  auth ;
                        // With a saved user, user:pass is sent as Basic auth, Base64-encoded with
                        // NO_WRAP so no line break ends up in the header. Without a user,
                        // LoginActivity is opened and the host activity is finished.
                        if (SessionManager.getInstance(getContext()).getMapUSer() != null){

                            String credentials = SessionManager.getInstance(getContext()).getMapUSer().getUser() + ":" + SessionManager.getInstance(getContext()).getMapUSer().getPass();
                            //Convert to base 64 encoding
                            auth  = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                        }else{
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                            auth = null ;

                        }
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", "Basic " + auth);
                        return headers;
                    }
                };
                // Caching is off, so each load fetches fresh content.
                jsObjRequest.setShouldCache(false);
                // Sent through the app's one shared queue.
                AppController.getInstance().addToRequestQueue(jsObjRequest);
                // Shown after enqueueing; the response callback is posted to the main thread
                // later, so it runs after this call.
                showpDialog();



            }

        }else {
            // List path: all values come from the arguments, and no request is made.
            field_agence = getArguments().getString("field_agence");
            body = getArguments().getString("body");
            title = getArguments().getString("title");
            created = getArguments().getString("created");
            nid = getArguments().getString("nid");
            slug = getArguments().getString("slug");

               // DATAKEY fills the same constructor slot that the network path fills with
               // langcode.
               final ArticleClass articleClass = new ArticleClass(title, body, created, field_agence, nid, null, getArguments().getString("DATAKEY"), field_agence, slug);


            UpdateUI(articleClass);

            buttonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The body goes through the same newline-to-<br/> conversion as the displayed
                    // text.
                    onShareClick(Html.fromHtml(articleClass.getTitle()).toString(),Html.fromHtml(articleClass.getBody().replace("\n","<br/>")).toString(),articleClass.getNid());
                }
            });
        }

    }



}
