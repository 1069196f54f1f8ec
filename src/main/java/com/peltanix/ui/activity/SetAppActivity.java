/*
 * Shows the app settings screen: the cache size, the current version with a new-version badge, and
 * a notification switch. initAction builds the cache paths, reads version info and loads the saved
 * notification flag. onResume adds up the WIFI_INFO prefs file and the Preview folder to get the
 * cache total. Clicks go through onSingleClick, either to a confirm dialog that deletes preview
 * temp files, log files and the WIFI_INFO prefs, or to an update dialog that opens a market app or
 * a web page. The cacheSize field decides whether clearing is offered, and it is recomputed after
 * each clear.
 */
package com.peltanix.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nordavik.Library.util.ClearTemp;
import com.nordavik.Library.util.FileSizeUtil;
import com.nordavik.Library.util.SDLog;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.utils.AppInfo;
import com.peltanix.utils.PathUtil;

import io.zendavel.joylite.R;
import io.zendavel.joylite.YsxCamApplication;

import java.io.File;
import java.text.DecimalFormat;

// 设置-应用
public class SetAppActivity extends BaseActivity{
    /**
     * Bound to the Preview folder in initAction; clearTempFiles skips it while it is still null.
     */
    private ClearTemp clearTemp;

    private TextView versionNumText;
    private TextView newVersionText;
    private ImageView backImage;
    private LinearLayout clearCacheLayout;
    private LinearLayout updateVersionLayout;
    private ToggleButton notificationToggle;

    private TextView cacheNumText;
    private File wifiInfoFile;//存放WiFi信息文件
    /**
     * Set by showUpdateDialog just before the dialog is built, and read later by that dialog's
     * positive button.
     */
    private boolean hasMarket = false;//true是有应用市场，false是没有应用市场
    private AppInfo appInfo = null;
    /**
     * Last computed total, shown with a KB suffix; onSingleClick offers clearing only while it is
     * above zero.
     */
    private double cacheSize;//缓存的大小，单位：KB
    private String previewPath = "";//预览缓存文件夹路径
    private String wifiInfoPath = "";

    @Override
    public int bindLayout() {
        return R.layout.activity_set_app;
    }

    @Override
    public void getParams(Bundle paramsBundle) {

    }

    @Override
    public void findViewById() {
        backImage = (ImageView) this.findViewById(R.id.img_title_back);
        clearCacheLayout = (LinearLayout) this.findViewById(R.id.ly_clear_cache);
        cacheNumText = (TextView) this.findViewById(R.id.txt_cache_num);
        updateVersionLayout = (LinearLayout) this.findViewById(R.id.ly_update_app_version);
        versionNumText = (TextView) this.findViewById(R.id.txt_version_num);
        newVersionText = (TextView) this.findViewById(R.id.txt_new);
        notificationToggle = (ToggleButton) this.findViewById(R.id.toggle_app_notification);

        backImage.setOnClickListener(this);
        notificationToggle.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        updateVersionLayout.setOnClickListener(this);
    }


    @Override
    public void initAction() {
        YsxCamApplication ysxCamApplication = (YsxCamApplication) getApplicationContext();
        // Points at the XML file behind the "WIFI_INFO" SharedPreferences, which clearWifiInfo
        // empties and deletes, so its size counts toward the cache total.
        wifiInfoFile = new File("/data/data/" + getPackageName().toString() + "/shared_prefs", "WIFI_INFO.xml");
        if(wifiInfoFile != null) {
            wifiInfoPath = wifiInfoFile.getPath();
        }
        previewPath = PathUtil.getSDFilePath(this) + "/Preview/";
        // Must run before any clear, since clearTempFiles only empties the preview folder through
        // this instance.
        clearTemp = new ClearTemp(previewPath);//预览文件夹路径

        // Reuses the shared AppInfo when one exists and only builds a new one from this context
        // otherwise.
        appInfo = AppInfo.getAppInfo();
        if (appInfo == null) {
            appInfo = new AppInfo(this);
        }
        // HaveNew() returning 1 is the only value that shows the badge; any other value hides it.
        if (appInfo.HaveNew() == 1) {
            newVersionText.setVisibility(View.VISIBLE);
        } else {
            newVersionText.setVisibility(View.GONE);
        }
        versionNumText.setText("V." + appInfo.CurrentVersion());

        // Defaults to true, so the switch shows on until the user turns it off.
        boolean isNotificationOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_notification", true);
        if (isNotificationOn) {
            notificationToggle.setChecked(true);
        } else {
            notificationToggle.setChecked(false);
        }
    }

