package ma.newsdisplay.map.mapnewsdisplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ma.newsdisplay.map.mapnewsdisplay.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, against the site stand-in: the launcher activity
 * (the splash) runs its 4 s, then each screen it hands over to is built and printed with its
 * visible texts. Not part of the test run: `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestSupport.startSite();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                Class<?> screen = Class.forName(next.getComponent().getClassName());
                activity = (Activity) Robolectric.buildActivity((Class) screen, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                show(activity);
            }
        } finally {
            TestSupport.stopSite();
        }
    }

    private static void show(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
