package ma.newsdisplay.map.mapnewsdisplay.adapters;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClass;
import ma.newsdisplay.map.mapnewsdisplay.model.ArticleClassDiffCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The list rules the news list, its swaps and the search paging rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecyclerViewAdapterTest {

    private static ArticleClass article(String nid) {
        return new ArticleClass("t" + nid, "b", "01/02/25 10:00", "MAP", nid, "", "Français", "MAP Info", "");
    }

    private static ArrayList<ArticleClass> articles(String... nids) {
        return Arrays.stream(nids).map(RecyclerViewAdapterTest::article).collect(Collectors.toCollection(ArrayList::new));
    }

    private static List<String> nids(List<ArticleClass> list) {
        return list.stream().map(ArticleClass::getNid).collect(Collectors.toList());
    }

    /** A search page merges into the list without duplicate nids (the listed copy wins), newest nid first; a swap sorts by nid as a number. */
    @Test
    public void mergesAndSortsByNumericNid() {
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView rv = new RecyclerView(app);
        rv.setLayoutManager(new LinearLayoutManager(app));
        List<ArticleClass> shown = articles("5", "12");
        ArticleClass listed = shown.get(1);
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(rv, shown, app, null);

        adapter.updateArticlesSearch(articles("7", "12", "30"));
        assertEquals(Arrays.asList("30", "12", "7", "5"), nids(shown));
        assertTrue(shown.contains(listed));
        assertEquals(4, adapter.getItemCount());

        adapter.updateArticlesListItems(articles("3", "41", "9"));
        assertEquals(Arrays.asList("41", "9", "3"), nids(shown));
    }

    /** The hour difference to Morocco follows the Africa/Casablanca zone: none on a device set to it. */
    @Test
    public void timeDifferenceToMoroccoFollowsCasablanca() {
        TimeZone device = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Africa/Casablanca"));
            assertEquals(0, Utility.getTimeZoneDiff());
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals(TimeZone.getTimeZone("Africa/Casablanca").getOffset(System.currentTimeMillis()) / 3600000, Utility.getTimeZoneDiff());
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /** Rows match by nid (a null placeholder never matches); contents match only for the same article. */
    @Test
    public void diffMatchesItemsByNidAndContentsByInstance() {
        ArticleClass a = article("12");
        ArticleClass sameNid = article("12");
        ArticleClassDiffCallback diff = new ArticleClassDiffCallback(Arrays.asList(a, null), Arrays.asList(sameNid, a, article("13")));
        assertTrue(diff.areItemsTheSame(0, 0));
        assertFalse(diff.areItemsTheSame(0, 2));
        assertFalse(diff.areItemsTheSame(1, 1));
        assertFalse(diff.areContentsTheSame(0, 0));
        assertTrue(diff.areContentsTheSame(0, 1));
        assertFalse(diff.areContentsTheSame(1, 1));
    }
}
