/*
 * Shows a web page in a WebView, with a modal progress dialog while the page loads. onCreate
 * inflates the layout and calls init, which sets up the view and the dialog and starts loading a
 * fixed address. It then calls listener, which installs a client that shows the dialog when a page
 * starts and hides it when the page finishes. The dialog is shared between these callbacks and
 * onDestroy, which dismisses it.
 */
package com.alnorel.powertrack;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity{


    WebView webview;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_reports_pdf_layout);

        init();

        listener();

    }

    private void init() {

        webview = (WebView) findViewById(R.id.webview);
        // Turns JavaScript on so the loaded page's scripts can run.
        webview.getSettings().setJavaScriptEnabled(true);

        pDialog = new ProgressDialog(this);
        pDialog.setTitle("PDF");
        pDialog.setMessage("Loading...");
        pDialog.setIndeterminate(false);
        // The dialog is not cancelable, so a back press cannot close it; only onPageFinished or
        // onDestroy removes it.
        pDialog.setCancelable(false);

        // The address is fixed in code, so every launch opens the same page.
        String url = "https://drive.google.com/file/d/0B534aayZ5j7Yc3RhcnRlcl9maWxl/view";
        webview.loadUrl(url);

    }

    private void listener() {

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A page still loading leaves the dialog up; it goes with the window.
        pDialog.dismiss();
        super.onDestroy();
    }

    private class Callback extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

}
