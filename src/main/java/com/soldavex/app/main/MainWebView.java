/*
 * Shows one linked file full-screen in a WebView, with a header title and a back button. onCreate
 * reads the link, title, file name and user from the launching intent, and takes the file type
 * from the file name's extension. It then picks one of three ways to load. Image files are wrapped
 * in a small HTML page built by formImage and shown under a loading dialog, the "gen" type loads
 * the link as is, and any other type goes through the Google Docs viewer. The Callback client
 * closes that dialog when an image page finishes and keeps followed links inside the same WebView.
 */
package com.soldavex.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.Utils;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.net.URLDecoder;

public class MainWebView extends Activity {
    /**
     * Address of the file to show, used as the image source, as the URL to load, and in the t=img
     * image test.
     */
    private String link;
    private String name;
    private String fileName;
    /**
     * Lower-cased extension of fileName, set in onCreate and read again by
     * Callback.onPageFinished.
     */
    private String type;
    private WebView webView;
    /**
     * User received in the intent, passed along with each action saved through DataManager.
     */
    private User cUser;

    /**
     * Loading dialog that is shown only for images; Callback.onPageFinished dismisses it.
     */
    private LoadingDialogView pDialog = null;

    /**
     * Records the back-button press as a view event, then closes the activity.
     */
    private class backButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Save action
            DataManager.saveAction("webDetailView", "BackButton", DataManager.UserEvent.VIEW, cUser);

            finish();

        }

    }

    /**
     * Builds an HTML page that holds only the image at link, with the screen width converted to
     * dp. The same number is used as the viewport width and as the img width, so the image spans
     * the viewport. The link is HTML-escaped, so quotes or ampersands in it stay inside the src
     * attribute.
     */
    @SuppressLint("NewApi")
    public String formImage() {


        int WebViewWidth = 0;

        int sdk = android.os.Build.VERSION.SDK_INT;

        Point size = new Point();
        WindowManager w = getWindowManager();

        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
            WebViewWidth = (int) Formatter.px2dp(this, size.x);
        } else {
            WebViewWidth = (int) Formatter.px2dp(this, w.getDefaultDisplay().getWidth());
        }


        w.getDefaultDisplay().getSize(size);

        // An initial-scale of 0.65 opens the page zoomed out, and the built-in zoom enabled in
        // onCreate lets the user zoom back in.
        String div = "<html><head><title>MyIT</title><meta name=\"viewport\" content=\"width=" + (WebViewWidth) + ", initial-scale=0.65 \" /></head><body><img src=\"" + TextUtils.htmlEncode(String.valueOf(link)) + "\" width=\"" + (WebViewWidth) + "\"/></body></html>";

        return div;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_web);

        // Init SystemBarTint
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status_bar_bg);

        /*Loading*/
        pDialog = new LoadingDialogView(this);

        Resources rs = getResources();
        RelativeLayout relativeLayout;
        BitmapDrawable objDrawable;

        // Link from intent
        Intent intent = getIntent();
        // The intent must carry link and fileName. The text after the last dot of fileName decides
        // how the file is loaded below: report.PDF gives PDF, which is later lower-cased to pdf,
        // and a name with no dot yields the whole name. A missing fileName makes that substring
        // step throw.
        link = (String) intent.getSerializableExtra("link");

        // Header title from intent
        name = intent.getSerializableExtra("name") != null ? URLDecoder.decode((String) intent.getSerializableExtra("name")) : "";


        // File name information from intent
        fileName = (String) intent.getSerializableExtra("fileName");

        // Received user information from intent
        cUser = (User) intent.getSerializableExtra("user");

        // File type
        type = fileName.substring(fileName.lastIndexOf('.') + 1);

        // Setup background
        relativeLayout = (RelativeLayout) findViewById(R.id.main_web_bg);

        // The background bitmap is wrapped in a drawable that uses the app's resources, so it is
        // scaled for the screen density.
        objDrawable = new BitmapDrawable(rs, Utils.readBitMap(this, R.drawable.bg));

        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            relativeLayout.setBackgroundDrawable(objDrawable);
        } else {
            relativeLayout.setBackground(objDrawable);
        }

        /* Init Header Tag */
        TextView detailHeader = (TextView) findViewById(R.id.detail_header);

        /* Init webView Content Tag */
        webView = (WebView) findViewById(R.id.detail_content);
        // On API 11 to 18 the platform adds this bridge object to WebViews, and it is removed here
        // before JavaScript is turned on below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            webView.removeJavascriptInterface("searchBoxJavaBridge_");

        ImageButton backButton = (ImageButton) findViewById(R.id.detail_back);

        detailHeader.setTextColor(rs.getColor(R.color.header));
        detailHeader.setShadowLayer(1.5f, 1, 0, rs.getColor(R.color.header_sd));

        detailHeader.setText(name);

        // JavaScript and plugins are turned on for every kind of content that is loaded below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebChromeClient());
        // Transparent background for the WebView
        webView.setBackgroundColor(getResources().getColor(
                R.color.bg_transparent));

        // Callback keeps navigation inside this view and closes the image loading dialog.
        webView.setWebViewClient(new Callback());

        // Init viewer extension
        type = type.toLowerCase();

        // Image extensions take the image path, and so does a link ending in t=img, whatever the
        // extension. This test must match the one in Callback.onPageFinished, or the dialog shown
        // here is never dismissed.
        if (type.equals("jpg") || type.equals("jpeg") || type.equals("bmp")
                || type.equals("gif") || type.equals("png") || type.equals("tif") || type.equals("tiff") || link.endsWith("t=img")) {

            // Show progress dialog before view image
            pDialog.show();

            // Enable zoom for images
            webView.getSettings().setBuiltInZoomControls(true);

            // with a base URL the page is not read as URL-encoded data, so % and # in the link stay
            webView.loadDataWithBaseURL(null, formImage(), "text/html", "UTF-8", null);
        }
        else if(type.equals("gen")) {
            // Load link directly
            webView.loadUrl(link);
        }
        else {
            // For other type (doc, docx, ppt, etc)
            webView.loadUrl("https://docs.google.com/viewer?url=" + link);
        }


        // The listener reads cUser when it is clicked, and cUser was already set above.
        backButton.setOnClickListener(new backButtonListener());

        // Save action
        DataManager.saveAction("webDetailView", "WebDetailView", DataManager.UserEvent.VIEW, cUser);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the activity's pause on to the WebView so it suspends its processing while
        // hidden.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView that onPause suspended.
        webView.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On Home, if the network is up, cached user actions are sent on a background thread. The
        // cache is cleared only when sending reports success, so a failed send keeps the actions
        // for a later try.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            // Check network
            if (DataManager.checkNetwork(this.getBaseContext())) {

                Thread t = new Thread() {
                    public void run() {
                        try {
                            if (DataManager.sendActionCache()) {
                                DataManager.clearActionCache();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                // Send action (background)
                t.start();
            }
        }

        // On Back the WebView is blanked with empty content before the activity finishes, and the
        // event still goes on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            webView.loadData("", "text/html; charset=UTF-8", null);

            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * WebViewClient for the page: it ends the image loading state and routes link clicks.
     */
    private class Callback extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hide progress dialog after finished loading image
            if (type.equals("jpg") || type.equals("jpeg") || type.equals("bmp") || type.equals("gif") || type.equals("png") || type.equals("tif") || type.equals("tiff") || link.endsWith("t=img")) {
                pDialog.dismiss();
            }

        }

        /**
         * Every link the page follows is loaded in this same WebView. Returning true marks the URL
         * as handled, so no other app is asked to open it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
