/*
 * Lets the user edit a list of notification keywords and send it to the site. When the view is
 * created, the saved keywords are read from the profile preferences and handed to
 * NotificationAdapter, which holds the rows while they are edited. Save collects the non-blank
 * rows and passes them to UpdateKeywordsAsyn. That task builds and sends the PATCH in the
 * background, shows a progress dialog meanwhile, then stores the site's answer through
 * SessionManager.UpdateKeywords. On success it returns to the news list. convertToMd5 is public
 * and static, and nothing in this class calls it.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import ma.newsdisplay.map.mapnewsdisplay.CommunicationManger;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.activities.NavigationActivity;
import ma.newsdisplay.map.mapnewsdisplay.adapters.NotificationAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's notification keywords, one per row. Saving PATCHes field_keywords and subscribes the
 * Firebase topics again (one topic per keyword, named by its MD5).
 */
public class NotificationsFragment extends Fragment {

    /**
     * The dialog is not cancelable, so it stays on screen from onPreExecute until onPostExecute
     * hides it.
     */
    private ProgressDialog pDialog;
    RecyclerView recyclerView;
    Button buttonAdd;
    Button buttonSave;
    NotificationAdapter notificationAdapter;
    ArrayList<String> keywords;

    /**
     * Hex MD5 of the keyword's UTF-8 bytes: 32 characters [0-9a-f], a valid topic name.
     */
    public static String convertToMd5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The digest is 16 bytes and each byte becomes two hex digits, for 32 characters in all.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        // The encoding is fixed, so the same keyword hashes the same way whatever the platform's
        // default charset is.
        byte[] digest = messageDigest.digest(s.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // The mask turns a signed byte into 0 to 255: byte -1 becomes "ff", and byte 10
            // becomes "0a" because %02x pads to two digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The language is set before inflating, as NavigationActivity does before its own setup.
        Utility.setAppLanguage(getContext());
        return inflater.inflate(R.layout.notifications_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);

        recyclerView = view.findViewById(R.id.notificationsRecyclerView);
        buttonAdd = view.findViewById(R.id.notificationsAddButton);
        buttonSave = view.findViewById(R.id.notificationsSaveButton);

        // The list is rebuilt from preferences each time the view is created, so edits that were
        // never saved exist only in the adapter.
        keywords = getSavedKeywords();
        // An empty list still shows one row to type into.
        if (keywords.size() == 0)
            keywords.add("");
        notificationAdapter = new NotificationAdapter(getContext(), keywords);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(notificationAdapter);

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A full refresh, as the adapter does on removal: the previous last row gets Next
                // instead of Done.
                notificationAdapter.getNotifications().add("");
                notificationAdapter.notifyDataSetChanged();
                // With n rows, the new row is at position n-1.
                recyclerView.scrollToPosition(notificationAdapter.getItemCount() - 1);
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty rows are not saved.
                ArrayList<String> keys = new ArrayList<>();
                // For example, ["  sport ", "", null, "rain"] gives ["sport","rain"]. Duplicates
                // are kept, and a list of only blank rows sends an empty array.
                for (String keyword : notificationAdapter.getNotifications()) {
                    if (keyword != null && !keyword.trim().equals(""))
                        keys.add(keyword.trim());
                }
                new UpdateKeywordsAsyn(getContext().getApplicationContext()).execute(keys.toArray(new String[0]));
            }
        });
    }

    /**
     * The keywords saved in the session by SessionManager.UpdateKeywords: [{"value": ...}, ...].
     */
    private ArrayList<String> getSavedKeywords() {
        ArrayList<String> list = new ArrayList<>();
        // The value is read straight from the profile preferences file. The "[]" default makes a
        // missing value an empty list.
        String saved = getContext().getSharedPreferences(SessionManager.PREF_FILE_PROFILE, Context.MODE_PRIVATE)
                .getString(SessionManager.KEYWORD_KEY, "[]");
        try {
            JSONArray jsonArray = new JSONArray(saved);
            // A malformed entry stops the reading, and the entries read before it are kept.
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getJSONObject(i).getString("value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void showpDialog() {
        // The isShowing checks make repeated show or hide calls harmless.
        if (!pDialog.isShowing()) pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing()) pDialog.dismiss();
    }

    /**
     * PATCHes {"field_keywords": [...]} off the main thread. On success the topics follow the
     * keywords the site returns, and the news list is shown.
     */
    private class UpdateKeywordsAsyn extends AsyncTask<String, Void, String> {
        Context context;

        UpdateKeywordsAsyn(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showpDialog();
        }

        @Override
        protected String doInBackground(String... keys) {
            // Both the request body and the request itself are built on the background thread, and
            // the raw response text goes to onPostExecute.
            String body = CommunicationManger.getInstance(context).UpdateUserKeyword(keys);
            return CommunicationManger.getInstance(context).sendUserPATCHRequest(body);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hidepDialog();
            Log.i("UpdateKeywords", result);
            JSONArray savedKeywords = null;
            try {
                // Success is judged only by whether field_keywords is in the response. Non-JSON
                // text or a body without that field shows messageErr and leaves the session
                // unchanged.
                JSONObject user = new JSONObject(result);
                if (user.has("field_keywords"))
                    savedKeywords = user.getJSONArray("field_keywords");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (savedKeywords == null) {
                // When the fragment's view is already gone, no error message is shown.
                if (getView() != null)
                    ExceptionManager.getInstance(context).ShowSnackMessage(getView(), context.getString(R.string.messageErr), true);
                return;
            }
            // The session keeps the keyword list the site returned, not the list that was sent.
            SessionManager.getInstance(context).UpdateKeywords(savedKeywords);
            Toast.makeText(context, context.getString(R.string.vos_donnes_correctement), Toast.LENGTH_LONG).show();
            // displaySelectedScreen clears the back stack above the news list, so leaving this
            // screen goes straight to the unfiltered list. Nothing is shown when the fragment is
            // no longer attached.
            if (getActivity() != null)
                ((NavigationActivity) getActivity()).displaySelectedScreen(NavigationActivity.SCREEN_NEWS, null);
        }
    }
}
