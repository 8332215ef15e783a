/*
 * Shows the bundled privacy-policy page in a WebView, attaching the view to the screen only after
 * the page finishes loading, or closes at once when there is no intent.
 */
package com.cyvenia.storysaver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvenia.storysaver.core.StoryUtils;

public class WebActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("loading privacy policy");
            progressDialog.show();
            StoryUtils.log(intent.toString());
            Uri data = intent.getData();
            WebView webView = new WebView(this);
            // Only a data URI containing "privacypolicy" maps to the bundled asset page.
            webView.loadUrl(data.toString().contains("privacypolicy") ? "file:///android_asset/privacypolicy.html" :
            "");
            // The WebView becomes the content view only in onPageFinished, so the progress dialog
            // covers the whole load.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                    setContentView(webView);
                    super.onPageFinished(view, url);
                }
            });
        } else {
            finish();
        }
    }

}
