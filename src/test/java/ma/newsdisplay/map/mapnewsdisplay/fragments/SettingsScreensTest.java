/*
 * Exercises the settings screens opened from the NavigationActivity drawer, as well as the
 * request-body builders and SessionManager's messaging-topic bookkeeping, against a local site
 * that TestSupport starts for each test. setUp resets singletons, starts the site with subscriber
 * data, deletes the Firebase instance id and stores the subscriber, so each test begins with a
 * session user and no activity. start() builds the activity lazily into nav, which every view
 * helper reads. Tests change the site with patchUser, click through a screen, then compare three
 * things: the site's user record (serverUser, serverIds), the session, and the subscribed topics.
 * Waits combine TestSupport.waitFor with idle, which advances the main looper's clock.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ma.newsdisplay.map.mapnewsdisplay.CommunicationManger;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.TestSupport;
import ma.newsdisplay.map.mapnewsdisplay.activities.MainActivity;
import ma.newsdisplay.map.mapnewsdisplay.activities.NavigationActivity;
import ma.newsdisplay.map.mapnewsdisplay.adapters.RecyclerViewAdapter;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens (rubriques, alerts, agencies, language, account, notification keywords)
 * run as the subscriber of the test data file, from the navigation drawer, against the site
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Expected topic names for keyword subscriptions, compared with the subscribed topics exactly
     * as given.
     */
    private static final String MD5_MAROC = "1eb8cdac9f370030f4bb1ea1acb7e68c", MD5_ECONOMIE = "ae4d0d1e08dd1f5abd802abbaa00f90e",
            MD5_SPORT = "3823552b7a2b839259a831e3b7b349a3", MD5_RABAT = "db7c03a32b9b31cfd94fd4e24b73a094";
    /**
     * The message the screens show when a save is refused or fails, matched against toasts and the
     * snackbar.
     */
    private static final String ERROR = "Une erreur est survenue, réessayez plus tard";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until start() builds the activity or a test assigns one; tests that only call
     * SessionManager or build fragments directly never set it.
     */
    private NavigationActivity nav;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.startSite(TestSupport.SUBSCRIBER_DATA);
        // Each test starts without an instance id.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        TestSupport.storeSubscriber("abonne", "abonne123", "fr");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopSite();
    }

    // ---- the screens ----

    @Test
    public void rubriquesShowCheckedDeselectAndValidateThenTheListUsesThem() throws Exception {
        // The site holds rubriques 11 and 13, so those rows must come up checked.
        patchUser("{\"field_rubriques\":[{\"target_id\":11},{\"target_id\":13}]}");
        RecyclerView rv = openList(R.id.nav_rubriques, R.id.RecyclerViewRubrique, 3);
        // Each row is its label followed by "+" when checked and "-" when not, in row order.
        assertEquals("Politique+ Économie- Sport+", states(rv));
        click(R.id.deselectAllButton);
        assertEquals("Politique- Économie- Sport-", states(rv));
        // Checks row 2, Sport (tid 13), after all rows were cleared.
        toggle(rv, 2);
        click(R.id.rubriqueValidBtn);
        // Validating returns to the news list, which now shows only rubrique 13's articles.
        assertEquals("[136, 125, 116, 107]", nids(home()).toString());
        assertEquals("[13]", serverIds("field_rubriques"));
        assertEquals("[13]", tids(session().getTerms()));
    }

    @Test
    public void alertsShowSavedValidateAndResubscribe() throws Exception {
        // The alerts are set only in the session, not on the site; the screen must still show them
        // checked.
        session().setAlerts(new ArrayList<>(Arrays.asList(new TaxonomyClass(11))));
        RecyclerView rv = openList(R.id.nav_alerts, R.id.RecyclerViewRubrique, 3);
        assertEquals("Politique+ Économie- Sport-", states(rv));
        // Toggling all three rows turns Politique off and the other two on, which gives alerts 12
        // and 13.
        toggle(rv, 0);
        toggle(rv, 1);
        toggle(rv, 2);
        click(R.id.rubriqueValidBtn);
        home();
        // This wait lets the screen's one-second progress thread end before the next assertions.
        Thread.sleep(1500); // the screen's one-second progress thread ends after the return home
        idle(100);
        assertTrue(current() instanceof ListeNewsFragment);
        assertEquals("[12, 13]", serverIds("field_alerts"));
        assertEquals("[12, 13]", tids(session().getAlerts()));
        // Alert subscriptions use the term ids as topic names.
        assertEquals(set("12", "13"), topics());
    }

    @Test
    public void agenciesShowCheckedValidateAndTheListFollowsThem() throws Exception {
        // The site holds agencies 1 and 3.
        patchUser("{\"field_agances\":[{\"target_id\":1},{\"target_id\":3}]}");
        RecyclerView rv = openList(R.id.nav_agencies, R.id.RecyclerViewFils, 3);
        assertEquals("MAP Info+ MAP Économie- MAP Sport+", states(rv));
        // Checks row 1 and clears row 2, which gives agencies 1 and 2.
        toggle(rv, 1);
        toggle(rv, 2);
        click(R.id.FilsValidBtn);
        Set<String> agencies = new TreeSet<>();
        // A TreeSet gives the distinct field_agence values of the home list in sorted order.
        for (ArticleClass a : home()) agencies.add(a.getField_agence());
        assertEquals("[MAP, MAP Eco]", agencies.toString());
        assertEquals("Vos données ont été enregistrées correctement", ShadowToast.getTextOfLatestToast());
        assertEquals("[1, 2]", serverIds("field_agances"));
        assertEquals("[1, 2]", tids(session().getFieldAgence()));
    }

    @Test
    public void languageOffersSiteCategoriesAndSwitchesToAmazighThenRestarts() throws Exception {
        start();
        open(R.id.nav_language);
        // The language choices come from the site's categories: fr, ar and am appear, while en and
        // es stay hidden.
        TestSupport.waitFor("the site's categories", () -> view(R.id.radio_am).isShown());
        assertTrue(view(R.id.radio_fr).isShown() && view(R.id.radio_ar).isShown());
        assertFalse(view(R.id.radio_en).isShown() || view(R.id.radio_es).isShown());
        assertTrue(((RadioButton) view(R.id.radio_fr)).isChecked());
        click(R.id.radio_am);
        click(R.id.LanguageValidBtn);
        Intent[] next = {null};
        // The intent is captured inside the lambda, because getNextStartedActivity removes it from
        // the record and a second call would not return it.
        TestSupport.waitFor("the restart", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].hasCategory(Intent.CATEGORY_LAUNCHER) && nav.isFinishing());
        // The session stores "nl" for Amazigh while the site receives "am-ma".
        assertEquals("nl", session().getMapUSer().getLanguage());
        assertEquals("am-ma", serverUser().getJSONArray("langcode").getJSONObject(0).getString("value"));
        // Switching language replaced the agencies with that language's set, 6 and 7.
        assertEquals("[6, 7]", serverIds("field_agances"));
        assertEquals("[6, 7]", tids(session().getFieldAgence()));
    }

    @Test
    public void accountShowsProfileAndSavesOnlyChangesAndNewPassword() throws Exception {
        // The save button is enabled once the profile has loaded, which is the signal openAccount
        // waits for.
        openAccount();
        assertEquals("Bennani Sara abonne@example.ma abonne 12 mois 2025-01-01 2035-12-31",
                texts(R.id.edNom, R.id.edPrenom, R.id.edMail, R.id.edLogin, R.id.edDureeAbnmt, R.id.edDebutAbnmt, R.id.edFinAbnmt));
        // Meanwhile another client changes the first name: sending unchanged fields would undo it.
        patchUser("{\"field_prenom\":{\"value\":\"Nadia\"}}");
        type(R.id.edMail, "sara@example.ma");
        type(R.id.edAncienPass, "abonne123");
        type(R.id.edNouveauPass, "neuf1234");
        type(R.id.edConfirmationPass, "neuf1234");
        click(R.id.BtnAddUser);
        home();
        assertEquals("neuf1234", session().getMapUSer().getPass());
        // A GET that succeeds with the new password shows the site applied the change; the old
        // password would no longer work for serverUser.
        JSONObject user = new JSONObject(TestSupport.http("GET", "/user/3?_format=json", "abonne", "neuf1234", null)[1]);
        // The mail changed, the first name set by the other client is kept, and the login name is
        // unchanged.
        assertEquals("sara@example.ma Nadia abonne", user.getJSONArray("mail").getJSONObject(0).getString("value") + " "
                + user.getJSONArray("field_prenom").getJSONObject(0).getString("value") + " "
                + user.getJSONArray("name").getJSONObject(0).getString("value"));
    }

    @Test
    public void notificationKeywordsAreEditedSavedAndResubscribed() throws Exception {
        session().UpdateKeywords(serverUser().getJSONArray("field_keywords")); // as the login does
        // Loading the keywords subscribes one topic for each of them.
        assertEquals(set(MD5_MAROC, MD5_ECONOMIE), topics());
        RecyclerView rv = openList(R.id.nav_keywords, R.id.notificationsRecyclerView, 2);
        assertEquals("maroc économie", keywords(rv));
        ((EditText) rv.getChildAt(1).findViewById(R.id.notification_row_edittext)).setText("sport");
        click(R.id.notificationsAddButton);
        // The add button appends an empty third row.
        rows(rv, 3);
        ((EditText) rv.getChildAt(2).findViewById(R.id.notification_row_edittext)).setText("rabat");
        // Deletes row 0, leaving the two edited rows.
        rv.getChildAt(0).findViewById(R.id.notification_row_button).performClick();
        idle(100);
        assertEquals("sport rabat", keywords(rv));
        click(R.id.notificationsSaveButton);
        home();
        JSONArray saved = serverUser().getJSONArray("field_keywords");
        assertEquals("sport rabat", saved.getJSONObject(0).getString("value") + " " + saved.getJSONObject(1).getString("value"));
        // Saving replaces the keyword topics with those of the new list.
        assertEquals(set(MD5_SPORT, MD5_RABAT), topics());
    }

    /** A keyword added on its own joins the stored ones. */
    @Test
    public void addedKeywordJoinsTheStoredOnes() throws Exception {
        session().UpdateKeywords(new JSONArray("[{\"value\":\"maroc\"}]"));
        session().AddKeyword("sport");
        // Keywords are stored as a JSON array string in the profile preferences (mode 0 is
        // MODE_PRIVATE), with the added one appended after the existing ones.
        assertEquals("[{\"value\":\"maroc\"},{\"value\":\"sport\"}]",
                app.getSharedPreferences(SessionManager.PREF_FILE_PROFILE, 0).getString(SessionManager.KEYWORD_KEY, ""));
    }

    // ---- rules ----

    @Test
    public void requestBodiesCarryOnlyWhatTheyShould() throws Exception {
        // Rows 11 and 13 are checked and 12 is not.
        List<TaxonomyClass> terms = Arrays.asList(term(11, true), term(12, false), term(13, true));
        // Mode 100 writes field_rubriques and mode 200 field_alerts, each with checked terms only;
        // any other mode, here 0, gives an empty object.
        assertEquals("{\"field_rubriques\":[{\"target_id\":11},{\"target_id\":13}]}", rubriques(100).getJsonBody(terms).toString());
        assertEquals("{\"field_alerts\":[{\"target_id\":11},{\"target_id\":13}]}", rubriques(200).getJsonBody(terms).toString());
        assertEquals("{}", rubriques(0).getJsonBody(terms).toString());
        // FilsFragment writes field_agances with checked terms only.
        assertEquals("{\"field_agances\":[{\"target_id\":11},{\"target_id\":13}]}", new FilsFragment().getJsonBody(terms).toString());
        CommunicationManger cm = CommunicationManger.getInstance(app);
        // CommunicationManger's builder takes every term given, checked or not.
        assertEquals("{\"field_agances\":[{\"target_id\":11},{\"target_id\":12},{\"target_id\":13}]}",
                cm.getJsonBody(terms.toArray(new TaxonomyClass[0])).toString());
        // Both null and an empty array give an empty field_keywords list.
        assertEquals("{\"field_keywords\":[]}", new JSONObject(cm.UpdateUserKeyword(null)).toString());
        assertEquals("{\"field_keywords\":[]}", new JSONObject(cm.UpdateUserKeyword(new String[0])).toString());
        // Duplicates are kept in order, and the quotes inside a keyword are escaped by the JSON
        // encoding.
        JSONArray keys = new JSONObject(cm.UpdateUserKeyword(new String[]{"maroc", "l'\"été\"", "maroc"})).getJSONArray("field_keywords");
        assertEquals("[{\"value\":\"maroc\"},{\"value\":\"l'\\\"été\\\"\"},{\"value\":\"maroc\"}]", keys.toString());
    }

    @Test
    public void languageCategoriesPickTermsAndSiteCodes() throws Exception {
        start();
        // Each case is a stored language, the expected first agency label and the expected first
        // rubrique label; "es" falls back to the French labels.
        String[][] cases = {{"ar", "لاماب", "سياسة"}, {"nl", "ⵍⴰⵎⴰⴱ", "Tasertit"}, {"es", "MAP Info", "Politique"}};
        for (String[] c : cases) {
            MapUser user = session().getMapUSer();
            user.setLanguage(c[0]);
            session().SaveUser(user);
            // es lists three agencies and the other languages two, so the row count is chosen per
            // case.
            RecyclerView fils = openList(R.id.nav_agencies, R.id.RecyclerViewFils, c[0].equals("es") ? 3 : 2);
            // c[0] as the message names the case that failed.
            assertEquals(c[0], c[1], label(fils, 0));
            assertEquals(c[0], c[2], label(openList(R.id.nav_rubriques, R.id.RecyclerViewRubrique, 3), 0));
        }
        // A stored "nl" is preselected as Amazigh on the language screen.
        MapUser user = session().getMapUSer();
        user.setLanguage("nl");
        session().SaveUser(user);
        open(R.id.nav_language);
        assertTrue(((RadioButton) view(R.id.radio_am)).isChecked());
        CommunicationManger cm = CommunicationManger.getInstance(app);
        // UpdateUserLanguage sends the site code, so "nl" becomes "am-ma" in langcode.
        cm.UpdateUserLanguage("nl");
        assertEquals("am-ma", serverUser().getJSONArray("langcode").getJSONObject(0).getString("value"));
        cm.UpdateUserLanguage("en-rUS");
        // "en-rUS" reaches the site as "en" in preferred_langcode.
        assertEquals("en", serverUser().getJSONArray("preferred_langcode").getJSONObject(0).getString("value"));
    }

    @Test
    public void passwordRulesStopBadChangesAndSiteRefusalsKeepTheSession() throws Exception {
        openAccount();
        type(R.id.edNouveauPass, "neuf1234");
        type(R.id.edConfirmationPass, "neuf1234");
        click(R.id.BtnAddUser);
        // With no old password the form sets an error on that field and sends nothing.
        assertEquals("L'ancien mot de passe est obligatoire", ((EditText) view(R.id.edAncienPass)).getError().toString());
        type(R.id.edAncienPass, "abonne123");
        type(R.id.edConfirmationPass, "neuf9999");
        click(R.id.BtnAddUser);
        // A mismatched confirmation is stopped on the form in the same way.
        assertEquals("La confirmation du mot de passe ne correspond pas", ((EditText) view(R.id.edConfirmationPass)).getError().toString());
        Thread.sleep(500);
        idle(100);
        // Neither failed attempt produced a snackbar, so no request reached the site, and the old
        // password still works on it.
        assertNull(snackbar());
        assertEquals("200", TestSupport.http("GET", "/user/3?_format=json", "abonne", "abonne123", null)[0]);
        // A wrong old password: the site refuses, an error shows and the session keeps its password.
        type(R.id.edAncienPass, "faux");
        type(R.id.edConfirmationPass, "neuf1234");
        click(R.id.BtnAddUser);
        TestSupport.waitFor("the error", () -> snackbar() != null);
        assertEquals("abonne123", session().getMapUSer().getPass());
        assertTrue(current() instanceof MonCompteFragment);
    }

    @Test
    public void keywordAndAlertSubscriptionsFollowTheLatestLists() throws Exception {
        SessionManager s = session();
        s.UpdateKeywords(new JSONArray("[{\"value\":\"maroc\"},{\"value\":\"sport\"}]"));
        // Keyword topics follow the latest list: replacing it drops "maroc" and adds "rabat".
        assertEquals(set(MD5_MAROC, MD5_SPORT), topics());
        s.UpdateKeywords(new JSONArray("[{\"value\":\"sport\"},{\"value\":\"rabat\"}]"));
        assertEquals(set(MD5_SPORT, MD5_RABAT), topics());
        s.setAlerts(new ArrayList<>(Arrays.asList(new TaxonomyClass(11), new TaxonomyClass(12))));
        // The second setAlerts call drops alert 11, and UpdateKeywords(null) clears the keyword
        // topics, leaving only "12".
        s.setAlerts(new ArrayList<>(Arrays.asList(new TaxonomyClass(12))));
        s.UpdateKeywords(null);
        assertEquals(set("12"), topics());
        // A save the site does not answer keeps the keywords and their topics.
        s.UpdateKeywords(new JSONArray("[{\"value\":\"maroc\"}]"));
        RecyclerView rv = openList(R.id.nav_keywords, R.id.notificationsRecyclerView, 1);
        ((EditText) rv.getChildAt(0).findViewById(R.id.notification_row_edittext)).setText("rabat");
        // The site is stopped before the save, so the request fails.
        TestSupport.stopSite();
        click(R.id.notificationsSaveButton);
        TestSupport.waitFor("the error", () -> snackbar() != null);
        assertEquals("Une erreur est survenue, réessayez plus tard", snackbar());
        // After the failure the alert topic and the old keyword topic both remain, and "rabat" was
        // not subscribed.
        assertEquals(set("12", MD5_MAROC), topics());
        assertTrue(current() instanceof NotificationsFragment);
    }

    /** Each language button keeps its own code; a stored site code "am-ma" preselects Amazigh. */
    @Test
    public void languageButtonsKeepTheirCodesAndAStoredAmMaIsAmazigh() throws Exception {
        MapUser user = session().getMapUSer();
        // A stored site code "am-ma" must preselect Amazigh as "nl" does.
        user.setLanguage("am-ma");
        session().SaveUser(user);
        open(R.id.nav_language);
        assertTrue(((RadioButton) view(R.id.radio_am)).isChecked());
        click(R.id.radio_es);
        // selectedLanguage follows the last radio button tapped.
        assertEquals("es", ((LangueFragment) current()).selectedLanguage);
        click(R.id.radio_en);
        click(R.id.LanguageValidBtn);
        TestSupport.waitFor("the restart", () -> shadowOf(app).getNextStartedActivity() != null);
        // English is kept as "en-rUS" in the session and sent as "en"; its agencies are 1, 2 and
        // 3.
        assertEquals("en-rUS", session().getMapUSer().getLanguage());
        assertEquals("en", serverUser().getJSONArray("langcode").getJSONObject(0).getString("value"));
        assertEquals("[1, 2, 3]", serverIds("field_agances"));
    }

    /** With no stored user, Validate starts nothing that needs one and leaves the screen usable. */
    @Test
    public void languageValidateWithNoStoredUserLeavesTheScreenUsable() throws Exception {
        start();
        // Leaves the activity running but removes the session user before the language screen
        // opens.
        session().RemoveMapUser();
        open(R.id.nav_language);
        TestSupport.waitFor("the choices", () -> view(R.id.GroupRadioLanguage).isShown());
        click(R.id.LanguageValidBtn);
        Thread.sleep(1000);
        idle(100);
        // The loading dialog must not be left open after Validate with no user.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(current() instanceof LangueFragment);
    }

    /** A save that the site refuses (password changed elsewhere) or that fails (site down) shows an error and stays. */
    @Test
    public void refusedOrFailedSavesShowAnErrorAndStay() throws Exception {
        openList(R.id.nav_rubriques, R.id.RecyclerViewRubrique, 3);
        // Changing the password on the site makes the app's next save, sent with the old password,
        // be refused.
        patchUser(newPass("abonne123", "autre123"));
        click(R.id.rubriqueValidBtn);
        TestSupport.waitFor("the error", () -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof RubriquesFragment);
        // Restores the password so the site accepts the later requests, including serverUser,
        // which uses the original one.
        assertEquals("200", TestSupport.http("PATCH", "/user/3?_format=json", "abonne", "autre123", newPass("autre123", "abonne123"))[0]);
        openList(R.id.nav_agencies, R.id.RecyclerViewFils, 3);
        TestSupport.stopSite();
        // Clears the earlier toast with the same text, so the wait sees only the toast from this
        // failed save.
        ShadowToast.reset();
        click(R.id.FilsValidBtn);
        TestSupport.waitFor("the error", () -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current() instanceof FilsFragment);
    }

    /** The site answers an empty agency list: the loading dialog closes. */
    @Test
    public void anEmptyAgencyListClosesTheLoadingDialog() throws Exception {
        start();
        TestSupport.stopSite();
        // After stopSite, this minimal server listens on port 8095, where the app's requests go,
        // and gives an empty field_agances for /user paths and an empty JSON array for everything
        // else.
        HttpServer site = HttpServer.create(new InetSocketAddress(8095), 0);
        site.createContext("/", x -> {
            byte[] b = (x.getRequestURI().getPath().startsWith("/user") ? "{\"field_agances\":[]}" : "[]").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        site.start();
        try {
            open(R.id.nav_agencies);
            RecyclerView rv = nav.findViewById(R.id.RecyclerViewFils);
            // An adapter set on the list shows the empty answer was handled.
            TestSupport.waitFor("the empty list", () -> rv.getAdapter() != null);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            site.stop(0);
        }
    }

    /** The activity goes while the agencies PATCH runs: its late result is dropped without a crash. */
    @Test
    public void agenciesSaveEndingAfterTheActivityIsGoneDoesNotCrash() throws Exception {
        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class).setup();
        nav = c.get();
        openList(R.id.nav_agencies, R.id.RecyclerViewFils, 3);
        TestSupport.stopSite();
        // Accepting the connection without ever replying keeps the agencies PATCH in flight.
        try (ServerSocket site = new ServerSocket(8095)) {
            view(R.id.FilsValidBtn).performClick();
            Socket patch = site.accept(); // held unanswered until the activity is gone
            // The activity is destroyed while the request is still pending.
            c.pause().stop().destroy();
            // Closing the socket makes the request fail only after the activity is gone.
            patch.close();
        }
        // Gives the late failure time to be delivered; the test passes if nothing throws.
        Thread.sleep(1000);
        idle(100);
    }

    // ---- helpers ----

    private SessionManager session() {
        return SessionManager.getInstance(app);
    }

    private void start() {
        // Builds the activity once; later calls reuse nav, so screens opened in one test share one
        // activity.
        if (nav == null) nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    private void open(int menuItem) {
        start();
        ((NavigationView) nav.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(menuItem, 0);
        idle(50);
    }

    private RecyclerView openList(int menuItem, int listId, int rows) throws Exception {
        open(menuItem);
        RecyclerView rv = nav.findViewById(listId);
        rows(rv, rows);
        return rv;
    }

    private void openAccount() throws Exception {
        open(R.id.nav_account);
        // Waits for the button to be enabled, which happens once the profile is on screen.
        TestSupport.waitFor("the account", () -> view(R.id.BtnAddUser).isEnabled());
    }

    private void rows(RecyclerView rv, int n) throws Exception {
        TestSupport.waitFor(n + " rows", () -> {
            // Idling inside the poll lets the layout run; the child count matching the item count
            // means every row is laid out, so getChildAt(i) is row i.
            idle(20);
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == n && rv.getChildCount() == n;
        });
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return nav.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Each click is followed by a short idle so the UI work it posts runs.
        idle(50);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void toggle(RecyclerView rv, int row) {
        // No idle here; states() idles before it reads the checkboxes.
        rv.getChildAt(row).findViewById(R.id.termCheckBox).performClick();
    }

    private Fragment current() {
        return nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout);
    }

    /** Waits for the news list to be back with its articles, and returns them. */
    private List<ArticleClass> home() throws Exception {
        // Ready once the news list is the current fragment and its adapter has at least one
        // article.
        TestSupport.waitFor("the news list", () -> {
            idle(20);
            RecyclerView rv = nav.findViewById(R.id.RecyclerViewArticle);
            return current() instanceof ListeNewsFragment && rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
        });
        return ((RecyclerViewAdapter) ((RecyclerView) nav.findViewById(R.id.RecyclerViewArticle)).getAdapter()).getArticles();
    }

    private static List<String> nids(List<ArticleClass> articles) {
        List<String> out = new ArrayList<>();
        for (ArticleClass a : articles) out.add(a.getNid());
        return out;
    }

    private String states(RecyclerView rv) {
        idle(50);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows are joined by spaces, each its label with "+" if checked and "-" if not, e.g.
            // "Politique+ Économie-".
            b.append(i > 0 ? " " : "").append(label(rv, i)).append(((CheckBox) rv.getChildAt(i).findViewById(R.id.termCheckBox)).isChecked() ? "+" : "-");
        }
        return b.toString();
    }

    private static String label(RecyclerView rv, int row) {
        return ((TextView) rv.getChildAt(row).findViewById(R.id.taxonomyterm)).getText().toString();
    }

    private static String keywords(RecyclerView rv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            b.append(i > 0 ? " " : "").append(((EditText) rv.getChildAt(i).findViewById(R.id.notification_row_edittext)).getText());
        }
        return b.toString();
    }

    private String texts(int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() > 0 ? " " : "").append(((TextView) view(id)).getText());
        return b.toString();
    }

    private String snackbar() {
        // Null when no snackbar is on screen; otherwise the snackbar's text.
        TextView t = nav.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private static String tids(List<TaxonomyClass> terms) {
        List<Integer> out = new ArrayList<>();
        for (TaxonomyClass t : terms) out.add(t.getTid());
        return out.toString();
    }

    private static JSONObject serverUser() throws Exception {
        // Reads user 3 with the original password, so it fails while another password is in force
        // on the site.
        return new JSONObject(TestSupport.http("GET", "/user/3?_format=json", "abonne", "abonne123", null)[1]);
    }

    private static String serverIds(String field) throws Exception {
        JSONArray a = serverUser().getJSONArray(field);
        List<Integer> out = new ArrayList<>();
        // Returns the target_id values of a reference field in site order, e.g. "[1, 2]".
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getInt("target_id"));
        return out.toString();
    }

    /** Changes the user on the site as another client would. */
    private static void patchUser(String body) throws Exception {
        assertEquals("200", TestSupport.http("PATCH", "/user/3?_format=json", "abonne", "abonne123", body)[0]);
    }

    private static String newPass(String existing, String value) {
        // The body the site accepts for a password change: the current password and the new one.
        return "{\"pass\":[{\"existing\":\"" + existing + "\",\"value\":\"" + value + "\"}]}";
    }

    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    private static Set<String> set(String... values) {
        // Set.equals ignores order, so a LinkedHashSet compares equal with the topics in any
        // order.
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    private static TaxonomyClass term(int tid, boolean checked) {
        TaxonomyClass t = new TaxonomyClass(tid);
        t.setChecked(checked);
        return t;
    }

    private static RubriquesFragment rubriques(int mode) {
        RubriquesFragment f = new RubriquesFragment();
        Bundle args = new Bundle();
        // The mode chooses which field getJsonBody writes (see
        // requestBodiesCarryOnlyWhatTheyShould).
        args.putInt(RubriquesFragment.FRAGMENTCONTEXTKEY, mode);
        f.setArguments(args);
        return f;
    }
}
