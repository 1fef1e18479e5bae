/*
 * Turns order and billing details from the launching intent into a hidden HTML form and loads it
 * into a WebView, where an onload script posts it to the payment host's senddata endpoint. The
 * gateway's redirects stay inside the same WebView, and onPageStarted checks each URL. The okUrl
 * opens LoginActivity with ORDER_STATUS set to true, the failUrl shows a toast, and the shop root
 * or "/No" URL just closes the activity. A chrome client mirrors load progress on the progress
 * bar, and random supplies the form's rnd field.
 */
package ma.newsdisplay.map.mapnewsdisplay.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import ma.newsdisplay.map.mapnewsdisplay.R;

public class PaymentActivity extends AppCompatActivity

{
    private WebView mWebView;
    /**
     * Keys of the intent extras read into the form. BillToCountry is declared, but the form always
     * sends "MA". The phone value fills the field named tel, and ORDER_STATUS is only written,
     * onto the intent that opens LoginActivity.
     */
    public static final String amount = "amount";
    public static final String Oid = "Oid";
    public static final String ORDER_STATUS = "OrderStatus";
    public static final String BillToName = "BillToName";
    public static final String BillToCompany = "BillToCompany";
    public static final String BillToStreet1 = "BillToStreet1";
    public static final String BillToCity = "BillToCity";
    public static final String BillToStateProv = "BillToStateProv";
    public static final String BillToPostalCode = "BillToPostalCode";
    public static final String BillToCountry = "BillToCountry";
    public static final String email = "email";
    public static final String phone = "phone";

