/*
 * Opens NavigationActivity as a logged-in subscriber and checks its menu, its agency filter and
 * both ways of logging out. setUp restarts the local site, stores the subscriber through it, makes
 * sure a Firebase instance id exists and marks the app as opened before, all before the activity
 * is built, because the activity reads that stored state at startup. The helpers idle the main
 * Looper before reading the fragment in navigationFrameLayout. The log-out checks wait for the
 * instance id to be deleted, then count the activities that were started.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.TestSupport;
import ma.newsdisplay.map.mapnewsdisplay.adapters.RecyclerViewAdapter;
import ma.newsdisplay.map.mapnewsdisplay.fragments.AbonnementFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.FilsFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.LangueFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.ListeNewsFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.MesAlertesFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.MonCompteFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.NotificationsFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.PhotosFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.RechercheFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.RubriquesFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.SonoresFragment;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private NavigationActivity nav;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.startSite(TestSupport.SUBSCRIBER_DATA);
        TestSupport.storeSubscriber("abonne", "abonne123", "fr");
        // getId creates an instance id, which the log-out checks later expect to be deleted.
        FirebaseInstanceId.getInstance().getId();
        // getInstance(null) relies on the singleton already created with the application by
        // storeSubscriber.
        SessionManager.getInstance(null).setIsNotFirstOpen(true);
        nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopSite();
    }

    /**
     * Idling first lets pending fragment transactions commit before the lookup.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout);
    }

    /**
     * Selects the menu entry as the drawer would, then requires the given fragment class, resumed.
     */
    private Fragment open(int menuId, Class<?> expected) throws InterruptedException {
        NavigationView menu = nav.findViewById(R.id.navigationView);
        menu.getMenu().performIdentifierAction(menuId, 0);
        // Look at the screen a moment, as a user would, so its own requests are answered before leaving it.
        long end = System.currentTimeMillis() + 600;
        // Idles again and again for 600 ms, because replies from the site's thread can arrive
        // after one idle pass has already returned.
        while (System.currentTimeMillis() < end) {
            shown();
            Thread.sleep(20);
        }
        Fragment f = shown();
        assertEquals(expected, f.getClass());
        assertTrue(f.isResumed());
        return f;
    }

    /** Every menu entry opens its screen with the arguments that screen reads. */
    @Test
    public void menuOpensEveryScreen() throws Exception {
        // The first screen has no arguments; the news screen reopened at the end must have none
        // either.
        assertNull(shown().getArguments());
        Bundle search = open(R.id.nav_search, RechercheFragment.class).getArguments();
        // A missing bundle and an empty search key both mean that no search has been made yet.
        assertTrue(search == null || "".equals(search.getString(RechercheFragment.SearchKey)));
        // Rubriques and alerts share one fragment class, told apart by the int stored under
        // FRAGMENTCONTEXTKEY.
        assertEquals(RubriquesFragment.FRAGMENTCONTEXTRUB, open(R.id.nav_rubriques, RubriquesFragment.class).getArguments().getInt(RubriquesFragment.FRAGMENTCONTEXTKEY));
        assertEquals(RubriquesFragment.FRAGMENTCONTEXTALT, open(R.id.nav_alerts, RubriquesFragment.class).getArguments().getInt(RubriquesFragment.FRAGMENTCONTEXTKEY));
        open(R.id.nav_agencies, FilsFragment.class);
        open(R.id.nav_language, LangueFragment.class);
        open(R.id.nav_account, MonCompteFragment.class);
        open(R.id.nav_keywords, NotificationsFragment.class);
        open(R.id.nav_photos, PhotosFragment.class);
        open(R.id.nav_sonores, SonoresFragment.class);
        open(R.id.nav_mes_alertes, MesAlertesFragment.class);
        open(R.id.nav_abonnement, AbonnementFragment.class);
        assertNull(open(R.id.nav_news, ListeNewsFragment.class).getArguments());
        // Switching screens adds no back-stack entries.
        assertEquals(0, nav.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** displaySelectedScreen(SCREEN_NEWS, agency) shows the news list of that agency only. */
    @Test
    public void newsFilteredByAgency() throws Exception {
        // Called directly, without the menu; the agency name must reach the fragment as its
        // "filterAgency" argument.
        nav.displaySelectedScreen(NavigationActivity.SCREEN_NEWS, "MAP Eco");
        Fragment f = shown();
        assertEquals(ListeNewsFragment.class, f.getClass());
        assertEquals("MAP Eco", f.getArguments().getString("filterAgency"));
        RecyclerView list = f.getView().findViewById(R.id.RecyclerViewArticle);
        // The loop below would pass on an empty list, so the wait first requires at least one
        // article.
        TestSupport.waitFor("the filtered list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<ArticleClass> articles = ((RecyclerViewAdapter) list.getAdapter()).getArticles();
        for (ArticleClass a : articles) {
            assertEquals("MAP Eco", a.getField_agence());
        }
    }

    /**
     * Shared by both log-out paths; from is the activity that must close.
     */
    private void assertLoggedOut(NavigationActivity from) throws Exception {
        // The instance id is deleted some time after log-out, so it is polled.
        TestSupport.waitFor("the instance id deleted", () -> !FirebaseInstanceId.getInstance().hasId());
        assertNull(SessionManager.getInstance(from).getMapUSer());
        // Log-out also resets the first-open flag.
        assertFalse(SessionManager.getInstance(from).isNotFirstOpen());
        assertTrue(from.isFinishing());
        // Exactly one: a second reply would start a second login screen.
        assertEquals(Arrays.asList(LoginActivity.class.getName()), TestSupport.startedActivities());
    }

    /** Log out from the menu, and on a 403 from /api/total-posts (the stored password is no longer the site's). */
    @Test
    public void logOutFromMenuAndOnForbiddenCount() throws Exception {
        ((NavigationView) nav.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertLoggedOut(nav);

        // Same uid and name as the subscriber on the site but another password, so the site
        // answers its requests with 403.
        MapUser stale = new MapUser(3, "abonne", "abonne", "changed-elsewhere", "fr");
        stale.setAbonne(true);
        SessionManager.getInstance(null).SaveUser(stale);
        // Creates a new instance id, because the first log-out deleted it and its deletion is
        // checked again.
        FirebaseInstanceId.getInstance().getId();
        SessionManager.getInstance(null).setIsNotFirstOpen(true);
        // Building a new activity sends the count request; the 403 reply must log out exactly as
        // the menu did.
        assertLoggedOut(Robolectric.buildActivity(NavigationActivity.class).setup().get());
    }
}
