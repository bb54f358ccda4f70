/*
 * Lets the user pick a year and shows that year's history page in a WebView. The year list runs
 * from the current year down to 1900, so position 0 is always the current year. Picking an entry
 * in either spinner loads the page for the year chosen in the first spinner, hides the text view
 * and shows the WebView. Loading progress appears in the window title and progress bar, as in the
 * coverage screen.
 */
package com.solvono.distquakenoads;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * History activity
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be requested before any content is set, so it runs before setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_card);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        List<String> list = new ArrayList<String>();
        // Adds currentYear - 1900 + 1 entries, newest first.
        for (int i = currentYear; i >= 1900; i--) {
            list.add(Integer.toString(i));
        }

        // webview
        final WebView webView = findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Scales WebView progress 0 to 100 into the window bar's 0 to 10000 range and restores the
        // app name at 100.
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
        final TextView textView = findViewById(R.id.textView1);
        // The adapter is declared with a raw type, hence the suppressed warnings.
        @SuppressWarnings({"unchecked","rawtypes"})
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner yearSpinner = findViewById(R.id.spinner1);
        yearSpinner.setAdapter(adapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> arg0, View view,
                                       int position, long id) {
                // Reads the chosen year as text and appends it to the page query.
                String selectedYear = yearSpinner.getSelectedItem().toString();
                webView.loadUrl("http://history.example/mysql/distquake_history.php?year=" + selectedYear);
                // The text view gives way to the WebView once a page has been requested.
                textView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
        final Spinner spinner2 = findViewById(R.id.spinner2);
        // The second spinner's own position is never read; any choice in it reloads the year
        // picked in the first spinner.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> arg0, View view,
                                       int position, long id) {
                // Looks the first spinner up again by its id rather than using yearSpinner.
                Spinner spinner = findViewById(R.id.spinner1);
                String annoSelezionato = spinner.getSelectedItem().toString();
                webView.loadUrl("http://history.example/mysql/distquake_history.php?year=" + annoSelezionato);
                textView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
    }

    @Override
    public void onResume() {
        // Only calls the superclass; the page shown stays as it was.
        super.onResume();
    }
}
