package com.prinoto.specular;

import android.os.Bundle;
import android.webkit.WebView;

public class TipsAndTricksActivity extends PrinoToActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_and_tricks);

        mWebView = (WebView) findViewById(R.id.tips_and_tricks_web_view);

        // The page is loaded on first creation. A recreated activity restores the page it showed
        // from the saved state, and loads it again only when no state was saved.
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            // The page variant depends on the logged user's type.
            if (mPrinoTo.auth.loggedUser.isTypeVisuallyImpaired()) {
                mWebView.loadUrl("https://www.vendor.example/tips/?type=VI");
            } else {
                mWebView.loadUrl("https://www.vendor.example/tips/?type=S");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }
}
