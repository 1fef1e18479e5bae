/*
 * Checks the product grouping, renewal cart, sorting and filtering rules against the product list
 * in stubs/site-data.json. setUp reads that list again before each test and keeps it as a JSON
 * array string. Each test passes the string to the app's code (Utility.GroupJsonArray,
 * ProductGroupListAdapter, MapProduct.sort, FilterManager) and checks the result by nid, size or
 * total. The group helper turns one group of a grouping result back into MapProduct objects with
 * Gson, so both groupings can be read the same way. Robolectric supplies the Application and real
 * views that the adapter tests inflate.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ma.newsdisplay.map.mapnewsdisplay.adapters.ProductGroupListAdapter;
import ma.newsdisplay.map.mapnewsdisplay.adapters.ProductListAdapter;
import ma.newsdisplay.map.mapnewsdisplay.model.MapProduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The product rules behind sign-up and renewal, on the stand-in's shipped products. */
@RunWith(RobolectricTestRunner.class)
public class ProductRulesTest {
    /**
     * Only the "products" array, serialized again as text, because the grouping methods and the
     * adapter take JSON strings rather than objects.
     */
    private String products;

    @Before
    public void setUp() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root where stubs/ sits; a missing file fails setUp with an IOException.
        products = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/site-data.json")),
                StandardCharsets.UTF_8)).getJSONArray("products").toString();
    }

    /**
     * Reads the array stored under key in a grouping result and maps each element onto MapProduct
     * by Gson's field names; a missing key throws JSONException and fails the calling test.
     */
    private List<MapProduct> group(JSONObject groups, String key) throws Exception {
        return new Gson().fromJson(groups.getJSONArray(key).toString(), new TypeToken<List<MapProduct>>() { }.getType());
    }

    /** Sign-up's spinner data: products grouped by months, each group a list of product objects. */
    @Test
    public void groupJsonArrayGroupsProductsByMonths() throws Exception {
        // The keys are month counts as strings. The data has two distinct values: "12" with three
        // products and "3" with two.
        JSONObject groups = new JSONObject(Utility.GroupJsonArray(products));
        assertEquals(2, groups.length());
        List<MapProduct> twelve = group(groups, "12");
        assertEquals(3, twelve.size());
        // Order inside a group is checked too: the first twelve-month product is nid 3, with its
        // formatted price string.
        assertEquals("3", twelve.get(0).getNid());
        assertEquals("1,000.00dh", twelve.get(0).getDisplay_price());
        // The Arabic text shows that non-Latin characters survive both the UTF-8 read and the
        // grouping.
        assertEquals("العربية", twelve.get(1).getLangcode_1());
        assertEquals(2, group(groups, "3").size());
    }

    /** The renewal cart: one entry per group, the latest choice replaces the group's entry, the total follows. */
    @Test
    public void productGroupCartKeepsOneChoicePerGroupAndItsTotal() throws Exception {
        // Three is the number of language groups, one row each, not the five products.
        ProductGroupListAdapter adapter = new ProductGroupListAdapter(products, RuntimeEnvironment.getApplication(), false);
        assertEquals(3, adapter.getItemCount());
        JSONObject byLanguage = new JSONObject(ProductGroupListAdapter.GroupJsonArray(products));
        ArrayList<MapProduct> latin = new ArrayList<>(group(byLanguage, "Français"));
        ArrayList<MapProduct> amazigh = new ArrayList<>(group(byLanguage, "Amazighe"));
        // Checking a whole group stores its list under that group's key; the two Français products
        // together make 1300.
        adapter.OnProductChecked("Français", latin);
        assertEquals(1300.0, adapter.getTotal(), 0.001);
        // A second key adds its share: 1300 + 800 = 2100 with the Amazighe pair.
        adapter.OnProductChecked("Amazighe", amazigh);
        assertEquals(2100.0, adapter.getTotal(), 0.001);
        // The same key again replaces its entry instead of appending to it. Only the first
        // Français product (300) stays, so the total is 300 + 800 = 1100.
        adapter.OnProductChecked("Français", new ArrayList<>(latin.subList(0, 1)));
        assertEquals(1100.0, adapter.getTotal(), 0.001);
        assertEquals(1, adapter.getCart().get("Français").size());
        // An empty choice zeroes that group's share but keeps its key, so the cart still has two
        // entries and a total of 300.
        adapter.OnProductChecked("Amazighe", new ArrayList<>());
        assertEquals(300.0, adapter.getTotal(), 0.001);
        assertEquals(2, adapter.getCart().size());
        // getTotalOrder adds the extra amount (300 + 100 = 400) without changing the stored total,
        // as the next line checks.
        assertEquals(400.0, adapter.getTotalOrder(100), 0.001);
        assertEquals(300.0, adapter.getTotal(), 0.001);
    }

    /** Both groupings keep a product's text whole, quotes and backslashes included. */
    @Test
    public void groupedProductsKeepQuotesAndBackslashes() throws Exception {
        // Works on a copy parsed from the string, so the text kept by setUp stays unchanged.
        JSONArray all = new JSONArray(products);
        // The new title holds an escaped quote and a backslash, so a grouping must escape them to
        // produce valid JSON.
        all.getJSONObject(0).put("title", "Fil \"Latin\" 3\\12 mois");
        String nid = all.getJSONObject(0).getString("nid");
        // The group keys are read from the changed product itself, so the test finds it in both
        // groupings whatever its values are.
        String months = all.getJSONObject(0).getString("field_nombre_de_mois"), language = all.getJSONObject(0).getString("langcode_1");
        JSONObject byMonths = new JSONObject(Utility.GroupJsonArray(all.toString()));
        JSONObject byLanguage = new JSONObject(ProductGroupListAdapter.GroupJsonArray(all.toString()));
        List<String> titles = new ArrayList<>();
        // Collects the product's title from the month grouping first, then from the language
        // grouping; both must equal the text that was set.
        for (List<MapProduct> group : Arrays.asList(group(byMonths, months), group(byLanguage, language))) {
            for (MapProduct p : group) {
                if (p.getNid().equals(nid)) titles.add(p.getTitle());
            }
        }
        assertEquals(Arrays.asList("Fil \"Latin\" 3\\12 mois", "Fil \"Latin\" 3\\12 mois"), titles);
    }

    /** Renewal's group list: no product gives no row; a recycled row shows the group it is bound to, and its own again on return. */
    @Test
    public void productGroupRowsShowTheirOwnGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty product array gives zero rows.
        assertEquals(0, new ProductGroupListAdapter("[]", app, false).getItemCount());
        ProductGroupListAdapter adapter = new ProductGroupListAdapter(products, app, false);
        // One holder is created and then bound to positions 0, 1 and 0 again, the way a
        // RecyclerView recycles a row; the FrameLayout only serves as the parent for inflation.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        CheckBox box = row.itemView.findViewById(R.id.product_group_item_row_check);
        RecyclerView list = row.itemView.findViewById(R.id.product_item_list);
        adapter.onBindViewHolder(row, 0);
        // Clicking the group box selects that group's products in the nested list; their count is
        // kept for comparison after the row is rebound.
        box.performClick();
        int chosen = ((ProductListAdapter) list.getAdapter()).getSelectedProducts().size();
        assertTrue(chosen > 0);
        // Binding the same holder to group 1, which was never checked, must clear the box, hide
        // the nested list and drop the selection left over from group 0.
        adapter.onBindViewHolder(row, 1);
        assertFalse(box.isChecked());
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(((ProductListAdapter) list.getAdapter()).getSelectedProducts().isEmpty());
        // Back on group 0, the box, the list and the selection count must all come back as they
        // were.
        adapter.onBindViewHolder(row, 0);
        assertTrue(box.isChecked());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(chosen, ((ProductListAdapter) list.getAdapter()).getSelectedProducts().size());
        // Only group 0 was ever checked, so the cart holds a single entry.
        assertEquals(1, adapter.getCart().size());
    }

    /** Product order: by category, then by the whole price (300 before 1000), as the sign-up list shows them. */
    @Test
    public void mapProductSortOrdersByCategoryThenPrice() throws Exception {
        List<MapProduct> all = new Gson().fromJson(products, new TypeToken<List<MapProduct>>() { }.getType());
        Collections.sort(all, new MapProduct.sort());
        List<String> nids = new ArrayList<>();
        for (MapProduct p : all) nids.add(p.getNid());
        // Expected nids in order: first by category, then by numeric price, so a product at 300
        // comes before one at 1,000 within the same category.
        assertEquals(Arrays.asList("5", "2", "4", "1", "3"), nids);
    }

    /** Sign-up's category check: the filter keeps the products whose category starts with the value, in order. */
    @Test
    public void filterManagerKeepsTheMatchingProducts() throws Exception {
        List<MapProduct> all = new Gson().fromJson(products, new TypeToken<List<MapProduct>>() { }.getType());
        // The test supplies the matching rule: a prefix match on the category, case-sensitive like
        // String.startsWith.
        FilterManager.Filter<MapProduct, String> category = new FilterManager.Filter<MapProduct, String>() {
            @Override
            public boolean isMatched(MapProduct p, String s) {
                return p.getField_categorie_langue().startsWith(s);
            }
        };
        // Two of the five products have a category that starts with "Latin", kept in list order:
        // nid 1, then nid 3.
        List<MapProduct> latin = new FilterManager.FilterList<String>().filterList(all, category, "Latin");
        assertEquals(2, latin.size());
        assertEquals("1", latin.get(0).getNid());
        assertEquals("3", latin.get(1).getNid());
        // The input still has all five items, so filterList builds a new list instead of removing
        // from its argument.
        assertEquals(5, all.size());
        // A filter that matches nothing gives an empty list, not null.
        assertTrue(new FilterManager.FilterList<String>().filterList(all, category, "Grec").isEmpty());
    }
}
