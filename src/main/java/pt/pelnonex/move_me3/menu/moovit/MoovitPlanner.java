/*
 * Activity that opens a public transit trip-planner web page in an embedded WebView, starting from
 * the location passed in the intent extra "userLocation".
 */
package pt.pelnonex.move_me3.menu.moovit;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import pt.pelnonex.move_me3.R;

public class MoovitPlanner extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moovit_planner);
        LatLng userLocation = getIntent().getParcelableExtra("userLocation");

        ImageView backButton = findViewById(R.id.moovit_planner_back_button);
        backButton.setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.wv_moovit_planner);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // The start point goes in the fll parameter as latitude and longitude joined by an
        // underscore, so 38.7 and -9.1 become "38.7_-9.1".
        String urlMoovit = "https://moovitapp.com/?customerId=YOUR_CUSTOMER_ID&metroId=1904&lang=pt&from=A minha localização&fll=" + userLocation.latitude + "_" + userLocation.longitude;
        webView.loadUrl(urlMoovit);
    }
}