    //更新缓存大小
    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so the figure stays current after returning from elsewhere.
        cacheSize = calculateCacheSize(2);
        if (cacheSize > 0) {
            cacheNumText.setText(cacheSize + "KB");
        } else {
            cacheNumText.setText("0KB");
        }
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                finish();
                break;
            case R.id.ly_clear_cache:
                if(cacheSize > 0) {
                    // Without write-storage permission the method returns after a toast, before
                    // the dialog can delete anything.
                    if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ToastUtils.showShort(this, R.string.addcamera_to_open_storage_author_title);
                        return;
                    }
                    showClearCacheDialog();
                } else {
                    Toast.makeText(this,this.getString(R.string.setting_no_cache_to_clear),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ly_update_app_version:
                // Tapping the version row does nothing unless a newer version is reported.
                if (appInfo != null && appInfo.HaveNew() == 1) {
                    showUpdateDialog();
                }
                break;
            case R.id.toggle_app_notification:
                boolean isCheck = notificationToggle.isChecked();
                // commit() writes synchronously, so the flag is stored before the success toast
                // appears.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("enable_notification", isCheck)
                        .commit();
                ToastUtils.showShort(this, R.string.setting_set_success);
                break;
            default:
                break;
        }
    }

    /**
     * 计算缓存(WiFi Info + APP Preview) 大小
     * @param method kb or mb
     * @return the value
     */
    private double calculateCacheSize(int method) {
        double wifiInfoSize = 0;//WiFi信息大小
        double previewSize = 0;//APP Preview文件夹大小
        if(wifiInfoPath != null && !("".equals(wifiInfoPath))) {
            wifiInfoSize = FileSizeUtil.getFileOrFilesSize(wifiInfoPath, method);//单位：KB
        }
        if(previewPath != null && !("".equals(previewPath))) {
            previewSize = FileSizeUtil.getFileOrFilesSize(previewPath, method);//单位：KB
        }
        // With "#.00" a zero total formats as ".00", which still parses to 0.0.
        DecimalFormat df = new DecimalFormat("#.00");
        double total = wifiInfoSize + previewSize;
        String temp = df.format(total);
        // In locales whose decimal separator is a comma the text comes out as "3,46"; swapping the
        // comma for a point lets Double.parseDouble read it.
        if(temp.contains(",")) {
            temp = temp.replace(",", ".");
        }
        double result = Double.parseDouble(temp);

        Log.i("appdev","usedSize: temp1: " + wifiInfoSize + ", temp2: " + previewSize + ", total: " + total);
        return result;
    }

    private void showClearCacheDialog() {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        String message = this.getString(R.string.setting_sure_clear_the_cache);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.addcamera_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs both deletions first and then recomputes the size, so the label shows what
                // remains, or 0KB.
                clearTempFiles();
                //删除WIFI缓存文件
                clearWifiInfo();

                cacheSize = calculateCacheSize(2);
                if (cacheSize > 0) {
                    cacheNumText.setText(cacheSize + "KB");
                } else {
                    cacheNumText.setText("0KB");
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.my_cancle, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showUpdateDialog() {
        if(appInfo == null) {
            return;
        }
        // Looks for the first market package and falls back to the second; openAppStore then
        // chooses a market link or a web link from the result.
        hasMarket = appInfo.CheckMarket("com.android.vending");//true有Google市场
        if (!hasMarket) {
            hasMarket = appInfo.CheckMarket("com.tencent.android.qqdownloader");//腾讯应用宝
        }
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setTitle(R.string.setting_find_new_version);
        builder.setMessage(R.string.setting_if_update);
        builder.setPositiveButton(R.string.setting_update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppStore(hasMarket);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.setting_update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void clearWifiInfo() {
        // Clearing through the editor empties the in-memory preferences as well as the file, and
        // commit() finishes before the XML file is deleted.
        SharedPreferences mSharedPreferences = this.getSharedPreferences("WIFI_INFO", Context.MODE_PRIVATE);
        if(mSharedPreferences != null) {
            mSharedPreferences.edit().clear().commit();
        }
        if(wifiInfoFile.exists()) {
            wifiInfoFile.delete();
        }
    }

    /**
     * 打开在线应用商店
     * @param hasMarket true是有商店 false是没有的时候打开网页
     */
    private void openAppStore(boolean hasMarket) {
        Uri appUrl;
        // A market: URI is used whenever either market package was found; otherwise the web page
        // is built from getAppId.
        if (hasMarket) {
            appUrl = Uri.parse("market://details?id=" + this.getPackageName());
        } else {
            appUrl = Uri.parse("http://app.qq.com/#id=detail&appid=" + getAppId(this.getPackageName()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, appUrl);
        // Adds NEW_TASK so the store or browser opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void clearTempFiles() {
        if (clearTemp != null) {
            // A return value of -1 from clearTempFile is only logged; the log folder is still
            // cleared afterwards.
            if (clearTemp.clearTempFile() == -1) {
                Log.w("WL", "ClearTemp 初始化失敗");
            }
        }
        // Log files are deleted only while write-storage permission is held.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ClearTemp.clearTempFileWithPath(SDLog.getLogFolder());//删除日志文件
        }
    }

    private String getAppId(String packName){
        // Any package name other than the one matched gives an empty id in the web URL.
        String appid = "";
        if(packName.equals("io.zendavel.joylite")){
            appid = "YOUR_QQ_APP_ID";
        }
        return appid;
    }

}
