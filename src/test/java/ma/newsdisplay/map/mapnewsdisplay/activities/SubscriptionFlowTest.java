/*
 * Drives the subscription screens end to end under Robolectric: sign-up, the cart with its
 * checkout and order fragments, login and the payment web view, each against the site that
 * TestSupport starts for each test. The private step helpers chain. signUp returns the intent the
 * sign-up screen starts, placeOrder builds a cart from it, and fillAndPlace returns the payment
 * intent, so later tests reuse the earlier steps. Background work is awaited by polling with
 * TestSupport.waitFor. A missing navigation is shown by sleeping, draining the main looper and
 * then asserting that no activity was started. The site's state is read back through
 * TestSupport.http requests.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.TestSupport;
import ma.newsdisplay.map.mapnewsdisplay.fragments.CheckoutFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.OrderFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, order, renewal and payment, run against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFlowTest {
    /**
     * Base URL of the site; the payment form action and the return URLs are built from it and
     * compared against it.
     */
    private static final String H = TestSupport.SITE;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the site starts so that no singleton keeps what an earlier test left
        // in it.
        TestSupport.resetSingletons();
        TestSupport.startSite();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopSite();
    }

    /** Item 1: groups by months in numeric order, a group fills the list, registration opens the cart. */
    @Test
    public void signUpRegistersTheUserAndOpensTheCart() throws Exception {
        // signUp already asserts the spinner and product rows on its way, so this test only checks
        // what the cart intent carries.
        Intent cart = signUp();
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        JSONObject body = new JSONObject(cart.getStringExtra("json"));
        assertEquals("omar", body.getJSONObject("name").getString("value"));
        // This array is compared as sent, unsorted, unlike the nids checks below, so the order in
        // which the products were picked matters here.
        assertEquals("[{\"target_id\":\"5\"},{\"target_id\":\"4\"}]", body.getJSONArray("field_produits").toString());
        JSONObject answer = new JSONObject(cart.getStringExtra("resultString"));
        assertEquals(3, answer.getJSONArray("uid").getJSONObject(0).getInt("value"));
        // The two checked 12-month rows cost 1 000,00 DH (row 1, asserted in signUp) and 800, so
        // the total is 1000 + 800 = 1800.0.
        assertEquals(1800.0, cart.getDoubleExtra("total", 0), 0.001);
        // nids sorts the ids, so this check holds whatever order the products are stored in.
        assertEquals("[4, 5]", nids(cart.getStringExtra("SELECTED_PRODUCTS")));
        assertEquals("[4, 5]", nids(cart.getStringExtra("nid")));
        // omar/omar123 are the credentials typed in signUp; a 200 answer shows that the account
        // exists.
        String[] me = TestSupport.http("GET", "/api/user?_format=json", "omar", "omar123", null);
        assertEquals("200", me[0]);
        // No payment was made, so the account has no "Abonné" role yet.
        assertFalse(me[1].contains("Abonné"));
    }

    /** Envoyer: empty field, bad e-mail, no product, two products of one category send nothing; a taken name shows the site's message. */
    @Test
    public void signUpChecksItsInputBeforeSending() throws Exception {
        // Restarts the site with the products read from this JSON file, which gives three 3-month
        // rows instead of the default two.
        TestSupport.startSite("src/test/resources/site-products.json");
        AbonnementActivity a = Robolectric.buildActivity(AbonnementActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerviewProduct);
        TestSupport.waitFor("the 3-month products", () -> list.getAdapter() != null && list.getChildCount() == 3);
        // The prénom is left empty, so the first check must stop on that field and show its error
        // there.
        fill(a, "Alami", "", "omar@example.ma", "omar", "omar123");
        a.findViewById(R.id.btnEnvoyerR).performClick();
        // error returns null when no error is set, so a missed check fails with a
        // null-versus-string mismatch.
        assertEquals("Le prénom est obligatoire", error(a, R.id.etPrenomR));
        fill(a, "Alami", "Omar", "omar@example", "omar", "omar123");
        a.findViewById(R.id.btnEnvoyerR).performClick();
        assertEquals("Adresse email invalide", error(a, R.id.etMailR));
        fill(a, "Alami", "Omar", "omar@example.ma", "omar", "omar123");
        a.findViewById(R.id.btnEnvoyerR).performClick();
        // The fields now pass their checks but no product is checked, so the rejection comes as a
        // snackbar instead of a field error.
        TestSupport.waitFor("no product message", () -> hasSnack(a, "Il faut choisir un abonnement!"));
        assertEquals("Fil Latin Sport 3 mois", rowText(list, 1));
        assertEquals("Fil Latin 3 mois", rowText(list, 2));
        check(list, 1);
        check(list, 2);
        a.findViewById(R.id.btnEnvoyerR).performClick();
        TestSupport.waitFor("same category message", () -> hasSnack(a, "Produits non valides : un seul abonnement par catégorie"));
        // The sleep gives any background request time to finish, and idling the main looper runs
        // what it posted, so a late navigation would show up in the next assertion.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        // 403 for omar shows that none of the rejected attempts created the account.
        assertEquals("403", TestSupport.http("GET", "/api/user?_format=json", "omar", "omar123", null)[0]);

        // A second click unchecks row 1, leaving only row 2 checked, one product per category, so
        // the next send passes the product rule.
        check(list, 1);
        // "lecteur" is a login the site already has (the renewal test logs in with it), so the
        // site refuses this registration.
        fill(a, "Alami", "Omar", "omar@example.ma", "lecteur", "omar123");
        a.findViewById(R.id.btnEnvoyerR).performClick();
        // The snackbar shows the site's own error text with its status reason in front.
        TestSupport.waitFor("taken name message", () -> hasSnack(a, "Unprocessable Entity: The username lecteur is already taken."));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Item 2: prefilled names and e-mail; the order is created, its products attached, and payment opens. */
    @Test
    public void orderCreatesTheOrderAndOpensPayment() throws Exception {
        // Builds on the whole sign-up flow, so a failure there also fails this test.
        Intent pay = placeOrder(signUp());
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("1", pay.getStringExtra("Oid"));
        // The amount travels as the string form of the double total, so 1800.0 reads "1800.0".
        assertEquals("1800.0", pay.getStringExtra("amount"));
        assertEquals("Omar Alami", pay.getStringExtra("BillToName"));
        // Street1 joins the two address lines with a space: "1 rue des Fleurs" and "app 4".
        assertEquals("1 rue des Fleurs app 4", pay.getStringExtra("BillToStreet1"));
        assertEquals("Rabat", pay.getStringExtra("BillToCity"));
        assertEquals("omar@example.ma", pay.getStringExtra("email"));
        assertEquals("0612345678", pay.getStringExtra("phone"));
        // The products are attached by a separate request that may finish after payment opens, so
        // this polls rather than asserting once.
        TestSupport.waitFor("products attached to order 1", () -> "[4, 5]".equals(attached(1)));
    }

    /** The order body counts the products chosen at sign-up. */
    @Test
    public void orderCountsItsProducts() throws Exception {
        placeOrder(signUp());
        // Reads the order body that the app logged under this tag; the trailing space is part of
        // the tag.
        JSONObject body = new JSONObject(ShadowLog.getLogsForTag("Create Order body ").get(0).msg);
        // 2 is the number of products checked in signUp.
        assertEquals(2, body.getJSONArray("product_count").getJSONObject(0).getInt("value"));
    }

    /** OrderFragment: conditions box, address, city, phone and e-mail rules each stop the order. */
    @Test
    public void orderChecksItsInputBeforeCreating() throws Exception {
        // A cart built from the sign-up intent opens on the order form.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, signUp()).setup().get();
        // Waits for the account message so the form has been shown before its fields are set.
        TestSupport.waitFor("user created message", () -> hasSnack(cart, "Votre compte a été créé"));
        View place = cart.findViewById(R.id.button_place_order);
        set(cart, R.id.edittext_order_adresse_line1, "1 rue des Fleurs");
        set(cart, R.id.edittext_order_city, "Rabat");
        set(cart, R.id.edittext_order_phone, "0612345678");
        // Address, city and phone are valid here, and the conditions box is the only unmet rule.
        place.performClick();
        TestSupport.waitFor("conditions message", () -> hasSnack(cart, "Vous devez lire et accepter les conditions générales"));
        ((CheckBox) cart.findViewById(R.id.checkboxConditionGeneral)).setChecked(true);
        set(cart, R.id.edittext_order_adresse_line1, "");
        // From here on, each step restores the field broken before and breaks the next one, so
        // each click hits exactly one rule.
        place.performClick();
        assertEquals("L'adresse est obligatoire", error(cart, R.id.edittext_order_adresse_line1));
        set(cart, R.id.edittext_order_adresse_line1, "1 rue des Fleurs");
        set(cart, R.id.edittext_order_city, "");
        place.performClick();
        assertEquals("La ville est obligatoire", error(cart, R.id.edittext_order_city));
        set(cart, R.id.edittext_order_city, "Rabat");
        set(cart, R.id.edittext_order_phone, "061234567");
        place.performClick();
        assertEquals("Numéro de téléphone invalide", error(cart, R.id.edittext_order_phone));
        set(cart, R.id.edittext_order_phone, "0612345678");
        set(cart, R.id.edittext_order_email, "omar.example.ma");
        place.performClick();
        assertEquals("Veuillez saisir un email valide", error(cart, R.id.edittext_order_email));
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(cart).getNextStartedActivity());
        // Asking for order 1 with an empty product list answers "Unknown order.", which shows no
        // order was created.
        assertEquals("Unknown order.", new JSONObject(TestSupport.http("POST", "/api/create-order", null, null,
                "{\"oid\":1,\"products\":[]}")[1]).getString("message"));
    }

    /** Valid e-mails with upper case, a digit, a hyphen and a subdomain are taken. */
    @Test
    public void orderTakesAValidEmailOfAnyForm() throws Exception {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, signUp()).setup().get();
        set(cart, R.id.edittext_order_email, "Omar.Alami@mail-2.example.ma");
        // fillAndPlace does not touch the e-mail field, so the address typed here is the one sent
        // to payment.
        assertEquals("Omar.Alami@mail-2.example.ma", fillAndPlace(cart).getStringExtra("email"));
    }

    /** Envoyer tapped before the products came (here the site is down) asks for a choice, as an empty cart does. */
    @Test
    public void cartSendBeforeTheProductsAsksForAChoice() throws Exception {
        // With the site down the product groups never load, so the send button runs before any
        // product exists.
        TestSupport.stopSite();
        // An empty NO_ABONNE list is enough to open the cart on its product-group screen.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CartActivity.class).putExtra("NO_ABONNE", "[]")).setup().get();
        cart.findViewById(R.id.cartSendButton).performClick();
        TestSupport.waitFor("select at least one", () -> hasSnack(cart, "Veuillez sélectionner au moins un élément"));
    }

    /** Item 3: a login without the role lands on the product groups; checkout shows the choice and its total, then the order. */
    @Test
    public void renewalGoesFromCartThroughCheckoutToOrder() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        set(login, R.id.etLoginL, "lecteur");
        set(login, R.id.etPasswordL, "lecteur123");
        login.findViewById(R.id.btnLoginL).performClick();
        // A login without the role starts an activity whose NO_ABONNE extra holds the user's JSON,
        // and that is checked by the login name.
        Intent next = waitStarted(login);
        assertTrue(next.getStringExtra("NO_ABONNE").contains("\"lecteur\""));
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, next).setup().get();
        RecyclerView groups = cart.findViewById(R.id.product_list);
        // Waits for the three language groups to be laid out before reading them.
        TestSupport.waitFor("product groups", () -> groups.getChildCount() == 3);
        // TreeSet sorts the names, so the check does not depend on row order.
        assertEquals("[Amazighe, Français, العربية]", new TreeSet<>(Arrays.asList(groupName(groups, 0),
                groupName(groups, 1), groupName(groups, 2))).toString());
        // Nothing is chosen yet, so sending must ask for a choice and stay on the groups.
        cart.findViewById(R.id.cartSendButton).performClick();
        TestSupport.waitFor("select at least one", () -> hasSnack(cart, "Veuillez sélectionner au moins un élément"));

        View french = groupRow(groups, "Français");
        // The group button opens the nested product list; idling lays it out before its rows are
        // read.
        french.findViewById(R.id.product_group_item_row_btn_check).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView frenchProducts = french.findViewById(R.id.product_item_list);
        // Checks the first product in the French group, then the Amazighe group's own checkbox
        // selects that group's product.
        check(frenchProducts, 0);
        ((CheckBox) groupRow(groups, "Amazighe").findViewById(R.id.product_group_item_row_check)).performClick();
        cart.findViewById(R.id.cartSendButton).performClick();
        // Idling commits the fragment transaction started by the send, so the checkout fragment is
        // current.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(current(cart) instanceof CheckoutFragment);
        RecyclerView rows = cart.findViewById(R.id.checkoutRecyclerView);
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < rows.getChildCount(); g++) {
            RecyclerView products = rows.getChildAt(g).findViewById(R.id.product_item_list);
            for (int p = 0; p < products.getChildCount(); p++) {
                shown.add(rowText(products, p) + " " + ((TextView) products.getChildAt(p).findViewById(R.id.order_product_item_row_price)).getText());
            }
        }
        // Each line is title plus price; 800 + 300 gives the 1100,00 DH total asserted next.
        assertEquals("[Fil Amazigh 12 mois 800,00 DH, Fil Latin 3 mois 300,00 DH]", new TreeSet<>(shown).toString());
        // Prices show a comma as decimal separator and a "DH" suffix.
        assertEquals("Total : 1100,00 DH", ((TextView) cart.findViewById(R.id.checkoutTotal)).getText().toString());
        cart.findViewById(R.id.checkoutContinueButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Fragment order = current(cart);
        assertTrue(order instanceof OrderFragment);
        // The order fragment gets the total as the string form of 1100.0.
        assertEquals("1100.0", order.getArguments().getString("amount"));
        assertEquals("[1, 5]", nids(order.getArguments().getString("SELECTED_PRODUCTS")));
        assertEquals("[1, 5]", nids(order.getArguments().getString("nid")));
        // The names and e-mail are taken from the logged-in user's data, not typed.
        assertEquals("Ali", text(cart, R.id.edittext_order_first_name));
        assertEquals("lecteur@example.ma", text(cart, R.id.edittext_order_email));
        Intent pay = fillAndPlace(cart);
        assertEquals("1100.0", pay.getStringExtra("amount"));
        assertEquals("1", pay.getStringExtra("Oid"));
        TestSupport.waitFor("products attached to order 1", () -> "[1, 5]".equals(attached(1)));
    }

    /** Item 4: the form posts to /uc_cmi/senddata, the unpaid answer leads to the fail URL; the success URL opens login with OrderStatus. */
    @Test
    public void paymentFollowsTheReturnUrls() throws Exception {
        Intent payIntent = placeOrder(signUp());
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get();
        WebView web = pay.findViewById(R.id.paymentWebView);
        String html = page(web);
        // Captures the form's action attribute; the pattern expects double-quoted attributes.
        Matcher action = Pattern.compile("<form [^>]*action=\"([^\"]*)\"").matcher(html);
        assertTrue(action.find());
        assertEquals(H + "/uc_cmi/senddata", action.group(1));
        StringBuilder form = new StringBuilder();
        // Expects name before value in each input; an input written the other way round would be
        // skipped.
        Matcher input = Pattern.compile("<input [^>]*name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (input.find()) {
            // Html.fromHtml undoes the page's entity escaping, then each value is URL-encoded and
            // the pairs are joined with '&' as a browser would post them.
            form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                    .append(URLEncoder.encode(Html.fromHtml(input.group(2)).toString(), "UTF-8"));
        }
        // The amount sits between other fields and oid is the last input in the form.
        assertTrue(form.toString(), form.toString().contains("&amount=1800.0&") && form.toString().endsWith("&oid=1"));
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed so that the 302 status and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        assertEquals(H + "/uc_cmi/fail", post.getHeaderField("Location"));
        // The web view does not load pages under Robolectric, so the redirect target is passed to
        // its client as a page start.
        shadowOf(web).getWebViewClient().onPageStarted(web, post.getHeaderField("Location"), null);
        assertEquals("Une Error est servenu essayer a nouveau", ShadowToast.getTextOfLatestToast());
        // The fail URL shows a toast and finishes the screen without opening any other.
        assertTrue(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());
        // A failed payment leaves the account without the role.
        assertFalse(TestSupport.http("GET", "/api/user?_format=json", "omar", "omar123", null)[1].contains("Abonné"));

        // A new activity is built for each URL because the earlier one has finished.
        PaymentActivity shop = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get();
        WebView shopWeb = shop.findViewById(R.id.paymentWebView);
        // The site's root URL also closes payment without navigating.
        shadowOf(shopWeb).getWebViewClient().onPageStarted(shopWeb, H + "/", null);
        assertTrue(shop.isFinishing());
        assertNull(shadowOf(shop).getNextStartedActivity());

        PaymentActivity ok = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get();
        WebView okWeb = ok.findViewById(R.id.paymentWebView);
        // The success URL opens login with OrderStatus set, and login then shows the order
        // message.
        shadowOf(okWeb).getWebViewClient().onPageStarted(okWeb, H + "/uc_cmi/mobok", null);
        Intent login = shadowOf(ok).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("OrderStatus", false));
        LoginActivity shown = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        TestSupport.waitFor("order message", () -> hasSnack(shown, "Votre commande a été créée avec succès\n Essayez de vous connecter maintenant"));
    }

    /** Envoyer while the product list is missing asks for a product; an address with capitals, a digit, a hyphen and a subdomain registers. */
    @Test
    public void signUpAsksForAProductFirstAndTakesAnyValidAddress() throws Exception {
        // With the site down the product list fails, and the screen shows the messageErr string.
        TestSupport.stopSite();
        AbonnementActivity early = Robolectric.buildActivity(AbonnementActivity.class).setup().get();
        TestSupport.waitFor("the failed product list", () -> hasSnack(early, early.getString(R.string.messageErr)));
        fill(early, "Alami", "Omar", "omar@example.ma", "omar", "omar123");
        early.findViewById(R.id.btnEnvoyerR).performClick();
        TestSupport.waitFor("no product message", () -> hasSnack(early, "Il faut choisir un abonnement!"));

        // After restart the default data gives two 3-month rows.
        TestSupport.startSite();
        AbonnementActivity a = Robolectric.buildActivity(AbonnementActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerviewProduct);
        TestSupport.waitFor("the 3-month products", () -> list.getAdapter() != null && list.getChildCount() == 2);
        check(list, 0);
        fill(a, "Alami", "Omar", "Omar.Alami@Mail-2.Example.ma", "omar", "omar123");
        a.findViewById(R.id.btnEnvoyerR).performClick();
        // No error on the mail field means capitals, a digit, a hyphen and a subdomain are
        // accepted.
        assertNull(error(a, R.id.etMailR));
        // The address is sent exactly as typed, capitals kept.
        JSONObject body = new JSONObject(waitStarted(a).getStringExtra("json"));
        assertEquals("Omar.Alami@Mail-2.Example.ma", body.getJSONObject("mail").getString("value"));
    }

    /** A cart recreated with its saved state (rotation) holds one order form, not two. */
    @Test
    public void recreatedCartKeepsOneOrderForm() throws Exception {
        // A minimal cart intent: a total and the sign-up JSON fields that prefill the order form.
        Intent i = new Intent().putExtra("total", 300.0).putExtra("json", new JSONObject()
                .put("field_prenom", new JSONObject().put("value", "Omar")).put("field_nom", new JSONObject().put("value", "Alami"))
                .put("mail", new JSONObject().put("value", "omar@example.ma")).put("name", new JSONObject().put("value", "omar"))
                .put("pass", new JSONObject().put("value", "omar123")).toString());
        // recreate() destroys the activity and builds it again from its saved state, as a rotation
        // would; adding the order form again on each create would leave two.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, i).setup().recreate().get();
        int forms = 0;
        for (Fragment f : cart.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderFragment) forms++;
        }
        assertEquals(1, forms);
        assertEquals("Omar", text(cart, R.id.edittext_order_first_name));
    }

    /** Billing text with an apostrophe, '#' and '%' reaches the payment form as typed. */
    @Test
    public void paymentFormKeepsBillingText() throws Exception {
        // The billing text holds an apostrophe, '#' and '%', which must survive HTML and URL
        // handling.
        Intent i = new Intent().putExtra("amount", "300.0").putExtra("Oid", "7").putExtra("BillToName", "Omar O'Neil")
                .putExtra("BillToStreet1", "12 rue #4 100%").putExtra("BillToCity", "Rabat");
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, i).setup().get();
        String html = page(pay.findViewById(R.id.paymentWebView));
        Matcher input = Pattern.compile("<input [^>]*name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        StringBuilder form = new StringBuilder();
        while (input.find()) {
            // '|' separates the pairs here because the values contain characters that URL encoding
            // would change.
            form.append('|').append(input.group(1)).append('=').append(Html.fromHtml(input.group(2)));
        }
        // No BillToCompany extra is given, and the form shows that field with the text "null".
        assertTrue(form.toString(), form.toString().contains("|BillToName=Omar O'Neil|BillToCompany=null|BillToStreet1=12 rue #4 100%|BillToCity=Rabat|"));
        assertTrue(form.toString(), form.toString().endsWith("|oid=7"));
    }

    // ---- the user's steps ----

    /** Sign-up as a user: checks the spinner, picks the 12-month group and two products, sends. */
    private Intent signUp() throws Exception {
        AbonnementActivity a = Robolectric.buildActivity(AbonnementActivity.class).setup().get();
        Spinner spinner = a.findViewById(R.id.spinnerAbn);
        RecyclerView list = a.findViewById(R.id.recyclerviewProduct);
        // The spinner starts on the 3-month choice, which shows two rows.
        TestSupport.waitFor("the 3-month products", () -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("3 - mois", spinner.getAdapter().getItem(0));
        assertEquals("12 - mois", spinner.getAdapter().getItem(1));
        assertEquals("Fil Arabe 3 mois", rowText(list, 0));
        // Index 1 is the 12-month choice, which reloads the list with three rows.
        spinner.setSelection(1);
        TestSupport.waitFor("the 12-month products", () -> list.getChildCount() == 3);
        assertEquals("Fil Amazigh 12 mois", rowText(list, 0));
        // The check view carries the price text, with digit grouping and a decimal comma.
        assertEquals("1 000,00 DH", ((TextView) list.getChildAt(1).findViewById(R.id.product_item_row_check)).getText().toString());
        check(list, 0);
        check(list, 1);
        fill(a, "Alami", "Omar", "omar@example.ma", "omar", "omar123");
        a.findViewById(R.id.btnEnvoyerR).performClick();
        // The screen started next, the cart, is returned with its extras for the following steps.
        return waitStarted(a);
    }

    /** The order form after sign-up: prefilled names, then address, city and phone, and Commander. */
    private Intent placeOrder(Intent cartIntent) throws Exception {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, cartIntent).setup().get();
        assertEquals("Omar", text(cart, R.id.edittext_order_first_name));
        assertEquals("Alami", text(cart, R.id.edittext_order_last_name));
        assertEquals("omar@example.ma", text(cart, R.id.edittext_order_email));
        return fillAndPlace(cart);
    }

    /**
     * Fills only address, city, phone and the conditions box; names and e-mail stay as prefilled
     * or set by the caller.
     */
    private Intent fillAndPlace(CartActivity cart) throws Exception {
        set(cart, R.id.edittext_order_adresse_line1, "1 rue des Fleurs");
        set(cart, R.id.edittext_order_adresse_line2, "app 4");
        set(cart, R.id.edittext_order_city, "Rabat");
        set(cart, R.id.edittext_order_phone, "0612345678");
        ((CheckBox) cart.findViewById(R.id.checkboxConditionGeneral)).setChecked(true);
        cart.findViewById(R.id.button_place_order).performClick();
        return waitStarted(cart);
    }

    // ---- small view helpers ----

    /** The page a WebView makes of loadData: base64 data decoded, other data percent-decoded up to a '#' (loadData's contract). */
    private static String page(WebView web) {
        // Reads the last loadData call that Robolectric recorded for this view.
        ShadowWebView.LoadData d = shadowOf(web).getLastLoadData();
        // Plain data ends at the first '#', so a raw '#' in a billing value would cut the page
        // there; the billing test relies on the app encoding it.
        return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(d.data.split("#", 2)[0]);
    }

    private static void fill(Activity a, String nom, String prenom, String mail, String login, String pass) {
        set(a, R.id.etNomR, nom);
        set(a, R.id.etPrenomR, prenom);
        set(a, R.id.etMailR, mail);
        set(a, R.id.etLoginR, login);
        set(a, R.id.etPasswordR, pass);
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * performClick toggles a checkbox, so clicking a row twice unchecks it.
     */
    private static void check(RecyclerView list, int row) {
        View box = list.getChildAt(row).findViewById(R.id.product_item_row_check);
        box.performClick();
    }

    /** The title shown in a product row (either row layout). */
    private static String rowText(RecyclerView list, int row) {
        View v = list.getChildAt(row);
        TextView t = v.findViewById(R.id.product_item_row_price);
        // The sign-up rows have the price view, and the checkout rows fall back to the order check
        // view.
        return (t != null ? t : (TextView) v.findViewById(R.id.order_product_item_row_check)).getText().toString();
    }

    private static String groupName(RecyclerView groups, int row) {
        return ((TextView) groups.getChildAt(row).findViewById(R.id.product_group_item_row_btn_check)).getText().toString();
    }

    private static View groupRow(RecyclerView groups, String name) {
        for (int i = 0; i < groups.getChildCount(); i++) {
            if (groupName(groups, i).equals(name)) return groups.getChildAt(i);
        }
        // Fails the test with the missing group's name instead of returning null.
        throw new AssertionError("no group " + name);
    }

    private static Fragment current(CartActivity cart) {
        // cratFrameLayout is the cart's fragment container, so this is the screen shown.
        return cart.getSupportFragmentManager().findFragmentById(R.id.cratFrameLayout);
    }

    private static Intent waitStarted(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        TestSupport.waitFor("an activity started by " + a.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 15000);
        return next[0];
    }

    private static boolean hasSnack(Activity a, String message) {
        // Searches the whole window, since the snackbar can be attached anywhere in it.
        return hasSnack(a.getWindow().getDecorView(), message);
    }

    private static boolean hasSnack(View v, String message) {
        // Matches the design library's snackbar text view and the exact message text.
        if (v.getId() == android.support.design.R.id.snackbar_text && message.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasSnack(((ViewGroup) v).getChildAt(i), message)) return true;
            }
        }
        return false;
    }

    /** Sorted nids of a JSON list of products. */
    private static String nids(String products) throws Exception {
        JSONArray a = new JSONArray(products);
        TreeSet<Integer> out = new TreeSet<>();
        // Only nid is read from each product, and the TreeSet drops duplicates.
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getInt("nid"));
        return out.toString();
    }

    /** Sorted nids the stand-in holds for an order (an empty add reads them back without change). */
    private static String attached(int oid) {
        try {
            // An empty add returns the order's products unchanged; while the order is unknown the
            // answer has no "products", and the exception text makes waitFor keep polling.
            return nids(new JSONObject(TestSupport.http("POST", "/api/create-order", null, null,
                    "{\"oid\":" + oid + ",\"products\":[]}")[1]).getJSONArray("products").toString());
        } catch (Exception e) {
            return e.toString();
        }
    }
}