    /**
     * Shown while a page is below 100 percent loaded and hidden at 100 by the chrome client.
     */
    ProgressBar progress;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_payment);
    progress=findViewById(R.id.PaymentprogressBar);
    getWindow().setTitle("Title");
    Intent intent = getIntent();
    // auto-submitting form that posts the payment request to the payment gateway
    String html = "<html>\n" +
        "<head>\n" +
        "<title>Generic Hash Request Handler</title>\n" +
        "<meta http-equiv=\"Content-Language\" content=\"tr\">\n" +
        "<meta http-equiv=\"Content-Type\" content=\"text/html; " +
        "charset=ISO-8859-9\">\n" +
        "<meta http-equiv=\"Pragma\" content=\"no-cache\">\n" +
        "<meta http-equiv=\"Expires\" content=\"now\">\n" +
        "</head>\n" +
        "\n" +
        "<body onload=\"javascript:moveWindow()\">\n" +
        "\n" +
        "\n" +
        "\n" +
        "\t<form name=\"pay_form\" method=\"post\" action=\"" + getResources().getString(R.string.host_name) + "/uc_cmi/senddata\">\n" +
        "\t\t<input type=\"hidden\" name=\"clientid\" value=\"" + getResources().getString(R.string.clientid) + "\"> \n" +
        "\t\t<input type=\"hidden\" name=\"amount\" value=\"" + attr(intent.getStringExtra(amount)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"okUrl\" value=\"" + getResources().getString(R.string.host_name) + "/uc_cmi/mobok\">\n" +
        "\t\t<input type=\"hidden\" name=\"failUrl\" value=\"" + getResources().getString(R.string.host_name) + "/uc_cmi/fail\">\n" +
        "\t\t<input type=\"hidden\" name=\"TranType\" value=\"PreAuth\">\n" +
        "\t\t<input type=\"hidden\" name=\"callbackUrl\" value=\"" + getResources().getString(R.string.host_name) + "/uc_cmi/callback\">\n" +
        "\t\t<input type=\"hidden\" name=\"shopurl\" value=\"" + getResources().getString(R.string.host_name) + "/\">\n" +
        "\t\t<input type=\"hidden\" name=\"currency\" value=\"504\">\n" +
        "\t\t<input type=\"hidden\" name=\"rnd\" value=\"" + attr(random()) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"storetype\" value=\"3D_PAY_HOSTING\">\n" +
        "\t\t<input type=\"hidden\" name=\"hashAlgorithm\" value=\"ver3\">\n" +
        "\t\t<input type=\"hidden\" name=\"lang\" value=\"fr\">\n" +
        "\t\t<input type=\"hidden\" name=\"refreshtime\" value=\"5\">\n" +
        "\t\t<input type=\"hidden\" name=\"BillToName\" value=\"" + attr(intent.getStringExtra(BillToName)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"BillToCompany\" value=\"" + attr(intent.getStringExtra(BillToCompany)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"BillToStreet1\" value=\"" + attr(intent.getStringExtra(BillToStreet1)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"BillToCity\" value=\"" + attr(intent.getStringExtra(BillToCity)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"BillToStateProv\" value=\"" + attr(intent.getStringExtra(BillToStateProv)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"BillToPostalCode\" value=\"" + attr(intent.getStringExtra(BillToPostalCode)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"BillToCountry\" value=\"MA\">\n" +
        "\t\t<input type=\"hidden\" name=\"email\" value=\"" + attr(intent.getStringExtra(email)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"tel\" value=\"" + attr(intent.getStringExtra(phone)) + "\">\n" +
        "\t\t<input type=\"hidden\" name=\"encoding\" value=\"UTF-8\">\n" +
        "\t\t<input type=\"hidden\" name=\"oid\" value=\"" + attr(intent.getStringExtra(Oid)) + "\">\n" +
        "\t</form>\n" +
        "\t\n" +
        "\t  <script type=\"text/javascript\" language=\"javascript\">\n" +
        "        function moveWindow() {\n" +
        "           document.pay_form.submit();\n" +
        "        }\n" +
        "    </script>\n" +
        "\n" +
        "</body>\n" +
        "\n" +
        "</html>";

    mWebView =findViewById(R.id.paymentWebView);
    // JavaScript must be on because the form is submitted only by the body's onload script; with
    // it off the page would stay blank and nothing would reach the gateway.
    mWebView.getSettings().setJavaScriptEnabled(true);
    Log.i("Html",html);
    // Sent as base64, so no character of a field ('#', '%', the "&#39;" of an apostrophe) is read
    // as part of a URL. The charset of the bytes matches the meta tag inside the markup.
    mWebView.loadData(Base64.encodeToString(html.getBytes(Charset.forName("ISO-8859-9")), Base64.NO_WRAP),"text/html","base64");
        // Tracks load progress: a value below 100 makes a hidden bar visible, every value is set
        // on the bar, and 100 hides it. A page loading at 30, 70 and then 100 shows the bar at 30,
        // updates it at 70 and removes it at 100.
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress1) {
                super.onProgressChanged(view, progress1);
                if (progress1 < 100 && progress.getVisibility() == ProgressBar.GONE) {
                   progress.setVisibility(ProgressBar.VISIBLE);
                }

                progress.setProgress(progress1);
                if (progress1 == 100) {
                   progress.setVisibility(ProgressBar.GONE);
                }
            }
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

    mWebView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation, including the gateway's redirects, is loaded here and true is
            // returned, so nothing opens in an outside browser and each step passes through
            // onPageStarted below.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each check compares the whole URL for equality with host_name plus a fixed path, so
            // a query string, fragment or extra slash on the same page is not matched and the
            // activity stays open.
            super.onPageStarted(view, url, favicon);
            // here we will check the URL and check that we dont get error code
                // we will do the redirect in Java and not let JavaScript to do it.
                  Log.i("onPageStarted","URL: " +url);
                // Matches the okUrl field of the form; on this page the result is handed to
                // LoginActivity and this screen closes.
                if (url.equals(getResources().getString(R.string.host_name)+"/uc_cmi/mobok")) {
                    Intent intentCheckout = new Intent(PaymentActivity.this, LoginActivity.class);
                    intentCheckout.putExtra(ORDER_STATUS, true);
                    // CLEAR_TOP removes any activities above an existing LoginActivity in the
                    // task, so the payment pages are not left above it.
                    intentCheckout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentCheckout);
                    finish();
                }
                // The shopurl sent in the form; reaching it closes the activity without passing a
                // status.
                if((url.equals(getResources().getString(R.string.host_name)+"/"))) {

                    finish();

                }
            // A "/No" page on the host also closes the activity, with no status and no message.
            if (url.equals(getResources().getString(R.string.host_name)+"/No")) {

                finish();

            }
            // The fail URL shows a message before the activity closes. A toast, unlike a snackbar
            // on this window, stays up after finish().
            if (url.equals(getResources().getString(R.string.host_name)+"/uc_cmi/fail")) {
                    Toast.makeText(getApplicationContext(), "Une Error est servenu essayer a nouveau", Toast.LENGTH_LONG).show();
                finish();

            }
        }
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        });

}

    // escapes a value placed inside an attribute of the generated form
    private static String attr(String value) {
        // A null extra becomes the literal text "null" in the field. Any other value is
        // HTML-escaped, so quotes, ampersands and angle brackets stay inside the value attribute.
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    /**
     * Builds the rnd value. The length is nextInt(24) + 1, so 1 to 24 characters, and each
     * character is nextInt(96) + 32, a code from 32 to 127; a draw of 4 gives five characters. The
     * result may contain quotes or ampersands, which is why the form passes it through attr.
     */
    public static String random() {
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        int i = random.nextInt(24) + 1;
        for (int cnt = 0; cnt < i; cnt++) {
            int minChar = 32, maxChar = 128;
            char randomnumber = (char) (random.nextInt(maxChar - minChar) + minChar);
            password.append(randomnumber);
        }
        return password.toString();
    }

   /**
    * Draws count characters uniformly from the 62 digits and letters with a SecureRandom. A count
    * of zero gives an empty string, and a negative count makes the StringBuilder constructor
    * throw.
    */
   String randomAlphaNum(int count) {
        final String ALPHA_NUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++)
            sb.append(ALPHA_NUM.charAt(rnd.nextInt(ALPHA_NUM.length())));
        return sb.toString();
    }
}
