/*
 * Checks that the manifest routes each Firebase action to exactly one of the app's own services,
 * and that the messaging service handles a data message and a new token. The single test resolves
 * each action through the package manager, then creates the services under Robolectric and calls
 * the messaging callbacks directly.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    /**
     * Limits resolution to this app's package, so services from other packages are not counted.
     * Fails unless exactly one service answers, and returns that service's class name.
     */
    private static String serviceFor(String action) {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(action).setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        return found.get(0).serviceInfo.name;
    }

    /** Both push services are declared for their Firebase actions; a message and a new token are handled. */
    @Test
    public void pushServicesAreDeclaredAndHandleCalls() {
        assertEquals(MyFirebaseMessagingService.class.getName(), serviceFor("com.google.firebase.MESSAGING_EVENT"));
        assertEquals(MyFirebaseInstanceIDService.class.getName(), serviceFor("com.google.firebase.INSTANCE_ID_EVENT"));

        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data-only message with an "nid" entry; the test only requires that handling it throws
        // nothing.
        messaging.onMessageReceived(new RemoteMessage(Collections.singletonMap("nid", "101")));
        messaging.onNewToken("token-1");
        // The new token must appear as the message of the first log entry under the tag
        // "NewToken".
        assertEquals("token-1", ShadowLog.getLogsForTag("NewToken").get(0).msg);
        // The instance-ID service is only required to be created without throwing.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create();
    }
}
