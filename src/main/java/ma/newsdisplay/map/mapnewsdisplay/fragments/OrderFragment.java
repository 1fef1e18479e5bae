/*
 * Collects billing details for a cart checkout, creates the order on a background task, then opens
 * PaymentActivity. onCreateView binds the form, builds the clickable terms link, and prefills
 * names, email and credentials from the hosting CartActivity's user data. The place-order click
 * validates the form and fills paymentIntent with billing extras, then runs CreateOrderAsyn. That
 * task's onPostExecute adds the order id to the same paymentIntent, launches AddOrderProduct and
 * starts the payment screen. One ProgressDialog spans both tasks, and the fragment expects
 * arguments carrying "amount" and "nid".
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import ma.newsdisplay.map.mapnewsdisplay.CommunicationManger;
import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.SessionManager;
import ma.newsdisplay.map.mapnewsdisplay.activities.CartActivity;
import ma.newsdisplay.map.mapnewsdisplay.activities.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends Fragment {

    /**
     * Built once in onCreateView and not cancelable; CreateOrderAsyn shows it, and it is dismissed
     * by AddOrderProduct's onPostExecute or by a parse error after order creation.
     */
    private ProgressDialog pDialog;
    /**
     * Filled from the SELECTED_PRODUCTS argument in onViewCreated and only logged after the order
     * is created.
     */
    String order = "";
    Button button;
    /**
     * Set during prefill, either from the JSON user record or from the session user, and sent as
     * the 10th and 11th CreateOrder values; stays null if prefill throws before reaching it.
     */
    String username;
    String password;
    RadioButton radioButtonPaymentMethode;
    CheckBox checkboxConditionGeneral;
    EditText editTextAdress1;
    EditText editTextAdress2;
    EditText editTextCity;
    EditText editTextCompany;
    EditText editTextFirstName;
    EditText editTextLastName;
    EditText editTextmail;
    EditText editTextphone;
    EditText editTextzipCode;
    TextView textViewConditionGeneral;
    /**
     * Built in the click handler before CreateOrderAsyn runs; onPostExecute adds "Oid" to this
     * same instance before starting it, so it must exist before the task finishes.
     */
    Intent paymentIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);
        editTextAdress1 = view.findViewById(R.id.edittext_order_adresse_line1);
        editTextAdress2 = view.findViewById(R.id.edittext_order_adresse_line2);
        editTextCity = view.findViewById(R.id.edittext_order_city);
        editTextCompany = view.findViewById(R.id.edittext_order_company);
        editTextFirstName = view.findViewById(R.id.edittext_order_first_name);
        editTextLastName = view.findViewById(R.id.edittext_order_last_name);
        editTextzipCode = view.findViewById(R.id.edittext_order_zipCode);
        editTextmail = view.findViewById(R.id.edittext_order_email);
        editTextphone = view.findViewById(R.id.edittext_order_phone);
        radioButtonPaymentMethode = view.findViewById(R.id.radio_payment);
        textViewConditionGeneral = view.findViewById(R.id.textViewConditionGeneral);
        checkboxConditionGeneral=view.findViewById(R.id.checkboxConditionGeneral);
        // The text is the prefix, a space, then the link label, and the ClickableSpan covers only
        // the label. Example: an 8-character prefix makes the span start at 9 and end at 9 plus
        // the label length.
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        spanTxt.append(getString(R.string.ReadAndAccept) + " ");
        spanTxt.append(getString(R.string.conditionsGeneral));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The target URL is host_name followed directly by conditionsGeneralLink, opened
                // with ACTION_VIEW by whatever app handles it.
                Intent intentShopping = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.host_name) + getString(R.string.conditionsGeneralLink)));
                getActivity().startActivity(intentShopping);

            }
        }, (getString(R.string.ReadAndAccept) + " ").length(),
                (getString(R.string.ReadAndAccept) + " ").length() + getString(R.string.conditionsGeneral).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps on the TextView would not reach the span's onClick.
        textViewConditionGeneral.setMovementMethod(LinkMovementMethod.getInstance());
        textViewConditionGeneral.setText(spanTxt);

        // Assumes the host is CartActivity; any other host makes this cast throw
        // ClassCastException.
        CartActivity cartActivity = (CartActivity) getActivity();

        try {
            // There are two prefill shapes. A non-empty getJson is an object whose fields each
            // wrap a "value". Otherwise getInfo is an array whose first element holds flat
            // strings, with names HTML-decoded, and the credentials come from SessionManager.
            if (cartActivity.getJson() != null && !cartActivity.getJson().equals("")) {
                JSONObject jsonObject = new JSONObject(cartActivity.getJson());
                editTextFirstName.setText(jsonObject.getJSONObject("field_prenom").getString("value"));
                editTextLastName.setText(jsonObject.getJSONObject("field_nom").getString("value"));
                editTextmail.setText(jsonObject.getJSONObject("mail").getString("value"));
                username = jsonObject.getJSONObject("name").getString("value");
                password = jsonObject.getJSONObject("pass").getString("value");
            } else {
                JSONArray jsonArray = new JSONArray(cartActivity.getInfo());
                editTextFirstName.setText(Html.fromHtml(jsonArray.getJSONObject(0).getString("field_prenom_1")));
                editTextLastName.setText(Html.fromHtml(jsonArray.getJSONObject(0).getString("field_nom")));
                editTextmail.setText(jsonArray.getJSONObject(0).getString("mail"));
                username = SessionManager.getInstance(getContext()).getMapUSer().getName();
                password = SessionManager.getInstance(getContext()).getMapUSer().getPass();
            }

        } catch (JSONException e) {
            // A missing or malformed field stops prefill at that point: fields set earlier keep
            // their text, while later ones and the credentials stay unset.
            e.printStackTrace();
        }

        final LinearLayout footerAbonner = view.findViewById(R.id.footerAbonner);
        final RelativeLayout AbonnementAct = view.findViewById(R.id.order_const_layout);
        // Hide the footer while the soft keyboard is shown
        AbonnementAct.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                AbonnementAct.getWindowVisibleDisplayFrame(r);
                int screenHeight = AbonnementAct.getRootView().getHeight();
                // Height hidden by the keyboard is the root height minus the visible frame height.
                // Example: a root of 1920 with a visible frame from 0 to 1100 gives 820, which is
                // over 100, so the footer is hidden.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > 100) {
                    footerAbonner.setVisibility(View.GONE);
                } else {
                    footerAbonner.setVisibility(View.VISIBLE);
                }

            }
        });
        // Created here but only shown when CreateOrderAsyn starts.
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getString(R.string.Loading));
        pDialog.setCancelable(false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        button = view.findViewById(R.id.button_place_order);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms checkbox is checked first. Fields are then validated one at a time, so
                // each tap marks only the first failing field. Company, zip code and the second
                // address line are never required.
                if (checkboxConditionGeneral.isChecked()) {

                    if (editTextFirstName.getText().toString().equals("")) {
                        editTextFirstName.setError(getString(R.string.theLastNameIsRequired));
                    } else if (editTextLastName.getText().toString().equals("")) {
                        editTextLastName.setError(getString(R.string.theNameIsRequired));
                    } else if (editTextAdress1.getText().toString().equals("")) {
                        editTextAdress1.setError(getString(R.string.adresseRequired));
                    } else if (editTextCity.getText().toString().equals("")) {
                        editTextCity.setError(getString(R.string.cityRequired));
                    } else if (editTextphone.getText().toString().equals("") || editTextphone.getText().length() < 10) {
                        editTextphone.setError(getString(R.string.errorPhone));
                    } else {
                        // Email is trimmed before matching Patterns.EMAIL_ADDRESS, and the trimmed
                        // text is what gets sent.
                        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(editTextmail.getText().toString().trim()).matches()) {
                            editTextmail.setError(getString(R.string.enterValideEmail));
                        } else {
                            paymentIntent = new Intent(getContext(), PaymentActivity.class);
                            // Billing name joins first and last name with a space; the street
                            // likewise joins both address lines.
                            paymentIntent.putExtra("BillToName", editTextFirstName.getText().toString().trim() + " " + editTextLastName.getText().toString().trim());
                            paymentIntent.putExtra("amount", getArguments().getString("amount"));
                            paymentIntent.putExtra("BillToCity", editTextCity.getText().toString().trim());
                            paymentIntent.putExtra("BillToCompany", editTextCompany.getText().toString().trim());
                            // Country is a fixed string and state/province is always sent empty.
                            paymentIntent.putExtra("BillToCountry", "Maroc");
                            paymentIntent.putExtra("BillToPostalCode", editTextzipCode.getText().toString().trim());
                            paymentIntent.putExtra("BillToStreet1", editTextAdress1.getText().toString().trim() + " " + editTextAdress2.getText().toString().trim());
                            paymentIntent.putExtra("BillToStateProv", "");
                            paymentIntent.putExtra("email", editTextmail.getText().toString().trim());
                            paymentIntent.putExtra("phone", editTextphone.getText().toString().trim());

                            CartActivity cartActivity = (CartActivity) getActivity();
                            String result = null;
                            // true when the user data is a JSON array (info), false when it is a JSON object (result string)
                            boolean resultIsArray = false;
                            // Picks the user data to read ids from. The result string is checked
                            // second, so when both it and info are non-empty, the result string
                            // wins and is parsed as an object.
                            if (cartActivity.getInfo() != null && !cartActivity.getInfo().equals(""))
                            {
                                resultIsArray = true;
                                result = cartActivity.getInfo();
                            }
                            if (cartActivity.getResultString() != null && !cartActivity.getResultString().equals("")) {
                                resultIsArray = false;
                                result = cartActivity.getResultString();
                            }
                            try {
                                JSONObject jsonObject = null;
                                JSONArray jsonArray = null;


                                if (resultIsArray) {
                                    jsonArray = new JSONArray(result);
                                } else {
                                    jsonObject = new JSONObject(result);
                                }

                                CreateOrderAsyn createOrderAsyn = new CreateOrderAsyn();

                                // The uuid, like the uid passed next, is read by shape: from an
                                // array, the first element's flat "uuid"; from an object, the
                                // "value" of the first entry in its "uuid" array.
                                String uuid = resultIsArray ? ((JSONObject) jsonArray.get(0)).getString("uuid") : ((JSONObject) jsonObject.getJSONArray("uuid").get(0)).getString("value");
                                // CreateOrder takes these 12 strings by position: first name,
                                // amount, city, zip, street, email, uuid, uid, last name,
                                // username, password, products.
                                createOrderAsyn.execute(editTextFirstName.getText().toString().trim(), getArguments().getString("amount"), editTextCity.getText().toString().trim(), editTextzipCode.getText().toString().trim(), editTextAdress1.getText().toString().trim() + " " + editTextAdress2.getText().toString().trim(), editTextmail.getText().toString().trim(), uuid, resultIsArray ? ((JSONObject) jsonArray.get(0)).getString("uid") : ((JSONObject) jsonObject.getJSONArray("uid").get(0)).getString("value"), editTextLastName.getText().toString().trim(), username, password, getArguments().getString("nid"));

                            }    catch (JSONException e) {e.printStackTrace();}
                                }
                            }

                }
                else {
                    // Without the terms accepted, nothing is validated or sent and only a snack
                    // message is shown.
                    ExceptionManager.getInstance(getContext()).ShowSnackMessage( getView(), getString(R.string.YouHaveToRead), true);
                }
            }
        });
        // Read after the listener is attached; the value is only used for logging in
        // CreateOrderAsyn.
        if (getArguments() != null) {
            order = getArguments().getString("SELECTED_PRODUCTS");
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String s);
    }



    /**
     * Guarded so a second call does not show the dialog twice.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) pDialog.show();
    }

    /**
     * Guarded so dismissing an already hidden dialog does nothing.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) pDialog.dismiss();
    }


    /**
     * Forwards the 12 positional strings unchanged to CreateOrder off the UI thread, then parses
     * the response on the UI thread.
     */
    private class CreateOrderAsyn extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showpDialog();

        }

        @Override
        protected String doInBackground(String... strings) {
            return CommunicationManger.getInstance(getContext()).CreateOrder(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.i("Result Order", s);

            try {
                JSONObject jsonObject = new JSONObject(s);

                // The order id is the "value" of the first entry in "order_id"; it becomes the Oid
                // extra and the first AddOrderProduct parameter, with the nid argument second.
                paymentIntent.putExtra("Oid", ((JSONObject) jsonObject.getJSONArray("order_id").get(0)).getString("value"));

                Log.i("Order_OrderFragment", order);
                String[] params = new String[2];
                params[0] = ((JSONObject) jsonObject.getJSONArray("order_id").get(0)).getString("value");
                params[1] = getArguments().getString("nid");

                // Payment starts right away without waiting for AddOrderProduct, so the product
                // call and the payment screen run at the same time.
                new AddOrderProduct().execute(params);
                startActivity(paymentIntent);

            } catch (JSONException e) {

                // On a response that is not the expected JSON, the error is logged to Crashlytics
                // under code 1004, the dialog is dismissed, and a snack is shown; the payment
                // screen is not opened.
                Crashlytics.log(e.getMessage());
                Crashlytics.log(Log.ERROR, "Error N\u02da 1004", e.getMessage());
                e.printStackTrace();
                hidepDialog();

                ExceptionManager.getInstance(getContext()).ShowSnackMessage(getView(), "Error 1004", true);
            }

        }
    }


    /**
     * Sends the order id and nid to AddOrderProduct; a JSONException there yields null instead of
     * a response.
     */
    private class AddOrderProduct extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            try {
                return CommunicationManger.getInstance(getContext()).AddOrderProduct(strings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s != null)
                Log.i("AddProductResponse", s);
            // Runs whether or not a response came back, ending the wait indicator started by
            // CreateOrderAsyn.
            hidepDialog();
        }
    }
}
