package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.util.Util;

/**
 * Shows a web page (extra URL, with IS_VIDEO for a video page) or the help page named by the
 * extra FILE_NAME, shipped as the asset help/NAME.html. Without either it shows the general help.
 */
public class HelpActivity extends BaseActivity {

    private static final String GENERAL_HELP = "Help";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        setTitle(R.string.help_title);

        WebView webView = findViewById(R.id.help_web_view);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("URL");
        if (url == null) {
            url = "file:///android_asset/help/" + helpPageName() + ".html";
        } else {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // A video page plays without another tap.
            settings.setMediaPlaybackRequiresUserGesture(!getIntent().getBooleanExtra("IS_VIDEO", false));
        }

        webView.loadUrl(url);
    }

    /**
     * Keys without a page of their own (an empty name) and the drawer's Help get the general page.
     */
    private String helpPageName() {
        String fileName = getIntent().getStringExtra("FILE_NAME");
        return Util.nullOrEmpty(fileName) ? GENERAL_HELP : fileName;
    }
}
