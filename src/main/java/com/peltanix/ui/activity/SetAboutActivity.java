/*
 * Shows the about page: the app version is appended to the version label, and either the text name
 * or the image name is shown, chosen by the package name. The back button finishes the activity.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltanix.utils.AppInfo;

import io.zendavel.joylite.R;

public class SetAboutActivity extends BaseActivity {

    private ImageView backButton;
    private TextView appNameText;
    private ImageView appImage;
    private TextView versionText;

    private String getVersionName() {
        // Uses the shared AppInfo when there is one; otherwise builds one from this activity.
        AppInfo appInfo = AppInfo.getAppInfo();
        if (appInfo == null) {
            appInfo = new AppInfo(this);
        }
        return appInfo.CurrentVersion();
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_about;
    }

    @Override
    public void findViewById() {
        backButton = (ImageView) findViewById(R.id.img_title_back);
        appNameText = (TextView) findViewById(R.id.txt_app_name);
        appImage = (ImageView) findViewById(R.id.image_app_name);
        versionText = (TextView) findViewById(R.id.txt_app_version);
        backButton.setOnClickListener(this);
    }

    @Override
    public void getParams(Bundle bundle) {

    }

    @Override
    public void initAction() {
        // Appends to the text the label already has from the layout, so that text acts as a prefix
        // to the version string.
        versionText.setText(versionText.getText() + getVersionName());
        // A case-insensitive match on this one package shows the image and hides the text; any
        // other package does the reverse.
        if (getPackageName().equalsIgnoreCase("com.yx.asxcu2.smartsky")){
            appNameText.setVisibility(View.GONE);
            appImage.setVisibility(View.VISIBLE);
        }else {
            appNameText.setVisibility(View.VISIBLE);
            appImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
	Log.i("XM SetAboutActivity","onDestroy()");
    }

    @Override
    public void onSingleClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_back:
                // Calls finish directly rather than going through onBackPressed.
                finish();
                break;
            default:
                break;
        }
    }
}
