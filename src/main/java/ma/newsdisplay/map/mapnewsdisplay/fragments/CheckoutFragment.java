/*
 * Reads the cart's grouped selection and total from the arguments in onCreate, before any view
 * exists. onViewCreated then shows those products through a read-only ProductGroupListAdapter and
 * prints the total. The continue button flattens the groups into one product array and opens
 * OrderFragment in CartActivity's container. Because the fields are filled only in onCreate, the
 * view and the click handler both depend on the arguments being set before the fragment is added.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.adapters.ProductGroupListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order summary hosted by CartActivity, between CartFragment and OrderFragment. It shows the
 * products chosen in the cart (CartFragment.SELECTED_PRODUCTS, a JSON object group -> products)
 * and their total (CartFragment.SELECTED_PRODUCTS_TOTAL), and goes on to OrderFragment.
 */
public class CheckoutFragment extends Fragment {

    RecyclerView recyclerView;
    TextView textViewTotal;
    Button button;
    /**
     * The defaults mean missing arguments show an empty list and a total of 0,00 DH.
     */
    String selectedProducts = "{}";
    double total = 0;

    public CheckoutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A null string keeps the "{}" default. getDouble falls back to 0 when the key is
            // absent.
            if (getArguments().getString(CartFragment.SELECTED_PRODUCTS) != null)
                selectedProducts = getArguments().getString(CartFragment.SELECTED_PRODUCTS);
            total = getArguments().getDouble(CartFragment.SELECTED_PRODUCTS_TOTAL, 0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.checkoutRecyclerView);
        textViewTotal = view.findViewById(R.id.checkoutTotal);
        button = view.findViewById(R.id.checkoutContinueButton);

        // ordered = true: the groups are already made, shown read-only and expanded.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the raw JSON text, not a parsed object.
        recyclerView.setAdapter(new ProductGroupListAdapter(selectedProducts, getContext(), true));

        // Locale.FRANCE gives two decimals and a comma separator, so a total of 12.5 is shown as
        // "12,50 DH".
        textViewTotal.setText(getString(R.string.checkout_total) + " : "
                + String.format(Locale.FRANCE, "%.2f", total) + " DH");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OrderFragment takes the same arguments CartActivity gives it after registration:
                // the amount as a string, and the products as one list, under both
                // SELECTED_PRODUCTS and nid.
                String products = getProductList();
                Log.i("Checkout products", products);
                Fragment orderFragment = new OrderFragment();
                Bundle args = new Bundle();
                // This uses Java's plain double text rather than the formatted total: 12.5 becomes
                // "12.5" and 100 becomes "100.0".
                args.putString("amount", "" + total);
                args.putString("SELECTED_PRODUCTS", products);
                args.putString("nid", products);
                orderFragment.setArguments(args);
                // The order screen replaces this one in the same container and is put on the back
                // stack, so back returns to the summary.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.cratFrameLayout, orderFragment).addToBackStack(null).commit();
            }
        });
    }

    /**
     * Flattens {group: [product, ...], ...} into one JSON array of products.
     */
    private String getProductList() {
        JSONArray products = new JSONArray();
        try {
            // For example, {"A":[p1,p2],"B":[p3]} gives [p1,p2,p3]. Groups are visited in the
            // order names() returns.
            JSONObject groups = new JSONObject(selectedProducts);
            JSONArray names = groups.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    JSONArray group = groups.getJSONArray(names.getString(i));
                    for (int j = 0; j < group.length(); j++) {
                        products.put(group.getJSONObject(j));
                    }
                }
            }
        } catch (JSONException e) {
            // Any parse error, such as bad JSON, a group that is not an array or an item that is
            // not an object, stops the flattening there. The products collected before the error
            // are still returned.
            e.printStackTrace();
        }
        return products.toString();
    }

    /**
     * Implemented by CartActivity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void onFragmentInteraction(String message);
    }
}
