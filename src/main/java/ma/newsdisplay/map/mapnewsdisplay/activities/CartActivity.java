/*
 * Reads the registration request, the response and NO_ABONNE from the launching intent, and
 * confirms account creation when NO_ABONNE is absent or empty. It then adds a single fragment to
 * cratFrameLayout with amount, SELECTED_PRODUCTS and nid as arguments. AbonnementActivity supplies
 * these extras, including "total", from which amount is derived.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.Utility;
import ma.newsdisplay.map.mapnewsdisplay.fragments.CartFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.CheckoutFragment;
import ma.newsdisplay.map.mapnewsdisplay.fragments.ExceptionManager;
import ma.newsdisplay.map.mapnewsdisplay.fragments.OrderFragment;

/**
 * Hosts OrderFragment for the products chosen at registration, or CartFragment for a renewal
 * (NO_ABONNE). It keeps the registration request
 * and response for fragments through the getters below.
 */
public class CartActivity extends AppCompatActivity implements CartFragment.OnFragmentInteractionListener, CheckoutFragment.OnFragmentInteractionListener, OrderFragment.OnFragmentInteractionListener {


    /**
     * Request body of the registration POST, from the "json" extra; null when the launcher did not
     * send it.
     */
    String json;
    String resultString;
    /**
     * Value of the NO_ABONNE extra; null or "" selects the post-registration path, and any other
     * value selects CartFragment.
     */
    String info;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Called before super.onCreate, ahead of any layout inflation or string lookup in this
        // method.
        Utility.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        if (getIntent() != null) {
           this.json = getIntent().getStringExtra("json");
           this.resultString = getIntent().getStringExtra("resultString");
           this.info = getIntent().getStringExtra("NO_ABONNE");
            Log.i("getIntent", "resultString: " + this.resultString);

        }

        // null and "" get the same treatment: both mean the user came straight from registration,
        // so the created-account message is shown.
        if (info == null){
            ExceptionManager.getInstance(CartActivity.this)
                    .ShowSnackMessage(getWindow().getDecorView()
                            .findViewById(android.R.id.content),getResources().getString(R.string.theUserHasBeenCreated),false);

        }
        else if (info.equals("")){
            ExceptionManager.getInstance(CartActivity.this)
                    .ShowSnackMessage(getWindow().getDecorView()
                            .findViewById(android.R.id.content),getResources().getString(R.string.theUserHasBeenCreated),false);

        }

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

        // A logged-in non-subscriber (NO_ABONNE) picks products in CartFragment first.
        Fragment orderFragment = (info == null || info.equals("")) ? new OrderFragment() : new CartFragment();
        Bundle args = new Bundle();
        // total defaults to 0 when absent, so amount becomes "0.0"; a total of 150.5 becomes
        // "150.5".
        args.putString("amount",""+getIntent().getDoubleExtra("total", 0));
        // getStringExtra returns null for a missing key, so the fragment may receive null for
        // SELECTED_PRODUCTS or nid.
        args.putString("SELECTED_PRODUCTS",getIntent().getStringExtra("SELECTED_PRODUCTS"));
        args.putString("nid",getIntent().getStringExtra("nid"));
        orderFragment.setArguments(args);
        // With addToBackStack, the first back press removes OrderFragment and leaves the frame
        // empty. The next press leaves the activity. A recreated activity (rotation) gets its
        // fragment back from the saved state.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.cratFrameLayout, orderFragment).addToBackStack(null).commit();

    }

    /**
     * Both listener callbacks are required by the fragment interfaces and do nothing here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onFragmentInteraction(String message) {

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));

    }

    /**
     * Each getter returns null when the matching extra was absent from the launching intent.
     */
    public String getJson() {
        return json;
    }

    public String getResultString() {
        return resultString;
    }

    public String getInfo() {
        return info;
    }

}
