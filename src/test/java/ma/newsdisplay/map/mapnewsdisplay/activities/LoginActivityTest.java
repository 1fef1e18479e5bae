/*
 * Drives LoginActivity end to end against the local site that TestSupport runs with the subscriber
 * data, typing into the form and clicking the button as a user would. setUp clears the app's
 * singletons, restarts the site, deletes the Firebase instance id and then builds a fresh
 * activity, so each test starts with no stored user. tearDown stops the site. The tests wait on
 * the main Looper for the next started activity or a snackbar, then check the stored session user,
 * the Firebase topics and the user's record on the site.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.TestSupport;
import ma.newsdisplay.map.mapnewsdisplay.model.MapUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Built again for each test in setUp.
     */
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.startSite(TestSupport.SUBSCRIBER_DATA);
        FirebaseInstanceId.getInstance().deleteInstanceId();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopSite();
    }

    /**
     * Fills both fields, then clicks; the activity's click handler does the validation and sends
     * the request.
     */
    private void logIn(String name, String pass) {
        ((EditText) login.findViewById(R.id.etLoginL)).setText(name);
        ((EditText) login.findViewById(R.id.etPasswordL)).setText(pass);
        login.findViewById(R.id.btnLoginL).performClick();
    }

    /**
     * A one-element array lets the lambda keep the intent it polled; the 20 s limit covers the
     * login request plus the profile and agency requests.
     */
    private Intent waitForNextActivity() throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is captured in the
        // same call that tests it.
        TestSupport.waitFor("the next screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 20000);
        return next[0];
    }

    /** A subscriber is saved with the site's language, subscribed to "0", its agencies PATCHed, and lands in NavigationActivity. */
    @Test
    public void subscriberLandsInNavigation() throws Exception {
        logIn("abonne", "abonne123");
        Intent next = waitForNextActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes itself after handing over.
        assertTrue(login.isFinishing());
        MapUser user = SessionManager.getInstance(login).getMapUSer();
        assertTrue(user.isAbonne());
        // "fr" comes from the site's profile for this user, not from anything typed in the form.
        assertEquals("fr", user.getLanguage());
        assertEquals(3, user.getUid());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("0"));
        // Reads the user back from the site with basic auth, to confirm that the PATCH stored
        // three agencies.
        JSONObject site = new JSONObject(TestSupport.http("GET", "/user/3?_format=json", "abonne", "abonne123", null)[1]);
        assertEquals(3, site.getJSONArray("field_agances").length());
    }

    /** Saving the user, and storing it again with its uuid, leaves its password out of the log. */
    @Test
    public void savedUserKeepsThePasswordOutOfTheLog() throws Exception {
        TestSupport.storeSubscriber("abonne", "abonne123", "fr");
        // Scans every log line of every tag; a failure names the tag that logged the password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag, String.valueOf(item.msg).contains("abonne123"));
        }
    }

    /** Empty fields get their error texts and nothing is sent; a wrong password shows the site's message. */
    @Test
    public void rejectedLogInsStayOnLogin() throws Exception {
        EditText user = login.findViewById(R.id.etLoginL), pass = login.findViewById(R.id.etPasswordL);
        // An empty user name sets the error on the user field. The next line shows that a password
        // of only a space counts as missing too.
        logIn("", "abonne123");
        assertEquals(login.getString(R.string.user_requis), String.valueOf(user.getError()));
        logIn("abonne", " ");
        assertEquals(login.getString(R.string.mot_de_passe_requis), String.valueOf(pass.getError()));

        // A wrong password is sent to the site, and the site's own error text appears unchanged in
        // the snackbar.
        logIn("abonne", "wrong");
        TestSupport.waitFor("the snackbar", () -> login.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView snack = login.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Sorry, unrecognized username or password.", snack.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(SessionManager.getInstance(login).getMapUSer());
    }

    /** The agency request failing after the profile came: the dialog goes and the error shows, on the login screen. */
    @Test
    public void failedAgencyRequestIsReported() throws Exception {
        logIn("abonne", "abonne123");
        // requestUser is the activity's pending profile request; it is set only after the login
        // reply has been handled.
        TestSupport.waitFor("the profile request", () -> login.requestUser != null);
        // Polls until the main Looper has work queued, which means the profile reply has arrived.
        // Stopping the site earlier would make the profile request fail instead of the agency
        // request.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && shadowOf(android.os.Looper.getMainLooper()).isIdle(); ) {
            Thread.sleep(20); // until the profile's answer waits on the main Looper
        }
        // With the site down, the next request (the agency one) cannot connect.
        TestSupport.stopSite();
        TestSupport.waitFor("the error message", () -> {
            TextView snack = login.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return snack != null && login.getString(R.string.messageErr).equals(snack.getText().toString());
        });
        // The progress dialog must be dismissed on failure and not left on screen.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    /** A user without the subscriber role is saved as such and lands in CartActivity with NO_ABONNE. */
    @Test
    public void nonSubscriberLandsInCart() throws Exception {
        // In the subscriber data, "lecteur" has no subscriber role.
        logIn("lecteur", "lecteur123");
        Intent next = waitForNextActivity();
        assertEquals(CartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("NO_ABONNE"));
        assertTrue(login.isFinishing());
        assertFalse(SessionManager.getInstance(login).getMapUSer().isAbonne());
        // A non-subscriber is not subscribed to topic "0".
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("0"));
    }
}
