/*
 * Checks where the splash screen MainActivity hands over, and what NavigationActivity does next
 * depending on the stored session user. Both tests clear the singletons first. The second test
 * also runs the local site and stores a subscriber through TestSupport; tearDown stops the site,
 * and stopSite does nothing if no site was started. Time is advanced with idleFor on the main
 * Looper instead of waiting four real seconds.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.adapters.RecyclerViewAdapter;
import ma.newsdisplay.map.mapnewsdisplay.fragments.ListeNewsFragment;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;

import ma.newsdisplay.map.mapnewsdisplay.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopSite();
    }

    /** With no one logged in (or no subscriber), the splash hands over after 4 s and the login screen shows. */
    @Test
    public void splashLeadsToLoginWhenNoUserIsStored() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the Looper clock forward 4 s, which runs the delayed hand-over at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no user, the splash still opens NavigationActivity; the redirect to login comes
        // from NavigationActivity.
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building it from the splash's own intent repeats the real launch.
        ActivityController<NavigationActivity> nav = Robolectric.buildActivity(NavigationActivity.class, next).setup();
        Intent login = shadowOf(nav.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(LoginActivity.class, login).setup().get().findViewById(
                R.id.btnLoginL).isShown());

        // A stored user without the subscriber role is sent there too.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).SaveUser(new MapUser(2, "lecteur", "lecteur", "lecteur123", "fr"));
        // A second NavigationActivity from the same intent, now with a non-subscriber saved
        // directly through SaveUser and no site running.
        nav = Robolectric.buildActivity(NavigationActivity.class, next).setup();
        assertEquals(LoginActivity.class.getName(), shadowOf(nav.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** With a stored subscriber, the splash takes the site's language (am-ma is "nl" in the app), then the news list shows. */
    @Test
    public void splashRefreshesLanguageThenShowsNews() throws Exception {
        TestSupport.startSite(TestSupport.SUBSCRIBER_DATA);
        TestSupport.storeSubscriber("abonne", "abonne123", "fr");
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // Changes the language on the site after the user was stored with "fr", so the splash has
        // to fetch it; index 0 of the returned pair is the HTTP status.
        assertEquals("200", TestSupport.http("PATCH", "/user/3?_format=json", "abonne", "abonne123", "{\"langcode\":{\"value\":\"am-ma\"}}")[0]);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The splash's request stores the language, with am-ma mapped to "nl", before the
        // hand-over timer is advanced.
        TestSupport.waitFor("the language saved", () -> "nl".equals(session.getMapUSer().getLanguage()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());

        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        // No intent, so a stored subscriber stays in NavigationActivity.
        assertNull(shadowOf(nav).getNextStartedActivity());
        Fragment news = nav.getSupportFragmentManager().findFragmentById(R.id.navigationFrameLayout);
        assertTrue(news instanceof ListeNewsFragment);
        RecyclerView list = news.getView().findViewById(R.id.RecyclerViewArticle);
        TestSupport.waitFor("the news list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The list must start with an Amazighe article, which matches the refreshed language.
        assertEquals("Amazighe", ((RecyclerViewAdapter) list.getAdapter()).getArticles().get(0).getLangcode());
    }
}
