/*
 * Shows a series of web pages whose URLs come from the launching intent, one at a time in a
 * WebView, and closes after the last page or when the user skips. The user moves between pages
 * with the back and forward buttons or with horizontal flings. showPage is the only method that
 * changes currentIndex and loads a URL. PageClient sends certain links to other apps, updates the
 * navigation buttons as each load starts and finishes, and shows an error panel when a load fails.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.external.FirebaseHelper;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;
import com.zenvavo.laurene.util.Helper;
import com.zenvavo.util.Util;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class NotificationActivity extends BaseActivity {

    private TextView headerText;
    private WebView webView;
    private View errorView;
    private TextView errorTextView;
    private View backButton;
    private int currentIndex;
    private GestureDetector gestureDetector;
    /**
     * URLs of the pages in display order; onCreate replaces this list with the WELCOME_PAGES
     * extra, and the done icon is tied to its last entry.
     */
    private ArrayList<String> pages = new ArrayList<>();

    /**
     * Returns null instead of throwing when n is outside the list.
     */
    private String getPage(int n) {
        if (n < 0 || n >= pages.size()) {
            return null;
        }
        return pages.get(n);
    }

    /**
     * Passes every touch on the WebView to the fling detector but returns false, so the WebView
     * still scrolls and follows links.
     */
    private boolean onGestureTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    private void showPage(int n) {
        currentIndex = n;
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on
        // page 0.
        backButton.setVisibility(n > 0 ? View.VISIBLE : View.INVISIBLE);

        webView.loadUrl(getPage(n));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        headerText = findViewById(R.id.notification_header);
        headerText.setText(getIntent().getStringExtra("WELCOME_TITLE"));

        pages = getIntent().getStringArrayListExtra("WELCOME_PAGES");

        gestureDetector = new GestureDetector(this, new GestureListener());
        backButton = findViewById(R.id.Back);
        webView = findViewById(R.id.WebView);
        errorView = findViewById(R.id.webview_error_view);
        errorTextView = findViewById(R.id.webview_error_text_view);
        View refreshButton = findViewById(R.id.webview_refresh_button);

        webView.setOnTouchListener((View view, MotionEvent event) -> onGestureTouch(view, event));
        refreshButton.setOnClickListener(this::pressedRefreshWebview);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient());

        // Page 0 is loaded on first creation; a recreated activity shows the page it was on.
        if (savedInstanceState == null) {
            showPage(0);
        } else {
            showPage(savedInstanceState.getInt("CURRENT_INDEX"));
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_INDEX", currentIndex);
    }

    public void pressedBack(View view) {
        if (this.currentIndex > 0) {
            // The currentIndex > 0 guard means this never wraps: with 3 pages at index 1, (1 + 3 -
            // 1) % 3 = 0.
            this.showPage((this.currentIndex + pages.size() - 1)%pages.size());
        }
    }

    public void pressedForward(View view) {
        if (currentIndex >= pages.size()-1) { //on last page - call finish()
            this.finish();
            return;
        }

        // This is only reached below the last index, so it works out to currentIndex + 1: with 3
        // pages at index 1, (1 + 3 + 1) % 3 = 2.
        this.showPage((this.currentIndex + pages.size() + 1)%pages.size());
    }

    public void pressedRefreshWebview(View view) {
        if (webView != null) {
            webView.reload();
        }
    }

    public void pressedSkip(View view) {
        // Logs the last path segment of the current page before closing, so a page ending in
        // intro/page2.html logs page2.html; a null or empty page logs nothing.
        String page = getPage(currentIndex);

        if (!Util.nullOrEmpty(page)) {
            FirebaseHelper.logEvent(this, "skip_button", new File(page).getName());
        }
        this.finish();
    }

    private class PageClient extends WebViewClient {
        private Exception loadError;

        /**
         * URLs that contain mailto, the notification tag string or surveymonkey go to another app
         * through a browsable VIEW intent, and a missing handler is only logged. Returning false
         * lets every other URL load in this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String tag = getString(R.string.notification_tag);
            if (url.contains("mailto") || url.contains(tag) || url.contains("surveymonkey")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Timber.w(e, "No app opens %s", url);
                }
                return true; //Prevents the link from opening in the current WebView instance
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared at each start so an earlier failure does not show on this page;
            // onReceivedError sets it before onPageFinished reads it.
            loadError = null;
            findViewById(R.id.Back).setClickable(view.canGoBack());
            findViewById(R.id.Forward).setClickable(view.canGoForward());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            findViewById(R.id.Back).setClickable(view.canGoBack());
            // Forward stays clickable on every finished page because on the last page it closes
            // the activity.
            findViewById(R.id.Forward).setClickable(true);

            ImageView button = findViewById(R.id.Forward);

            // The exact match means a redirect or a link followed inside the last page keeps the
            // forward icon.
            if(url.equals(pages.get(pages.size()-1))) {
                button.setImageResource(R.drawable.done);
            } else {
                button.setImageResource(R.drawable.fwd);
            }

            errorView.setVisibility(loadError == null ? View.GONE : View.VISIBLE);
            if (loadError != null) {
                errorTextView.setText(loadError.getLocalizedMessage());
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            String errorDescription = description;

            // With no connection, the offline message replaces the WebView's own description.
            if (!Helper.isInternetAvailable(webView.getContext())) {
               errorDescription = getString(R.string.alert_message_network_offline_base);
            }

            loadError = new Exception(errorDescription);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts only when it is faster than 400 px/s horizontally and drifts less
            // than 250 px vertically. It then needs more than 250 px of horizontal travel: moving
            // from x 600 to x 200 is 400 px leftward and goes forward, and a rightward move goes
            // back.
            if (Math.abs(velocityX) > 400.0f && Math.abs(e1.getY() - e2.getY()) < 250.0f) {
                if (e1.getX() - e2.getX() > 250.0f) {
                    pressedForward(webView);
                } else {
                    if (e2.getX() - e1.getX() > 250.0f) {
                        pressedBack(webView);
                    }
                }
            }
            return true;
        }
    }
}
