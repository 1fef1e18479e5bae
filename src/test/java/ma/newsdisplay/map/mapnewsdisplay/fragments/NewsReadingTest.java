/*
 * Drives the news list, article and search screens of NavigationActivity under Robolectric against
 * a local HTTP site that TestSupport starts fresh for each test with the subscriber data, then
 * checks what the screens show and which requests they send. Each test calls open(), which stores
 * the subscriber and builds the activity. It then alternates between TestSupport.waitFor, for
 * replies that arrive on background threads, and idle, which advances the paused main looper's
 * clock so posted UI work and timed polls run. publish and patchSubscriber change the site over
 * HTTP between steps, as another client would. The helpers read the adapter's data and the row
 * views by id and keep no state of their own.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ma.newsdisplay.map.mapnewsdisplay.CommunicationManger;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.TestSupport;
import ma.newsdisplay.map.mapnewsdisplay.activities.LoginActivity;
import ma.newsdisplay.map.mapnewsdisplay.activities.MainActivity;
import ma.newsdisplay.map.mapnewsdisplay.activities.NavigationActivity;
import ma.newsdisplay.map.mapnewsdisplay.adapters.RecyclerViewAdapter;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;
import ma.newsdisplay.map.mapnewsdisplay.model.TaxonomyClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news list, the article and the search, run in the shell against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsReadingTest {

    /**
     * The Robolectric application, used for the session singleton and for shadowOf(app) checks on
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resetting before the site starts keeps state held in singletons by an earlier test from
        // carrying over into this one.
        TestSupport.resetSingletons();
        TestSupport.startSite(TestSupport.SUBSCRIBER_DATA);
    }

    @After
    public void tearDown() throws Exception {
        // Frees the site for the next test's startSite;
        // searchAsksEachPageOnceAndOutlivesALateFailure has already stopped it by this point.
        TestSupport.stopSite();
    }

    /** Stores the subscriber (waiting until SaveUser has added the sid and uuid) and starts the shell (news list at the bottom). */
    private ActivityController<NavigationActivity> open(Intent intent) throws Exception {
        // Storing first means the activity finds a session user when it is built; setup() then
        // runs the whole create-to-resume sequence, so the list fragment is attached when this
        // returns.
        TestSupport.storeSubscriber("abonne", "abonne123", "fr");
        // intent may be null, in which case Robolectric builds a default launch intent for the
        // activity.
        return Robolectric.buildActivity(NavigationActivity.class, intent).setup();
    }

    /**
     * Looked up on every call because showing another ListeNewsFragment (agency tap, back,
     * recreate) puts a new RecyclerView on screen, so a held reference would point at the old one.
     */
    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.RecyclerViewArticle);
    }

    private static List<ArticleClass> items(RecyclerView rv) {
        // This is the loaded data, not the visible rows: it grows as pages are appended, and it
        // can hold more items than there are laid-out children.
        return ((RecyclerViewAdapter) rv.getAdapter()).getArticles();
    }

    private static List<String> nids(RecyclerView rv) {
        // Used to compare order, and with distinct() to catch a page that was appended twice.
        return items(rv).stream().map(ArticleClass::getNid).collect(Collectors.toList());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view finds ids in whichever fragment currently fills the
        // window.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String publish(String title, int agence, String extra) throws Exception {
        // Sent without credentials (both nulls); extra is inserted inside the JSON object after
        // field_agence, so it must begin with a comma, e.g. ",\"field_rubriques\":[12]".
        String[] r = TestSupport.http("POST", "/node?_format=json", null, null, "{\"title\":\"" + title
                + "\",\"body\":\"Corps\",\"langcode\":\"fr\",\"field_agence\":" + agence + extra + "}");
        // r[1] is the reply body and r[0] the status; the new node's id is read from nid[0].value
        // and returned as a string so it compares directly with ArticleClass.getNid().
        return String.valueOf(new JSONObject(r[1]).getJSONArray("nid").getJSONObject(0).getInt("value"));
    }

    /** Changes the subscriber on the site, as another client would. */
    private static void patchSubscriber(String body) throws Exception {
        // Patches user 3 with the subscriber's own credentials; asserting "200" here makes a
        // refused patch fail at this step rather than as a confusing later mismatch.
        assertEquals("200", TestSupport.http("PATCH", "/user/3?_format=json", "abonne", "abonne123", body)[0]);
    }

    /** The article's title is on screen, not hidden by the loading overlay. */
    private static void assertShownAboveOverlay(View article) {
        // isShown() is true only when the view and all its ancestors are visible, so both checks
        // together show the header is reachable and the overlay is out of the way.
        assertTrue(article.findViewById(R.id.header_news).isShown());
        assertFalse(article.findViewById(R.id.progressContainer).isShown());
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward and runs every task due in that span; idle(10000)
        // is what fires the list's 10-second poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Item 1: first page with count and clock, rows with label, slugline and date, next page on scroll, agency filter by a tap. */
    @Test
    public void newsListShowsPagesOnScrollAndFiltersByTappedAgency() throws Exception {
        NavigationActivity nav = open(null).get();
        RecyclerView rv = list(nav);
        // The count label reports 13, the subscriber's total, while only the first page of 10 is
        // loaded.
        TestSupport.waitFor("first page and count", () -> items(rv).size() == 10 && text(nav, R.id.txtlisteCount).equals("13"));
        // Lets the RecyclerView lay out its rows so getChildAt returns views.
        idle(100);
        assertTrue(text(nav, R.id.txtlisteDate).matches("\\d\\d:\\d\\d"));
        View top = rv.getChildAt(0);
        assertEquals("Conseil de gouvernement : nouvelles mesures", text(top, R.id.header_news));
        assertEquals("Politique", text(top, R.id.slugTextView));
        assertEquals("MAP Info", text(top, R.id.txtfield_agence));
        // For today's article the row shows only the time, which is what substring(9) keeps of the
        // created string.
        assertEquals(items(rv).get(0).getCreated().substring(9), text(top, R.id.txtcreated)); // today: HH:mm

        // A scroll far past the end reaches the last row and makes the list ask for the next page;
        // 13 is 10 plus the 3 remaining articles.
        rv.scrollBy(0, 100000);
        TestSupport.waitFor("next page", () -> items(rv).size() == 13);
        // Brings row 12 on screen so the last laid-out child is that article.
        rv.scrollToPosition(12);
        idle(100);
        View last = rv.getChildAt(rv.getChildCount() - 1);
        assertEquals("Le Maroc renforce sa coopération avec l'Afrique de l'Ouest", text(last, R.id.header_news));
        // For an article from another day the row shows day and month, the first five characters
        // of created.
        assertEquals(items(rv).get(12).getCreated().substring(0, 5), text(last, R.id.txtcreated)); // other day: dd/MM

        // Tapping the agency label replaces the list with one filtered on that agency; the
        // expected nids are that agency's articles, newest first.
        last.findViewById(R.id.txtfield_agence).performClick();
        idle(100);
        // Re-read after the tap, since the filtered list is a new RecyclerView.
        RecyclerView filtered = list(nav);
        TestSupport.waitFor("agency list", () -> items(filtered).size() > 0);
        assertEquals(Arrays.asList("141", "128", "119", "110", "101"), nids(filtered));
    }

    /** Paging index and filter URL: a filtered list (agency name with a space) asks page=1 after page 0, and an empty page does not advance. */
    @Test
    public void filteredListPagesOnItsOwnQueryAndStopsAtTheEnd() throws Exception {
        // Eight more articles for agency 3 make its filtered list span two pages, 10 then 2.
        for (int i = 0; i < 8; i++) {
            publish("Sport " + i, 3, "");
        }
        NavigationActivity nav = open(null).get();
        TestSupport.waitFor("first page", () -> items(list(nav)).size() == 10);
        idle(100);
        // The first row's agency is the one whose name contains a space, as the assertion on "MAP
        // Sport" shows.
        list(nav).getChildAt(0).findViewById(R.id.txtfield_agence).performClick();
        idle(100);
        RecyclerView rv = list(nav);
        TestSupport.waitFor("agency list", () -> items(rv).size() == 10);
        rv.scrollBy(0, 100000);
        TestSupport.waitFor("agency next page", () -> items(rv).size() == 12);
        // Twelve distinct nids show that page 1 did not repeat page 0.
        assertEquals(12, nids(rv).stream().distinct().count());
        assertTrue(items(rv).stream().allMatch(a -> a.getField_agence().equals("MAP Sport")));

        ListeNewsFragment f = (ListeNewsFragment) nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout);
        View progress = nav.findViewById(R.id.paginationProgress);
        // Scrolling back a little and then to the end again triggers another end-of-list load,
        // this time for page 2, which holds nothing.
        rv.scrollBy(0, -50);
        rv.scrollBy(0, 100000);
        // Checked right after the scroll, before any reply, so a visible spinner shows the request
        // was sent.
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.waitFor("empty page answered", () -> progress.getVisibility() == View.GONE);
        // pageindex is the next page to ask for: after pages 0 and 1 it is 2, and the empty answer
        // leaves it at 2 and adds no rows.
        assertEquals(2, f.pageindex);
        assertEquals(12, items(rv).size());
    }

    /** Saved rubriques use /api/home/rubrique; a swipe refresh reloads every page loaded; an empty answer shows "no content". */
    @Test
    public void rubriqueListRefreshesAndShowsNoContentWhenEmpty() throws Exception {
        // The site and the session are both given rubrique 12, so the list built by open() finds a
        // saved rubrique.
        patchSubscriber("{\"field_rubriques\":[{\"target_id\":12}]}");
        TaxonomyClass eco = new TaxonomyClass(12);
        eco.setName("Économie");
        SessionManager.getInstance(app).setTerms(new ArrayList<>(Arrays.asList(eco)));
        // Two more tagged articles make the rubrique list 11 long, 10 on page 0 and 1 on page 1.
        publish("Marché 1", 2, ",\"field_rubriques\":[12]");
        publish("Marché 2", 2, ",\"field_rubriques\":[12]");
        ActivityController<NavigationActivity> controller = open(null);
        NavigationActivity nav = controller.get();
        RecyclerView rv = list(nav);
        TestSupport.waitFor("rubrique list", () -> items(rv).size() == 10);
        rv.scrollBy(0, 100000);
        TestSupport.waitFor("next page", () -> items(rv).size() == 11);
        assertTrue(items(rv).stream().allMatch(a -> a.getField_rubriques().contains("12")));

        // Published after both pages are loaded; the refresh must bring it to the top.
        String nid = publish("Marché 3", 2, ",\"field_rubriques\":[12]");
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test call onRefresh() as a swipe would, without simulating the
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout swipe = nav.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Twelve items means both loaded pages were fetched again, not just page 0.
        TestSupport.waitFor("refreshed list", () -> items(rv).size() == 12 && !swipe.isRefreshing());
        assertEquals(nid, items(rv).get(0).getNid());
        // Takes the first activity off screen before a second one is built on the same session.
        controller.pause().stop();

        // With agency 4 as the only agency, the rubrique list has no articles in this data, so the
        // new activity must show its empty state.
        patchSubscriber("{\"field_agances\":[{\"target_id\":4}]}");
        NavigationActivity empty = open(null).get();
        TestSupport.waitFor("no content", () -> empty.findViewById(R.id.noContentFoundMessage).getVisibility() == View.VISIBLE);
        assertEquals(0, items(list(empty)).size());
    }

    /** New-article detection on the 10 s poll: swapped in while the top is visible, offered by the button otherwise. */
    @Test
    public void newerArticleSwapsInAtTopOrShowsTheButton() throws Exception {
        NavigationActivity nav = open(null).get();
        RecyclerView rv = list(nav);
        View button = nav.findViewById(R.id.showNewsButton);
        TestSupport.waitFor("first page", () -> items(rv).size() == 10);
        // Published while the top of the list is on screen; idle(10000) lets the next poll find
        // it, and the list is expected to swap it in without the button.
        String first = publish("Dernière minute", 1, "");
        idle(10000);
        TestSupport.waitFor("swapped in", () -> items(rv).get(0).getNid().equals(first));
        assertEquals(View.GONE, button.getVisibility());

        idle(100);
        // Moves the top off screen; 14 is the 11 articles of page 0 plus the 3 on page 1.
        rv.scrollBy(0, 100000);
        TestSupport.waitFor("page 2", () -> items(rv).size() == 14);
        // Published while the top is hidden, so this time the poll should only offer it through
        // the button.
        String second = publish("Encore une", 2, "");
        idle(10000);
        ListeNewsFragment news = (ListeNewsFragment) nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout);
        // A poll sent before the publication may show the button first; wait for the one that holds it.
        TestSupport.waitFor("new articles button", () -> button.getVisibility() == View.VISIBLE
                && !news.newdata.isEmpty() && second.equals(news.newdata.get(0).getNid()));
        // The list keeps its old top until the button is tapped.
        assertEquals(first, items(rv).get(0).getNid());
        button.performClick();
        assertEquals(second, items(rv).get(0).getNid());
        assertEquals(View.GONE, button.getVisibility());
        // The swapped-in list is the polled first page: the next scroll loads page 2 again.
        idle(100);
        rv.scrollBy(0, 100000);
        // After the swap the list holds the polled first page only, so the next scroll loads page
        // 2 again: 10 plus the remaining 5 of the 15 articles.
        TestSupport.waitFor("page 2 after the swap", () -> items(rv).size() == 15);
    }

    /** Single device: a new login elsewhere (sid changed) logs out and restarts the app; a rejected password (403) goes to login. */
    @Test
    public void changedSidOrRejectedCredentialsLogOut() throws Exception {
        // Makes sure an instance id exists, so the later wait can see it being deleted.
        FirebaseInstanceId.getInstance().getId();
        ActivityController<NavigationActivity> first = open(null);
        assertTrue(SessionManager.getInstance(app).getMapUSer().getLastlogin() != null);
        // A new login for the same account on the site changes its session id; the next 10-second
        // poll must notice and log this device out.
        TestSupport.http("POST", "/user/login?_format=json", null, null, "{\"name\":\"abonne\",\"pass\":\"abonne123\"}");
        idle(10000);
        TestSupport.waitFor("logged out", () -> SessionManager.getInstance(app).getMapUSer() == null);
        assertTrue(first.get().isFinishing());
        TestSupport.waitFor("instance id deleted", () -> !FirebaseInstanceId.getInstance().hasId());
        // Only MainActivity is started, which the doc comment calls the restart.
        assertEquals(Arrays.asList(MainActivity.class.getName()), TestSupport.startedActivities());
        first.pause().stop();

        ActivityController<NavigationActivity> second = open(null);
        TestSupport.waitFor("count", () -> text(second.get(), R.id.txtlisteCount).equals("13"));
        // Changing the password on the site makes the app's next polled request fail with 403;
        // this case must send the user to LoginActivity instead.
        patchSubscriber("{\"pass\":[{\"existing\":\"abonne123\",\"value\":\"autre\"}]}");
        idle(10000);
        TestSupport.waitFor("logged out", () -> SessionManager.getInstance(app).getMapUSer() == null);
        assertTrue(second.get().isFinishing());
        TestSupport.waitFor("instance id deleted", () -> !FirebaseInstanceId.getInstance().hasId());
        assertEquals(Arrays.asList(LoginActivity.class.getName()), TestSupport.startedActivities());
    }

    /** A request sent through exucteRequest carries the session user's Basic credentials. */
    @Test
    public void exucteRequestSendsTheUsersCredentials() throws Exception {
        TestSupport.storeSubscriber("abonne", "abonne123", "fr");
        // A one-element array lets both lambdas write the result; the error branch also writes, so
        // the wait ends on failure and the assertion shows the error text.
        String[] reply = new String[1];
        CommunicationManger.getInstance(app).exucteRequest(CommunicationManger.METHODE_GET, TestSupport.SITE + "/api/user?_format=json",
                response -> reply[0] = response, error -> reply[0] = "error " + error);
        TestSupport.waitFor("the reply", () -> reply[0] != null);
        // The name in the reply belongs to the stored user, which is how the test sees that the
        // stored credentials were sent.
        assertEquals("abonne", new JSONArray(reply[0]).getJSONObject(0).getString("name"));
    }

    /** Item 2: an article opened from the list shows its fields; Share opens a chooser with the title and body. */
    @Test
    public void articleFromListShowsItAndShares() throws Exception {
        NavigationActivity nav = open(null).get();
        TestSupport.waitFor("first page", () -> items(list(nav)).size() == 10);
        idle(100);
        ArticleClass a = items(list(nav)).get(0);
        // Clicking the title opens the article in the list screen's ListeFragement container.
        list(nav).getChildAt(0).findViewById(R.id.header_news).performClick();
        idle(100);
        Fragment f = nav.getSupportFragmentManager().findFragmentById(R.id.ListeFragement);
        assertTrue(f instanceof ArticleNewsFragment);
        View v = f.getView();
        assertEquals("Conseil de gouvernement : nouvelles mesures", text(v, R.id.header_news));
        assertShownAboveOverlay(v);
        assertEquals("Détails de l'article 13.\nSource : MAP", text(v, R.id.txtbody_aa));
        assertEquals("Politique", text(v, R.id.slugTextView));
        assertEquals("MAP", text(v, R.id.txtfield_agence));
        assertEquals(a.getCreated().substring(9), text(v, R.id.txtcreated));

        v.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser; getNextStartedActivity takes it from Robolectric's record of
        // started intents.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the body.
        assertEquals(a.getTitle() + "\n\nDétails de l'article 13.\nSource : MAP", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Item 2: opened with a nid it fetches /api/article_by_id; an unknown nid shows the error and the retry button, which retries. */
    @Test
    public void articleByNidShowsErrorThenRetries() throws Exception {
        // These extras open the article screen as a notification would, with a nid no node has
        // yet, so the first fetch fails.
        Intent intent = new Intent(app, NavigationActivity.class)
                .putExtra(ArticleNewsFragment.SOURCE_DE_DONNES_KEY, ArticleNewsFragment.SOURCE_DE_DONNES_NOTIFICATION)
                .putExtra("nid", "142");
        NavigationActivity nav = open(intent).get();
        Fragment f = nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout);
        assertTrue(f instanceof ArticleNewsFragment);
        View v = f.getView();
        View retry = v.findViewById(R.id.tryAgainBtnArticle);
        TestSupport.waitFor("error state", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_server), text(v, R.id.articleTextError));

        // The next published node is given nid 142, so the same nid now exists when retry is
        // pressed.
        assertEquals("142", publish("Article publié", 1, ""));
        retry.performClick();
        // The progress overlay gone means the retried fetch has finished.
        TestSupport.waitFor("article", () -> v.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
        assertEquals("Article publié", text(v, R.id.header_news));
        assertEquals("MAP Info", text(v, R.id.txtfield_agence));
    }

    /** Item 3: a title word gives its articles and count, paged on scroll; a new word restarts; an empty field sends nothing; a title opens the article. */
    @Test
    public void searchPagesRestartsAndOpensArticle() throws Exception {
        NavigationActivity nav = open(null).get();
        ((NavigationView) nav.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_search, 0);
        idle(100);
        EditText field = nav.findViewById(R.id.etRecherche);
        RecyclerView rv = nav.findViewById(R.id.RecyclerViewRecherche);
        View progress = nav.findViewById(R.id.progressBarSearch);
        field.setText("le");
        // onEditorAction with IME_ACTION_SEARCH runs the field's action as the keyboard's Search
        // key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // On this screen the count label follows the loaded results (10, then 11) rather than a
        // server total.
        TestSupport.waitFor("results", () -> text(nav, R.id.txtListeCount).equals("10"));
        assertTrue(items(rv).stream().allMatch(a -> a.getTitle().toLowerCase().contains("le")));
        idle(100);
        rv.scrollBy(0, 100000);
        TestSupport.waitFor("next page", () -> text(nav, R.id.txtListeCount).equals("11"));

        field.setText("derby");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A count of 1 rather than 12 shows the new word started a fresh result list instead of
        // appending.
        TestSupport.waitFor("new word", () -> text(nav, R.id.txtListeCount).equals("1"));
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With an empty field the progress bar never appears, showing no request is sent.
        assertEquals(View.GONE, progress.getVisibility());

        idle(100);
        rv.getChildAt(0).findViewById(R.id.header_news).performClick();
        idle(100);
        Fragment f = nav.getSupportFragmentManager().findFragmentById(R.id.RechercheFragment);
        assertTrue(f instanceof ArticleNewsFragment);
        assertEquals("Le Raja remporte le derby", text(f.getView(), R.id.header_news));
        assertShownAboveOverlay(f.getView());
        assertEquals("MAP Sport", text(f.getView(), R.id.txtfield_agence));
    }

    /** A user's swipe: the spinner comes on, then the listener runs. */
    private static void swipe(SwipeRefreshLayout swipe) throws Exception {
        // A real swipe turns the spinner on before calling the listener; the tests depend on
        // isRefreshing() going back to false as the sign that the refresh has finished.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** A swipe refresh refetches every page loaded though the poll fires meanwhile; a page emptied on the site ends it. */
    @Test
    public void refreshChainOutlastsThePollAndEndsAtAnEmptyPage() throws Exception {
        NavigationActivity nav = open(null).get();
        RecyclerView rv = list(nav);
        TestSupport.waitFor("first page", () -> items(rv).size() == 10);
        idle(100);
        rv.scrollBy(0, 100000);
        TestSupport.waitFor("page 2", () -> items(rv).size() == 13);
        ListeNewsFragment news = (ListeNewsFragment) nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout);
        SwipeRefreshLayout swipe = nav.findViewById(R.id.swipeRefreshLayout);
        // Starts the refresh chain over both loaded pages.
        swipe(swipe);
        // Runs the poll task at once, in the middle of the refresh, to check the two don't
        // interleave.
        news.task.run();
        TestSupport.waitFor("refreshed", () -> !swipe.isRefreshing());
        // Gives any late reply time to arrive, then idle delivers it; the list must still hold
        // exactly 13.
        Thread.sleep(500);
        idle(100);
        assertEquals(13, items(rv).size());

        // With agencies 1 and 2 only, page 0 holds 9 articles and page 1 is empty, so the refresh
        // must stop there with 9 items and pageindex 1.
        patchSubscriber("{\"field_agances\":[{\"target_id\":1},{\"target_id\":2}]}");
        swipe(swipe);
        TestSupport.waitFor("refreshed up to the emptied page", () -> !swipe.isRefreshing());
        assertEquals(9, items(rv).size());
        assertEquals(1, news.pageindex);
    }

    /** Shows a news list with these arguments above the current screen, as the agency tap does. */
    private static RecyclerView showList(NavigationActivity nav, String filter, String searchKey) {
        // The argument keys filterAgency and SearchKey are those ListeNewsFragment reads; a null
        // value leaves that argument unset in effect.
        Bundle args = new Bundle();
        args.putString("filterAgency", filter);
        args.putString("SearchKey", searchKey);
        ListeNewsFragment f = new ListeNewsFragment();
        f.setArguments(args);
        // Keeps the activity's own filter in step with the fragment's, as the agency tap does.
        nav.setFilterAgency(filter);
        nav.getSupportFragmentManager().beginTransaction().replace(R.id.navigationFrameLayout, f).addToBackStack(null).commit();
        // Runs the commit at once so the new fragment's RecyclerView exists before list(nav) looks
        // it up.
        nav.getSupportFragmentManager().executePendingTransactions();
        return list(nav);
    }

    /** With an empty filter, or a search key and a filter, the next page loads once, also when the user scrolls on meanwhile. */
    @Test
    public void listArgumentsLoadEachNextPageOnce() throws Exception {
        // Eight more agency-3 articles bring the total to 21, so an unfiltered list has full pages
        // of 10 and 10.
        for (int i = 0; i < 8; i++) {
            publish("Sport " + i, 3, "");
        }
        NavigationActivity nav = open(null).get();
        TestSupport.waitFor("first page", () -> items(list(nav)).size() == 10);
        RecyclerView rv = showList(nav, "", null);
        TestSupport.waitFor("list with an empty filter", () -> items(rv).size() == 10);
        idle(100);
        // End, back a little, end again: the second end-of-list event comes while page 2 is still
        // in flight and must not ask for it a second time.
        rv.scrollBy(0, 100000);
        rv.scrollBy(0, -50);
        rv.scrollBy(0, 100000);
        TestSupport.waitFor("its page 2", () -> items(rv).size() == 20);
        // Leaves time for a duplicate reply to arrive before checking that there are 20 items, all
        // distinct.
        Thread.sleep(1000);
        idle(100);
        assertEquals(20, nids(rv).stream().distinct().count());
        assertEquals(20, items(rv).size());

        RecyclerView both = showList(nav, "MAP Sport", "derby");
        TestSupport.waitFor("filtered list", () -> items(both).size() == 10);
        idle(100);
        both.scrollBy(0, 100000);
        // Waits for at least 12 so that a duplicate page is not missed; the exact 12 after the
        // extra wait shows page 2 was appended once.
        TestSupport.waitFor("its page 2", () -> items(both).size() >= 12);
        Thread.sleep(1000);
        idle(100);
        assertEquals(12, items(both).size());
    }

    /** Back on the list after an agency list, the next page is page 1; an agency list rebuilt with its activity keeps its filter. */
    @Test
    public void rebuiltListsKeepTheirPagesAndFilter() throws Exception {
        ActivityController<NavigationActivity> controller = open(null);
        NavigationActivity nav = controller.get();
        // Round 0 opens an agency list and goes back; round 1 repeats on the restored list, which
        // must load page 1 again (13 distinct) and not skip past it.
        for (int round = 0; round < 2; round++) {
            RecyclerView rv = list(nav);
            TestSupport.waitFor("first page", () -> items(rv).size() == 10);
            idle(100);
            rv.scrollBy(0, 100000);
            TestSupport.waitFor("page 2", () -> items(rv).size() == 13);
            assertEquals(13, nids(rv).stream().distinct().count());
            rv.scrollToPosition(12);
            idle(100);
            rv.getChildAt(rv.getChildCount() - 1).findViewById(R.id.txtfield_agence).performClick();
            idle(100);
            TestSupport.waitFor("agency list", () -> items(list(nav)).size() == 5);
            if (round == 0) {
                // Back is pressed only in round 0, so after round 1 the agency list stays open for
                // recreate().
                nav.onBackPressed();
            }
        }
        // recreate() destroys and rebuilds the activity; the rebuilt agency list must still carry
        // its filter and show the same nids.
        NavigationActivity rebuilt = controller.recreate().get();
        TestSupport.waitFor("rebuilt agency list", () -> items(list(rebuilt)).size() > 0);
        assertEquals(Arrays.asList("141", "128", "119", "110", "101"), nids(list(rebuilt)));
    }

    /** Leaving an Amazighe article while its reload is in flight: no crash, and its clock thread ends. */
    @Test
    public void articleLeftWhileLoadingStopsItsClock() throws Exception {
        // The unknown nid 142 brings the article screen to its error state first.
        Intent intent = new Intent(app, NavigationActivity.class)
                .putExtra(ArticleNewsFragment.SOURCE_DE_DONNES_KEY, ArticleNewsFragment.SOURCE_DE_DONNES_NOTIFICATION)
                .putExtra("nid", "142");
        NavigationActivity nav = open(intent).get();
        ArticleNewsFragment f = (ArticleNewsFragment) nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout);
        View retry = f.getView().findViewById(R.id.tryAgainBtnArticle);
        TestSupport.waitFor("error state", () -> retry.getVisibility() == View.VISIBLE);
        // A node in langcode am-ma and without an agency, so the retry loads that language's
        // article.
        TestSupport.http("POST", "/node?_format=json", null, null, "{\"title\":\"Tamurt\",\"body\":\"Awal\",\"langcode\":\"am-ma\"}");
        // Held before leaving so the thread can be checked after the fragment has gone.
        Thread clock = f.clockThread;
        assertTrue(clock.isAlive());
        // Retry and then back before the reply arrives, so the load finishes after the screen has
        // been left.
        retry.performClick();
        nav.onBackPressed();
        Thread.sleep(1000);
        idle(100);
        // join waits up to 2 s for the thread to end before isAlive is checked.
        clock.join(2000);
        assertFalse(clock.isAlive());
    }

    /** Scrolling on while a result page loads asks for it once, so no page is skipped; a search failing after the screen is left is ignored. */
    @Test
    public void searchAsksEachPageOnceAndOutlivesALateFailure() throws Exception {
        // Twenty-one matching titles give three result pages: 10, 10 and 1.
        for (int i = 0; i < 21; i++) {
            publish("Zeta " + i, 1, "");
        }
        NavigationActivity nav = open(null).get();
        ((NavigationView) nav.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_search, 0);
        idle(100);
        EditText field = nav.findViewById(R.id.etRecherche);
        RecyclerView rv = nav.findViewById(R.id.RecyclerViewRecherche);
        field.setText("zeta");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor("results", () -> text(nav, R.id.txtListeCount).equals("10"));
        idle(100);
        rv.scrollBy(0, 100000);
        rv.scrollBy(0, -50);
        rv.scrollBy(0, 100000);
        // Twenty after the double scroll means page 2 was asked once; the final 21 shows that page
        // 3 was not skipped.
        TestSupport.waitFor("page 2", () -> text(nav, R.id.txtListeCount).equals("20"));
        Thread.sleep(1000);
        idle(100);
        rv.scrollBy(0, 100000);
        TestSupport.waitFor("page 3", () -> text(nav, R.id.txtListeCount).equals("21"));

        // With the site stopped the next search fails, and back is pressed before the failure
        // arrives; the test passes if that late failure causes no crash and the news list is back.
        TestSupport.stopSite();
        field.setText("maroc");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        nav.onBackPressed();
        Thread.sleep(1000);
        idle(100);
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout) instanceof ListeNewsFragment);
    }
}
