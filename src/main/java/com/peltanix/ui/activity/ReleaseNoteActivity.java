/*
 * Shows release notes, passed as HTML in the launching bundle, with buttons to close the screen or
 * open the app's store page. Both buttons are disabled in findViewById and enabled only after
 * initAction has loaded the HTML. The usedGooglePlay extra picks which store link is opened.
 */
package com.peltanix.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import io.zendavel.joylite.R;

public class ReleaseNoteActivity extends BaseActivity {

    private WebView webView = null;
    private Button cancelUpdateButton;
    private Button appUpdateButton;

    /**
     * If the "HTML" key is missing, getString returns null and replaces this empty default.
     */
    private String htmlContent = "";
    private boolean usedGooglePlay;

    @Override
    public int bindLayout() {
        return R.layout.activity_release_note;
    }

    @Override
    public void findViewById() {
        webView = (WebView) findViewById(R.id.webview);
        cancelUpdateButton = (Button) findViewById(R.id.cancel_update);
        appUpdateButton = (Button) findViewById(R.id.app_update);
        cancelUpdateButton.setOnClickListener(this);
        appUpdateButton.setOnClickListener(this);
        cancelUpdateButton.setEnabled(false);
        appUpdateButton.setEnabled(false);
    }

    @Override
    public void getParams(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        htmlContent = bundle.getString("HTML");
        usedGooglePlay = bundle.getBoolean("usedGooglePlay");
    }

    @Override
    public void initAction() {
        // Loads the string itself as a UTF-8 HTML page with no base URL.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        // Enabled only after the load call.
        cancelUpdateButton.setEnabled(true);
        appUpdateButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_update:
                finish();
                break;
            case R.id.app_update:
                openAppStore();
                break;
        }
    }

    private void openAppStore() {
        Uri uri;
        // True opens a market: details URI for this package; false opens a web page whose appid
        // comes from getQQAppId.
        if (usedGooglePlay) {
            uri = Uri.parse("market://details?id=" + getPackageName());
        } else {
            uri = Uri.parse("http://app.qq.com/#id=detail&appid=" + getQQAppId(getPackageName()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK starts the store in its own task, apart from this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    ///返回腾讯应用市场中的应用ID
    private String getQQAppId(String packagenameString) {
        String appidString = "";
        // Only this exact package name maps to an id; any other gets "", so the URL ends with an
        // empty appid.
        if (packagenameString.equals("io.zendavel.joylite")) {
            appidString = "YOUR_QQ_APP_ID";
        }
        return appidString;
    }


}
