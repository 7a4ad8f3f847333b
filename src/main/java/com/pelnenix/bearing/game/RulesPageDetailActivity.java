/*
 * Reads the rules HTML string from the intent that launched it and renders that string in a
 * WebView below a toolbar with an up button.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Shows the game's full rules, the HTML page handed over in the extra {@link #HTML_RULES}.
 */
public class RulesPageDetailActivity extends BaseToolbarActivity {

    public static final String HTML_RULES = "html_rules";

    @Override
    protected int specifyContentViewId() {
        return R.layout.rules_page_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        WebView webView = (WebView) findViewById(R.id.rules_web_view);
        // With a null base URL the WebView uses about:blank as the page's origin, so relative
        // links and images in the HTML have nothing to resolve against.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra(HTML_RULES), "text/html", "UTF-8", null);
    }
}
