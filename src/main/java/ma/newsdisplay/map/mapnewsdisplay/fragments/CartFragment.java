package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ma.newsdisplay.map.mapnewsdisplay.AppController;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.adapters.ProductGroupListAdapter;
import ma.newsdisplay.map.mapnewsdisplay.model.MapProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CartFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CartFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CartFragment extends Fragment {

    /**
     * Argument keys for newInstance; their values are read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    RecyclerView recyclerView;

    ProductGroupListAdapter productGroupListAdapter;
    /**
     * Bundle keys under which CheckoutFragment receives the cart JSON and the total.
     */
    public static final String SELECTED_PRODUCTS ="SELECTED_PRODUCTS" ;
    public static final String SELECTED_PRODUCTS_TOTAL ="SELECTED_PRODUCTS_TOTAL" ;
    Map<String, ArrayList<MapProduct>> mapproducts;

    Button button;
    public CartFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CartFragment.
     */
    public static CartFragment newInstance(String param1, String param2) {
        // Parameters go through setArguments because the arguments bundle survives recreation,
        // which constructor parameters would not.
        CartFragment fragment = new CartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_cart, container, false);

        recyclerView = view.findViewById(R.id.product_list);
        button = view.findViewById(R.id.cartSendButton);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Serializes the adapter's cart to JSON. productGroupListAdapter is null until the
                // product response arrives; an empty cart is written then, so the tap asks for a
                // choice. On IOException the writer may stay empty, and the parse below then
                // throws JSONException.
                ObjectMapper mapper = new ObjectMapper();
                StringWriter response = new StringWriter();
                try {

                    mapper.writeValue(response, productGroupListAdapter != null ? productGroupListAdapter.getCart() : new HashMap<String, ArrayList<MapProduct>>());
                }catch (IOException e){
                    e.printStackTrace();
                }
                Log.i("response cart",""+response);
                // The cart's products are written as nested objects, e.g. {"a":[{"title":"x"}]}, so
                // the text is parsed as it is and quotes or backslashes in a field stay intact.
                String      resultCart  = response.toString();
                Log.i("response cart",resultCart);
                try {
                    JSONObject jCart = new JSONObject(resultCart);
                    Log.i("response cart length",""+jCart.length());
                    // Groups with no selected items are dropped, so only non-empty groups reach
                    // checkout.
                    if (jCart.length() > 0){
                        // Snapshot of the keys so that removing entries does not shift the indices
                        JSONArray names = jCart.names();
                        for (int i = 0 ; i < names.length() ; i++){
                            JSONArray list =  jCart.getJSONArray(names.getString(i));
                            Log.i("response "+names.getString(i)+"length",""+list.length());
                            if (list.length() <= 0){
                                jCart.remove(names.getString(i));
                            }
                        }
                    }
                    Log.i("response cart json",jCart.toString());
                    // If the cart is empty after pruning, a red snackbar shows for 3000 ms and the
                    // view stays on the cart.
                    if (jCart.length() <= 0){
                        Snackbar snackbar = Snackbar.make(getView(), R.string.SelectAtLeastOneElement, 3000);
                        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
                        snackbar.getView().setBackgroundResource(android.R.color.holo_red_light);
                        snackbar.show();
                    }else {
                        Log.i("CARTMAP", resultCart );
                        Fragment fragment = new CheckoutFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(SELECTED_PRODUCTS , jCart.toString());
                        bundle.putDouble(SELECTED_PRODUCTS_TOTAL , productGroupListAdapter.getTotal());
                        Log.i("TOTAAAL", ""+ productGroupListAdapter.getTotal());
                        fragment.setArguments(bundle);
                        // Checkout replaces the cart in cratFrameLayout and goes on the back
                        // stack, so back returns to the cart.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.cratFrameLayout, fragment).addToBackStack(null).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The product list is requested each time the view is created. The adapter exists only
        // once this response arrives.
        StringRequest jsObjRequest = new StringRequest(Request.Method.GET,
                getString(R.string.host_name) + "/api/product?_format=json",


                new Response.Listener<String>(){


                    @Override
                    public void onResponse(String response) {

                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                        productGroupListAdapter =
                                new ProductGroupListAdapter(
                                        response ,
                                        getContext(),
                                        false);

                        recyclerView.setAdapter(productGroupListAdapter);


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        })
                ;
        jsObjRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsObjRequest);



        return view ;
    }


    /**
     * Forwards to the host activity and does nothing while detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context throws at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


}
