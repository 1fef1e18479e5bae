/*
 * Checks that the news list, article and search screens open from an intent under Robolectric,
 * against the site that TestSupport starts before each test and stops after it. The list test
 * registers an adapter observer before the activity starts, so an arrival of articles is recorded
 * even if it comes before layout. It then polls until both that signal and laid-out rows exist.
 * The article screen is filled only from intent extras, and the search screen is only checked to
 * stay open with and without its "data" extra.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The stand-alone screens open from an intent. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneScreensTest {

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the site starts, so objects built by an earlier test cannot
        // carry its state into this one.
        TestSupport.resetSingletons();
        TestSupport.startSite();
        // Robolectric log output goes to standard out so it shows in the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopSite();
    }

    private static String text(Activity a, int id) {
        // Casts to TextView, so an id that is missing from the layout or is not a text view makes
        // the test fail here.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void standaloneScreensOpenFromAnIntent() throws Exception {
        ActivityController<ListeNewsActivity> controller = Robolectric.buildActivity(ListeNewsActivity.class).create();
        RecyclerView rv = controller.get().findViewById(R.id.RecyclerViewArticle);
        // A one-element array lets the anonymous observer set the flag. The observer is registered
        // after create and before start, so a notification sent while the activity starts is not
        // missed.
        boolean[] told = {false}; // the list is told when the articles arrive, whether or not it was laid out before
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        ListeNewsActivity list = controller.start().resume().visible().get();
        // Both conditions are needed: the flag can be set before the RecyclerView has laid out any
        // child, and getChildAt(0) below needs a child.
        TestSupport.waitFor("ten articles", () -> told[0] && rv.getChildCount() > 0);
        assertEquals("10", text(list, R.id.txtlisteCount));
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("Conseil de gouvernement : nouvelles mesures",
                ((TextView) rv.getChildAt(0).findViewById(R.id.header_news)).getText().toString());
        assertEquals("MAP Info", ((TextView) rv.getChildAt(0).findViewById(R.id.txtfield_agence)).getText().toString());
        // isFinishing is read after the click to show that it did not close the list.
        rv.getChildAt(0).findViewById(R.id.txtfield_agence).performClick(); // no navigation here: nothing happens
        assertFalse(list.isFinishing());

        Intent extras = new Intent().putExtra("title", "Titre").putExtra("body", "Corps").putExtra("field_agence", "MAP")
                .putExtra("created", "01/02/25 10:00");
        // setup() runs create, start, resume and visible, so the views are already filled when the
        // assertions read them.
        ArticleNewsActivity article = Robolectric.buildActivity(ArticleNewsActivity.class, extras).setup().get();
        assertEquals("Titre", text(article, R.id.txttitle_aa));
        assertEquals("Corps", text(article, R.id.txtbody_aa));
        assertEquals("MAP", text(article, R.id.txtfield_agence_aa));
        assertEquals("01/02/25 10:00", text(article, R.id.txtcreated_aa));

        assertFalse(Robolectric.buildActivity(RechercheNewActivity.class, new Intent().putExtra("data", "x")).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(RechercheNewActivity.class).setup().get().isFinishing());
    }
}
