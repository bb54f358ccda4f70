/*
 * Shows a web page whose address comes from an intent extra in a WebView with JavaScript and zoom
 * on, plus a button that opens a short info dialog. While a page loads, the window title shows a
 * wait message and the window progress bar tracks loading, and the app name returns when progress
 * reaches 100.
 */
package com.solvono.distquakenoads;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Coverage activity
 */
public class CoverageActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this runs before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coverage_card);
        // Stays empty when the intent carries no extras.
        String mapURL = "";
        Bundle params = getIntent().getExtras();
        if (params != null)
            mapURL = params.getString("com.solvono.distquakenoads.url");
        // Loaded from the app's assets, so that font file must be bundled.
        Typeface robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        //button 1
        final Button button1 = findViewById(R.id.button1);
        button1.setTypeface(robotoLight);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(CoverageActivity.this);
                alert.setTitle(getString(R.string.coverage_info));
                alert.setMessage(getString(R.string.coverage_description));
                alert.setCancelable(true);
                // The close button needs no code, since an AlertDialog button dismisses the dialog
                // by itself.
                alert.setNegativeButton(getString(R.string.official_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.create().show();
            }
        });
        final WebView webView = findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // WebView progress is 0 to 100 while the window bar takes 0 to 10000, hence the times 100,
        // e.g. 45 becomes 4500.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setTitle(getString(R.string.map_wait));
                setProgress(progress * 100);
                if (progress == 100)
                    setTitle(getString(R.string.app_name));
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Keeps links opening in this WebView rather than handing them to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                setTitle(getString(R.string.map_wait));
                setProgress(progress * 100);
                if (progress == 100)
                    setTitle(getString(R.string.app_name));
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl(mapURL);
    }
}
