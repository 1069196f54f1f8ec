/*
 * Lets the user choose the Wi-Fi network and password for a device, then opens the next setup
 * screen. On resume or a network change, refreshWifiInfo reads the connected SSID and starts a
 * scan. The registered receiver then does one of two things depending on scanMode. In mode 0 it
 * matches the results against the current SSID to set the password rows and signal icon; in mode 1
 * it sorts, prunes and shows the results in a drop-down list. Showing a network restores any
 * remembered password from preferences, and the password watcher writes edits back. The confirm
 * button validates the entry before starting a screen chosen by mBindType and mCurDevType.
 */
package com.peltanix.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordavik.Library.util.NetUtils;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.apmode.AddCameraConnectApActivity;
import com.peltanix.ui.activity.apmode.AddCameraConnectM301ApActivity;
import com.peltanix.ui.adapter.WiFiListAdapter2;
import com.peltanix.ui.view.CamAlertDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.zendavel.joylite.R;

public class AddCamSetWifiActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private TextView wifiNameText;
    private ImageView wifiLevelImage;
    private ImageView wifiSelectImage;
    private LinearLayout passwordLayout;
    private CheckBox rememberPwdCheck;
    private LinearLayout rememberPwdLayout;
    private LinearLayout wifiListLayout;
    private TextView wifiTipsText;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    /**
     * Read from the "QR_RESULT" parameter and passed on under the same key to the next screen by
     * goToNextStep and by the skip path when isFromQR is set.
     */
    private String qrResult;
    private PerfectPopupWindow guidePopup;
    private TextView guideTitle;
    private ImageView guideCloseImage;
    private PerfectPopupWindow wifiListPopup;
    private View wifiListPopupView;
    private ListView wifiListView;
    private EditText passwordInput;
    private ImageView showPasswordImage;
    /**
     * Connected SSID with its quotes removed; it is set to "" when the connection info is missing
     * or NetUtils.getNetworkStatus does not return 1.
     */
    private String currentSsid = "";
    /**
     * Replaced on each scan broadcast. refreshWifiList sorts and prunes it in place before handing
     * it to the adapter, so onItemClick positions, is5GHzWIFI and updateSelectedWifi all read the
     * same pruned list.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    /**
     * Set by updateSelectedWifi from the matched network's security type. It stays 0 until a match
     * is found, so until then the length check in goToNextStep and checkAndGoToAp accepts any
     * non-empty name.
     */
    private int passwordMinLength = 0;
    /**
     * Network whose security settings updateSelectedWifi applies. It comes from the connected SSID
     * after a background scan, or from the tapped list entry.
     */
    private String selectedSsid = "";
    /**
     * Holds the one error dialog at a time, so showErrorDialog can replace it and
     * updateSelectedWifi can close it once a matching network is found.
     */
    private CamAlertDialog.Builder alertBuilder = null;
    /**
     * Last map read by showSelectedWifi; only its "wifiname" and "wifipwd" entries are used.
     */
    Map<String, String> savedWifiInfo = new HashMap<>();
    /**
     * 0 means the scan was started by refreshWifiInfo for the connected network; 1 means the user
     * asked for the list. The receiver resets it to 0 after showing the list.
     */
    private int scanMode = 0;

    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only scan-result broadcasts are handled; any other intent reaching this receiver is
            // ignored.
            if (intent == null || !WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                return;
            }
            if (scanMode == 0) {
                scanResults = wifiManager.getScanResults();
                if (scanResults == null || scanResults.size() == 0) {
                    // With no results, both SSIDs are cleared and the password rows keep their
                    // previous visibility.
                    currentSsid = "";
                    selectedSsid = currentSsid;
                } else {
                    // A background scan always re-selects the connected network, overriding any
                    // earlier list choice.
                    selectedSsid = currentSsid;
                    updateSelectedWifi();
                }
            } else {
                // User-requested scan: the popup must exist before refreshWifiList, because
                // refreshWifiList sets the adapter on the popup's ListView.
                scanResults = wifiManager.getScanResults();
                showWifiListPopup();
                refreshWifiList();
                scanMode = 0;
            }
        }
    };

    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Uncheck the "remember password" checkbox while password is empty
            if (s.toString().length() == 0) {
                rememberPwdCheck.setChecked(false);
            }
            // Each edit is saved under the shown network name. When the field is cleared, the box
            // is unchecked first, so saveWifiInfo stores an empty password for that name.
            saveWifiInfo(wifiNameText.getText().toString(), s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void getParams(Bundle params) {
        if (params == null) {
            // A missing bundle leaves qrResult null, and it is forwarded as null.
            return;
        }
        qrResult = params.getString("QR_RESULT");
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_set_wifi;
    }

    @Override
    public void findViewById() {
        showPasswordImage = (ImageView) findViewById(R.id.img_show_password);
        passwordInput = (EditText) findViewById(R.id.edit_password_input);
        wifiNameText = (TextView) findViewById(R.id.txt_wifi_name);
        wifiLevelImage = (ImageView) findViewById(R.id.img_wifi_level);
        wifiSelectImage = (ImageView) findViewById(R.id.img_wifi_select);
        passwordLayout = (LinearLayout) findViewById(R.id.ly_password_input);
        wifiListLayout = (LinearLayout) findViewById(R.id.ly_show_wifi_list);
        // Text password input
        passwordInput.setInputType(129);
        passwordInput.setTypeface(Typeface.DEFAULT);
        wifiTipsText = (TextView) findViewById(R.id.text_wifi_tips);
        wifiTipsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rememberPwdLayout = (LinearLayout) findViewById(R.id.ly_rem_pwd);
        TextView sureWifiText = (TextView) findViewById(R.id.text_wifi_hint);
        rememberPwdCheck = (CheckBox) findViewById(R.id.cb_rem_pwd);
        TextView rememberPwdText = (TextView) findViewById(R.id.text_rem_pwd);
        TextView skipText = (TextView) findViewById(R.id.text_skip);
        // This local variable (tv_wifi_tips) shadows the field (text_wifi_tips), which is why the
        // click listener below reaches the field through this.
        TextView wifiTipsText = (TextView) findViewById(R.id.tv_wifi_tips);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.btn_wifi_sure).setOnClickListener(this);
        showPasswordImage.setOnClickListener(this);
        rememberPwdText.setOnClickListener(this);
        rememberPwdCheck.setOnClickListener(this);
        skipText.setOnClickListener(this);
        this.wifiTipsText.setOnClickListener(this);
        wifiListLayout.setOnClickListener(this);
        wifiSelectImage.setOnClickListener(this);
        passwordInput.addTextChangedListener(passwordWatcher);
        // Types 0, 4, 5 and 6 hide both the skip link and the confirm hint, 1 to 3 replace the
        // tips text, and any other type leaves the layout unchanged.
        switch (mCurDevType) {
            case 0:
                sureWifiText.setVisibility(View.GONE);
                skipText.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
            case 3:
                wifiTipsText.setText(R.string.addcamera_text_wifi_hint);
                break;
            case 4:
                skipText.setVisibility(View.GONE);
                sureWifiText.setVisibility(View.GONE);
                break;
            case 5:
            case 6:
                skipText.setVisibility(View.GONE);
                sureWifiText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void initAction() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered here and unregistered in onDestroy, so this must run exactly once per
        // activity instance, or the unregister call fails.
        registerReceiver(scanResultReceiver, filter);
    }

    /**
     * Returns whether the WiFi shown in the name field is a 5GHz network
     * @return {@code true} if the WiFi SSID is 5GHz WiFi, {@code false} otherwise
     */
    public boolean is5GHzWIFI() {
        // The default of -1 makes an unmatched or unscanned name count as not 5 GHz. A name of two
        // characters or fewer is never looked up.
        int wifiFrequency = -1;
        String wifiSsid = wifiNameText.getText().toString();
        if (wifiSsid != null && wifiSsid.length() > 2) {
            for (ScanResult wifi : scanResults) {
                if (wifi.SSID.equals(wifiSsid)) {
                    wifiFrequency = wifi.frequency;
                    break;
                }
            }
        }
        // For example, a matching result at 5180 MHz returns true and one at 2412 MHz returns
        // false. The first exact SSID match decides.
        return wifiFrequency > 5000;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wifiManager = null;
        // The receiver stays registered until this point, so a late broadcast can still arrive;
        // after that, getScanResults runs on the nulled manager.
        unregisterReceiver(scanResultReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped entry is read from the list that refreshWifiList gave to the adapter.
        selectedSsid = ((ScanResult) parent.getItemAtPosition(position)).SSID;
        // updateSelectedWifi runs first because it sets the password row's visibility.
        // showSelectedWifi then reads that visibility to decide whether to wipe the password.
        updateSelectedWifi();
        showSelectedWifi(selectedSsid);
        if (wifiListPopup != null && wifiListPopup.isShowing()) {
            wifiListPopup.dismiss();
        }
    }

    @Override
    public void onNetworkChange(int connType) {
        // The password rows are not updated yet; that happens when the scan started in
        // refreshWifiInfo delivers results.
        refreshWifiInfo();
        showSelectedWifi(currentSsid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also picks up the network chosen in system settings after the img_wifi_select request
        // returns, since onActivityResult does nothing extra.
        refreshWifiInfo();
        showSelectedWifi(currentSsid);
    }

    /**
     * Returns whether the password contains only allowed characters
     * @param password password to check
     * @return {@code true} if the password doesn't contain illegal characters, {@code false} otherwise
     */
    private boolean isPasswordValid(String password) {
        boolean isValid = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c < ' ' || c > '\u0126') {
                return isValid;
            }
        }
        isValid = true;
        return isValid;
    }
    @Override
    public void onSingleClick(View v) {
        String wifiName;
        String wifiPassword;
        Bundle mBundle;
        // Name, password and the bundle are built before the switch so every branch can share
        // them.
        wifiName = wifiNameText.getText().toString();
        wifiPassword = passwordInput.getText().toString();
        mBundle = new Bundle();
        mBundle.putString("QR_RESULT", qrResult);
        switch (v.getId()) {
            // Confirm button
            case R.id.btn_wifi_sure:
                // Checks run in order: empty name, then illegal characters, then 5 GHz band, and
                // only then the per-bind-type length checks.
                if (TextUtils.isEmpty(wifiNameText.getText().toString())) {
                    ToastUtils.showShort(this, "Wifi can not empty");
                    return;
                }
                if (!isPasswordValid(wifiPassword)) {
                    ToastUtils.showShort(this, "The password contains illegal characters");
                    return;
                }
                if (is5GHzWIFI()) {
                    show5GAlert();
                    return;
                }
                // Bind types 2 and 4 skip the reserved-prefix and 32-byte checks that
                // checkAndGoToAp applies.
                if (mBindType == 2 || mBindType == 4) {
                    goToNextStep(wifiName, wifiPassword);
                } else {
                    checkAndGoToAp(wifiName, wifiPassword);
                }
                break;
            // Whether to remember the password
            case R.id.cb_rem_pwd:
                // The click has already toggled the box. An empty name or password forces it back
                // off, and saveWifiInfo then stores an empty password.
                if (!isPasswordValid(wifiPassword)) {
                    ToastUtils.showShort(this, "The password contains illegal characters");
                    return;
                }
                if (wifiName.length() == 0 || wifiPassword.length() == 0) {
                    rememberPwdCheck.setChecked(false);
                }
                saveWifiInfo(wifiName, wifiPassword);
                break;
            // Remember the password
            case R.id.text_rem_pwd:
                // The label toggles the box by hand, and with an empty name or password it changes
                // nothing.
                if (!isPasswordValid(wifiPassword)) {
                    ToastUtils.showShort(this, "The password contains illegal characters");
                    return;
                }
                if (wifiName.length() == 0 || wifiPassword.length() == 0) {
                    return;
                }
                if (rememberPwdCheck.isChecked()) {
                    rememberPwdCheck.setChecked(false);
                } else {
                    rememberPwdCheck.setChecked(true);
                }
                saveWifiInfo(wifiName, wifiPassword);
                break;
            // Back arrow
            case R.id.img_title_back:
                finish();
                break;
            // Display WiFi tips popup window
            case R.id.text_wifi_tips:
                showWifiTips();
                break;
            // Set whether to show plaintext
            case R.id.img_show_password:
                togglePasswordVisibility();
                break;
            // Show WiFi list popup
            case R.id.ly_show_wifi_list:
                // The list opens only for device types 6 and 7. scanMode 1 makes the receiver show
                // the popup when the results arrive, so nothing appears until then.
                if (mCurDevType == 6 || mCurDevType == 7) {
                    wifiManager.startScan();
                    scanMode = 1;
                }
                break;
            case R.id.img_wifi_select:
                // Request code 10 has no handling in onActivityResult; the new network is picked
                // up through onResume.
                startActivityForResult(new Intent().setAction(Settings.ACTION_WIFI_SETTINGS), 10);
                break;
            // Close WiFi hint popup
            case R.id.img_guide_off:
                if (guidePopup != null && guidePopup.isShowing()) {
                    guidePopup.dismiss();
                }
                break;
            // "Skip"
            case R.id.text_skip:
                // Only the QR path passes the bundle, so qrResult reaches
                // AddCamWaitConnectActivity but not AddCamLanSearchActivity.
                if (BaseActivity.isFromQR) {
                    startActivity(AddCamWaitConnectActivity.class, mBundle);
                } else {
                    startActivity(AddCamLanSearchActivity.class);
                }
                break;
        }
    }

    private void saveWifiCredentials(String ssid, String password) {
        // commit writes synchronously, so the values are stored before checkAndGoToAp starts the
        // next activity. The keys match those used in goToNextStep's bundle.
        getSharedPreferences("AP_USED", MODE_PRIVATE)
                .edit()
                .putString("WIFI_NAME:", ssid)
                .putString("WIFI_PWD:", password)
                .commit();
    }

    /**
     * Save the WiFi information
     */
    private void saveWifiInfo(String ssid, String password) {
        if (rememberPwdCheck.isChecked()) {
            // An unchecked box stores an empty password for the name, which showSelectedWifi then
            // treats as not remembered.
            Util.writeDataToPreferences(this, "WIFI_INFO", ssid, password);
        } else {
            Util.writeDataToPreferences(this, "WIFI_INFO", ssid, "");
        }
    }

    /**
     * Display 5GHz alert
     */
    private void show5GAlert() {
        CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
        builder.setMessage(getString(R.string.addcamera_wifi_5g));
        builder.setPositiveButton(R.string.addcamera_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // For device types other than 6 and 7, confirming opens the system Wi-Fi settings.
                // The second setAction replaces the first, so the intent carries
                // ACTION_WIFI_SETTINGS.
                if (mCurDevType != 7 && mCurDevType != 6) {
                    Intent intent = new Intent();
                    intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }

    /**
     * Toggles the password visibility
     */
    private void togglePasswordVisibility() {
        // The icon's selected state records whether the password is in plain text. Each branch
        // puts the cursor back at the end of the text.
        if (showPasswordImage.isSelected()) {
            showPasswordImage.setSelected(false);
            //Hide password
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordInput.setSelection(passwordInput.getText().toString().length());
        } else {
            showPasswordImage.setSelected(true);
            //Show password
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordInput.setSelection(passwordInput.getText().toString().length());
        }
    }

    /**
     * Display WiFi hint popup
     */
    private void showWifiTips() {
        // Created once and reused. Its size is 14/15 of the available width and 12/15 of the
        // height; for example, a width of 1080 gives 1008.
        if (guidePopup == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_wifi_tips, null);
            guideTitle = (TextView) view.findViewById(R.id.txt_title);
            guideCloseImage = (ImageView) view.findViewById(R.id.img_guide_off);
            guidePopup = new PerfectPopupWindow(view, mScreenAvailableWidth * 14 / 15, mScreenAvailableHeight * 12 / 15);
        }
        // The close icon routes to onSingleClick's img_guide_off case, which dismisses the popup.
        guideCloseImage.setOnClickListener(this);
        guideTitle.setText(R.string.addcamera_connectwireless);
        // Don't dismiss the popup on an outside touch
        guidePopup.setTouchOutsideDismiss(false);
        View parentView = LayoutInflater.from(this).inflate(R.layout.activity_set_wifi, null);
        guidePopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        // Dim the background
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window is dimmed while the popup shows, and the dismiss listener restores full
        // opacity.
        lp.alpha = 0.6F;
        getWindow().setAttributes(lp);
        guidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0F;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Show the WiFi popup
     */
    private void showWifiListPopup() {
        if (null == wifiListPopup) {
            wifiListPopupView = LayoutInflater.from(this).inflate(R.layout.popup_wifi_list, null);
            wifiListView = (ListView) wifiListPopupView.findViewById(R.id.pop_wifi_list);
            int height = calculateListHeight();
            // Width matches the anchor row and height fills the space below it. The listener
            // clears wifiListPopup on dismiss, so each opening rebuilds the popup and recalculates
            // its height.
            wifiListPopup = new PerfectPopupWindow(wifiListPopupView, wifiListLayout.getWidth(), height);
        }
        wifiListPopup.setTouchOutsideDismiss(true);
        // Item taps go to onItemClick, which applies the choice and closes this popup.
        wifiListView.setOnItemClickListener(this);
        wifiListPopup.showAsDropDown(wifiListLayout, 0, 2);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6F;
        getWindow().setAttributes(lp);
        wifiListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0F;
                getWindow().setAttributes(lp);
                wifiListPopup = null;
            }
        });
    }

    /**
     * Refresh the list popup
     */
    private void refreshWifiList() {
        // Sorts strongest first before pruning. removeDuplicateWifi edits the same list and
        // returns it, so scanResults and the adapter share the pruned list.
        sortBySignal(scanResults);
        List<ScanResult> list = scanResults;
        list = removeDuplicateWifi(list);
        scanResults = list;
        WiFiListAdapter2 adapter = new WiFiListAdapter2(this, scanResults, R.layout.adapter_wifi_list);
        wifiListView.setAdapter(adapter);
    }

    /**
     * Show the selected WiFi.
     */
    private void showSelectedWifi(String wifi) {
        wifiNameText.setText(wifi);
        // The stored password is restored only when the saved name equals this network and the
        // password is non-empty.
        savedWifiInfo = Util.readDataFromPreferences(this, "WIFI_INFO", wifi);
        String wifiName = savedWifiInfo.get("wifiname");
        String wifiPassword = savedWifiInfo.get("wifipwd");
        // Whether the user has remembered the password
        if (wifiName != null && !wifiName.equals("") && wifiName.equals(wifi)) {
            if (wifiPassword == null || wifiPassword.equals("")) {
                rememberPwdCheck.setChecked(false);
                // Each setTextAndSelect here triggers the password watcher. The box is set before
                // the text, so the watcher saves with the matching remember state; the unchecked
                // branches write an empty password for this name.
                setTextAndSelect(passwordInput, "");
            } else {
                rememberPwdCheck.setChecked(true);
                setTextAndSelect(passwordInput, wifiPassword);
            }
        } else {
            rememberPwdCheck.setChecked(false);
            setTextAndSelect(passwordInput, "");
        }
        // No password input shown: uncheck "remember password" and clear the password
        if (View.VISIBLE != passwordLayout.getVisibility()) {
            // The watcher is removed so that clearing the hidden field does not trigger another
            // save for this name.
            passwordInput.removeTextChangedListener(passwordWatcher);
            rememberPwdCheck.setChecked(false);
            setTextAndSelect(passwordInput, "");
            passwordInput.addTextChangedListener(passwordWatcher);
        }
    }

    /**
     * Update the selected WIFI information
     */
    private void updateSelectedWifi() {
        // Only the first non-empty result whose unquoted SSID equals selectedSsid is applied;
        // later duplicates are ignored.
        for (ScanResult wifi : scanResults) {
            if (!wifi.SSID.equals("")) {
                if (wifi.SSID.replace("\"", "").equals(selectedSsid)) {
                    // Security 0 hides the password and remember rows.
                    int security = NetUtils.getAuth(wifi.capabilities);
                    passwordLayout.setVisibility(security == 0 ? View.GONE : View.VISIBLE);
                    rememberPwdLayout.setVisibility(security == 0 ? View.GONE : View.VISIBLE);
                    // Security 4 stops after setting visibility, leaving the minimum length, text
                    // color and icon as they were.
                    if (security == 4) {
                        return;
                    }
                    passwordMinLength = getMinPasswordLength(security);
                    wifiNameText.setTextColor(Color.parseColor("#333333"));
                    if (mCurDevType != 6 && mCurDevType != 7) {
                        // The icon uses the RSSI from the connection info read in refreshWifiInfo,
                        // not the matched scan result's level.
                        wifiLevelImage.setImageResource(getSignalIcon(wifiInfo.getRssi(), security == 0));
                    }
                    // A matching network closes any error dialog still showing.
                    if (alertBuilder != null && alertBuilder.isShowing()) {
                        alertBuilder.dismiss();
                    }
                    return;
                }
            }
        }
    }

    private void setTextAndSelect(EditText editText, String text) {
        editText.setText(text);
        // Places the cursor after the new text.
        editText.setSelection(text.length());
    }

    private int calculateListHeight() {
        Rect anchorFrame = new Rect();
        wifiListLayout.getGlobalVisibleRect(anchorFrame);
        int yOffset = 50;
        DisplayMetrics metrics = wifiListLayout.getResources().getDisplayMetrics();
        // For example, a 1920-pixel screen with the anchor's bottom at 600 gives 1920 - 600 - 50 =
        // 1270.
        return metrics.heightPixels - anchorFrame.bottom - yOffset;
    }

    private void refreshWifiInfo() {
        // Taken from the application context and refetched on each call, because onDestroy nulls
        // it.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        // WiFi is turned off
        if (!wifiManager.isWifiEnabled()) {
            showErrorDialog(getString(R.string.addcamera_nowifi_tips), false);
            return;
        }
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            // Quotes are stripped so the name compares with scan-result SSIDs and the
            // saved-preference names.
            currentSsid = wifiInfo.getSSID().replace("\"", "");
        } else {
            currentSsid = "";
            // Missing connection info: dismissing this dialog finishes the activity. The code then
            // continues and clears both SSIDs below.
            showErrorDialog(getString(R.string.power_location_and_open_gps), true);
        }
        // A mode-0 scan starts only when NetUtils.getNetworkStatus returns 1 and an SSID is known.
        // Otherwise both SSIDs are cleared.
        if (NetUtils.getNetworkStatus(this) == 1) {
            if (currentSsid != null && !currentSsid.equals("")) {
                wifiManager.startScan();
                scanMode = 0;
                return;
            }
        }
        currentSsid = "";
        selectedSsid = "";
    }

    /**
     * Dismiss AlertDialog.
     */
    private void dismissAlert() {
        if (alertBuilder != null) {
            if (alertBuilder.isShowing()) {
                alertBuilder.dismiss();
            }
            // Nulling lets the isShowing checks elsewhere skip a dialog that is already gone.
            alertBuilder = null;
        }
    }

    /**
     * Returns the icon resource ID of the WiFi signal level
     */
    private int getSignalIcon(int rssi, boolean isOpen) {
        // Four levels give 0 to 3, which map to the 1 to 4 icons; open networks get the unlocked
        // set. For example, level 2 gives signal_3.
        int signalLevel = WifiManager.calculateSignalLevel(rssi, 4);
        int icon;
        if (signalLevel >= 3) {
            if (isOpen) {
                icon = R.drawable.ic_wifi_signal_4_light;
            } else {
                icon = R.drawable.ic_wifi_lock_signal_4_light;
            }
        } else if (signalLevel == 2) {
            if (isOpen) {
                icon = R.drawable.ic_wifi_signal_3_light;
            } else {
                icon = R.drawable.ic_wifi_lock_signal_3_light;
            }
        } else if (signalLevel == 1) {
            if (isOpen) {
                icon = R.drawable.ic_wifi_signal_2_light;
            } else {
                icon = R.drawable.ic_wifi_lock_signal_2_light;
            }
        } else {
            if (isOpen) {
                icon = R.drawable.ic_wifi_signal_1_light;
            } else {
                icon = R.drawable.ic_wifi_lock_signal_1_light;
            }
        }
        return icon;
    }

    private void goToNextStep(String wifiName, String wifiPassword) {
        // For example, with a minimum of 8, a 7-character password is rejected with a toast.
        if (TextUtils.isEmpty(wifiName) || wifiPassword.length() < passwordMinLength) {
            ToastUtils.showShort(this, getString(R.string.addcamera_correctwifi));
            return;
        }
        Bundle mBundle = new Bundle();
        mBundle.putString("WIFI_NAME:", wifiName);
        mBundle.putString("WIFI_PWD:", wifiPassword);
        mBundle.putString("QR_RESULT", qrResult);
        startActivity(AddCamSoundOrQRActivity.class, mBundle);
    }

    private void showErrorDialog(String message, final boolean isFinished) {
        // Any earlier dialog is closed first so alertBuilder refers only to the one showing.
        dismissAlert();
        alertBuilder = new CamAlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.addcamera_I_know, new android.content.
                DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (isFinished) {
                    AddCamSetWifiActivity.this.finish();
                }
            }
        });
        // Not cancelable, so only the button closes it, and only then does isFinished end the
        // activity.
        alertBuilder.setCancelable(false);
        alertBuilder.show();
    }

    private void checkAndGoToAp(String wifiName, String wifiPassword) {
        // Names starting with either prefix are rejected before any length check.
        if (!TextUtils.isEmpty(wifiName) && (wifiName.startsWith("Ysx-888888") || wifiName.startsWith("YSX_IPC_"))) {
            ToastUtils.showShort(this, R.string.setting_change_wifi_to_noap_tips);
            return;
        }
        if (TextUtils.isEmpty(wifiName) || wifiPassword.length() < passwordMinLength) {
            ToastUtils.showShort(this, getString(R.string.addcamera_correctwifi));
            return;
        }
        // Limits the encoded byte length, not the character count. Android's default charset is
        // UTF-8, so 30 ASCII characters plus one 3-byte character make 33 bytes and are rejected.
        if (wifiPassword.getBytes().length > 32) {
            ToastUtils.showShort(this, R.string.setting_network_pwd_too_long);
            return;
        }
        saveWifiCredentials(wifiName, wifiPassword);
        // Device types 0 and 6 go to the M301 screen; all others go to AddCameraConnectApActivity.
        if (mCurDevType != 6 && mCurDevType != 0) {
            startActivity(AddCameraConnectApActivity.class);
        } else {
            startActivity(AddCameraConnectM301ApActivity.class);
        }
    }

    /**
     * Delete duplicate SSID from the list.
     */
    private List<ScanResult> removeDuplicateWifi(List<ScanResult> scanResultList) {
        for (int i = 0; i < scanResultList.size(); i++) {
            String ssid = scanResultList.get(i).SSID;
            // Entries with empty SSIDs or containing either prefix are dropped. Decrementing i
            // makes the next iteration re-examine the element that shifted into position i.
            if (TextUtils.isEmpty(ssid)) {
                scanResultList.remove(i);
                i--;
            } else {
                if (ssid.contains("YSX_IPC_") || ssid.contains("Ysx-888888")) {
                    scanResultList.remove(i);
                    i--;
                } else {
                    // Only the first later duplicate is compared. The weaker of the pair is
                    // removed, and on a tie the earlier one goes. After i-- the same index is
                    // checked again, so each SSID ends up appearing once.
                    for (int j = i + 1; j < scanResultList.size(); j++) {
                        if (ssid.equals(scanResultList.get(j).SSID)) {
                            // For example, [A at -40, B, A at -70]: the -70 copy is removed, then
                            // position 0 is checked again against [A, B] and nothing more changes.
                            if (scanResultList.get(j).level < scanResultList.get(i).level) {
                                scanResultList.remove(j);
                                i--;
                                break;
                            } else {
                                scanResultList.remove(i);
                                i--;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return scanResultList;
    }

    /**
     * Sort the WiFi according to the signal strength.
     */
    private void sortBySignal(List<ScanResult> list) {
        Collections.sort(list, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult result1, ScanResult result2) {
                // Levels are in dBm, so -40 sorts ahead of -70. Subtraction cannot overflow for
                // values in that range.
                return result2.level - result1.level;
            }
        });
    }

    /**
     * The WiFi password length
     */
    private int getMinPasswordLength(int security) {
        int length;
        // Security 1 needs at least 5 characters, 2 and 3 need 8, and every other type, including
        // open, needs 0.
        if (security == 1) {
            length = 5;
        } else if (security == 2 || security == 3) {
            length = 8;
        } else {
            length = 0;
        }
        return length;
    }
}
