/*
 * Lets the user move a device to another Wi-Fi network: it shows the network the device reports,
 * lists the access points the device scanned in a drop-down, takes a password and sends the change
 * through ControlManager. Device replies arrive in the listener set in initAction, which posts
 * handler messages; handleMessage turns those into screen updates. After a submit, the device is
 * disconnected and reconnected 20 s later, then pollRunnable queries it every 10 s up to five
 * times, while a 70 s timeout message ends the wait if no result comes. Passwords can be
 * remembered per SSID in the "WIFI_INFO" preferences store.
 */
package com.peltanix.ui.activity;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.nordavik.Library.manager.ControlManager;
import com.nordavik.Library.manager.DeviceManager;
import com.nordavik.Library.model.DevBasicInfo;
import com.nordavik.Library.model.FuncFlagBean;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.adapter.WiFiListAdapter;
import com.peltanix.ui.view.CamProgressDialog;
import com.peltanix.ui.view.PerfectPopupWindow;
import com.peltanix.utils.Constants;
import com.peltanix.utils.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.zendavel.joylite.R;

/**
 * @Introduction: WIFI更换
 */
public class NetworkChangeActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {
    private EditText pwdEdit; //密码
    private TextView ssidText; //WiFi名称
    private TextView remPwdText; //记住密码
    private ImageView showPwdImage; //隐藏密码
    private CheckBox remPwdCheck; //记住密码
    private Button sureButton; //确定
    private LinearLayout waitLayout, pwdLayout; //转圈并有提示，密码框
    private TextView waitText; //转圈提示文字
    private DevBasicInfo devInfo; //设备信息
    private int devIndex; //设备序号
    private DeviceManager deviceManager;//设备管理
    private ControlManager controlManager;//设备控制
    /**
     * Replaced by toBytes on submit, so its length becomes that of the password's default-charset
     * encoding rather than staying at 32.
     */
    private byte[] passwordBytes = new byte[32]; //密码字节数组
    private String password; //密码
    private String ssid; //wifi名称
    /**
     * Replaced by the raw SSID array of the chosen list entry in onItemClick and sent unchanged
     * with function 23.
     */
    private byte[] ssidBytes = new byte[32]; //名称字节数组
    /**
     * The network the device reported (or the wired label); picking it again hides the password
     * box, and after a failure it is set to the chosen SSID.
     */
    private String oldSsid; //原先的名称
    private byte mode; //模式
    /**
     * Only the value 1 counts as an open network in isOpenNetwork, which skips the password length
     * checks and clears the password.
     */
    private byte enctype; //加密方式
    /**
     * Set back to null on dismiss, so the next showWifiPopup inflates a fresh popup and list view.
     */
    private PerfectPopupWindow wifiPopup; //信号列表Pup
    private View popupView; //Pup 布局
    private ListView wifiListView; //信号列表
    private CamProgressDialog progressDialog; //刷新列表提示
    /**
     * Replaced by every loadSavedPassword call with what the preferences hold for the selected
     * SSID.
     */
    private Map<String, String> savedWifiInfo = new HashMap<>(); //本地WiFi信息数据存储容器

    //剩余检测次数
    private int retryCount = 5;

    //检测是否超时
    private boolean timedOut = false;

    @Override
    protected int bindLayout() {
        return R.layout.activity_network_change;
    }

    /**
     * Every clickable view uses this activity as listener, so all taps end up in onSingleClick
     * keyed by view id.
     */
    @Override
    protected void findViewById() {
        //title bar back
        findViewById(R.id.img_title_back).setOnClickListener(this);

        //密码框布局
        pwdLayout = (LinearLayout) findViewById(R.id.ly_password);
        //当前连接的WIFI
        ssidText = (TextView) findViewById(R.id.text_network_ssid);
        //记住密码
        remPwdText = (TextView) findViewById(R.id.text_rem_pwd);
        //输入WIFI的密码
        pwdEdit = (EditText) findViewById(R.id.edit_network_pwd);
        //显示密码的图标
        showPwdImage = (ImageView) findViewById(R.id.img_show_password);
        //记住密码复选框
        remPwdCheck = (CheckBox) findViewById(R.id.cb_rem_pwd);
        //确定按钮
        sureButton = (Button) findViewById(R.id.btn_wifi_sure);
        //等待网络连接的布局
        waitLayout = (LinearLayout) findViewById(R.id.ly_wait_network_connect);
        //等待网络连接提示
        waitText = (TextView) findViewById(R.id.text_wait_network_connect);

        //密码内容和格式（密码框默认样式）
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password input type can switch the field to a monospace face; resetting it keeps the
        // normal font.
        pwdEdit.setTypeface(Typeface.DEFAULT);

        //点击事件
        ssidText.setOnClickListener(this);
        remPwdText.setOnClickListener(this);
        showPwdImage.setOnClickListener(this);
        remPwdCheck.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        // Making the wait overlay clickable lets it absorb taps over the form; onSingleClick has
        // no case for its id, so a tap there does nothing.
        waitLayout.setOnClickListener(this);
    }

    /**
     * Takes the device index (-1 when the extra is missing), reuses the shared ControlManager or
     * builds one for that index, then takes a first device snapshot that initAction draws from.
     */
    @Override
    protected void getParams(Bundle bundle) {
        if (bundle == null) return;
        devIndex = bundle.getInt("index", -1);//获取设备序号
        deviceManager = DeviceManager.getDeviceManager(); //实例化设备管理
        controlManager = ControlManager.getControlManager(); //实例化设备控制
        if (controlManager == null) {
            controlManager = new ControlManager(devIndex, this);
        }
        devInfo = controlManager.prepareDevice();   //准备设备
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // Posted once function 24 reports; the snapshot is taken again so the screen shows
            // what the device returned.
            case 65633: //显示网络参数
                devInfo = controlManager.prepareDevice();   //准备设备
                loadDeviceState();  //加载设备状态
                break;

            case 65634: //获取WIFI列表完成
                // The popup is shown before the list is filled because showWifiPopup creates
                // wifiListView, which refreshWifiList needs for its adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devInfo = controlManager.prepareDevice();
                        //1.先显示wifi列表
                        showWifiPopup();
                        //2.在刷新wifilist
                        refreshWifiList();
                    }
                });
                progressDialog.hideProgress();
                break;

            case 65635: //设置成功
                // Polling and the pending timeout are both cancelled so neither can act after the
                // result is shown.
                mHandler.removeCallbacks(pollRunnable);
                mHandler.removeMessages(65648);
                // The overlay must be hidden first: onBackPressed refuses to close the screen
                // while it is visible.
                waitLayout.setVisibility(View.GONE);
                ToastUtils.showShort(this, R.string.setting_network_change_success);
                onBackPressed();
                break;

            case 65636: //设置失败
                mHandler.removeCallbacks(pollRunnable);
                mHandler.removeMessages(65648);
                devInfo = controlManager.prepareDevice();   //准备设备
                waitLayout.setVisibility(View.GONE);
                // After a failure the chosen SSID counts as current, so selecting it again hides
                // the password box.
                oldSsid = ssid;
                if (!devInfo.isOnLine) {
                    ToastUtils.showShort(this, R.string.list_device_offline_tips);
                } else if (devInfo.isOnLine) {
                    ToastUtils.showShort(this, R.string.setting_network_change_failed);
                }
                onBackPressed();
                break;

            case 65648: { //设置超时
                waitLayout.setVisibility(View.GONE);
                mHandler.removeCallbacks(pollRunnable);
                // Marks the wait as over so a late function 25 reply is ignored by the listener.
                timedOut = true;
                if (!devInfo.isOnLine) {
                    ToastUtils.showShort(this, R.string.list_device_offline_tips);
                } else if (devInfo.isOnLine) {
                    ToastUtils.showShort(this, R.string.setting_network_change_timeout);
                }
                onBackPressed();
                break;
            }
        }
    }

    /**
     * Draws the state from the getParams snapshot first, installs the listener, then asks for
     * function 24 so the reply can redraw with fresh data.
     */
    @Override
    protected void initAction() {
        //显示WIFI参数
        loadDeviceState();

        //密码框监听
        pwdEdit.addTextChangedListener(pwdWatcher);
        //各种状态的监听
        controlManager.setSetDeviceListen(new ControlManager.ISetDeviceListen() {
            @Override
            public void setDevice(int functionID, boolean state, FuncFlagBean.FuncFlag funcFlag) {
            }

            // Each case hands the reply to mHandler as a message, or schedules work on it, instead
            // of changing views directly.
            @Override
            public void setDevice(int functionID, boolean state) {
                switch (functionID) {
                    case 24: //获取网络参数
                        mHandler.sendEmptyMessage(65633);
                        break;

                    case 22:   //搜索Wi-Fi列表并上传
                        mHandler.sendEmptyMessage(65634);
                        break;

                    case 23: //设置Wi-Fi参数
                        // Disconnects, reconnects after 20 s, resets the counter and starts
                        // polling 10 s later; polls then run about 30, 40, 50, 60 and 70 s after
                        // this reply, against the 70 s timeout set at submit.
                        if (deviceManager != null) {
                            deviceManager.disconnect(devIndex);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deviceManager.connectDevice(devIndex);
                                    retryCount = 5;
                                    mHandler.postDelayed(pollRunnable, 10000);
                                }
                            }, 20000);
                        }
                        break;

                    case 25:
                        // Replies that arrive after the timeout message are dropped.
                        if (timedOut)
                            return;
                        // A false state only counts as failure when switchWiFiResult is 1; any
                        // other value leaves polling running until success, failure or timeout.
                        if (state) {
                            mHandler.sendEmptyMessage(65635);
                        } else {
                            devInfo = controlManager.prepareDevice();
                            if (devInfo.switchWiFiResult == 1) {
                                mHandler.sendEmptyMessage(65636);
                            }
                        }
                        break;
                }
            }
        });
        controlManager.controlFunction(24, "");
    }

    /**
     * While the wait overlay is visible, both the system back key and the title back button are
     * ignored.
     */
    @Override
    public void onBackPressed() {
        if (waitLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending poll, which would otherwise keep reposting itself every 10 s.
        mHandler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes devInfo.wifiList, which refreshWifiList replaced with the same
        // sorted, deduplicated list the adapter shows.
        ssid = Util.byteToString(devInfo.wifiList.get(position).ssid);  //wifi名称
        ssidBytes = devInfo.wifiList.get(position).ssid;    //wifi名称字节数组
        mode = devInfo.wifiList.get(position).mode; //获取模式
        enctype = devInfo.wifiList.get(position).enctype;   //获取加密方式
        // Also writes the SSID into ssidText and fills the password field if a remembered password
        // exists.
        loadSavedPassword(ssid);    //加载密码

        //如果不为空
        if (wifiPopup != null && wifiPopup.isShowing())
            wifiPopup.dismiss();

        // An open network needs no password, so the field is cleared and remembering is turned
        // off.
        if (isOpenNetwork(enctype)) {
            remPwdCheck.setChecked(false);  //记住密码为false
            setTextWithCursor(pwdEdit, "");//密码清空
        }
        setSureEnabled(true); //设置确认按钮为true

        // The password box is only needed for a secured network other than the current one.
        if (ssid.equals(oldSsid) || isOpenNetwork(enctype)) {
            setPwdLayoutVisible(false); //隐藏密码输入框
        } else setPwdLayoutVisible(true);//显示密码输入框
    }

    @Override
    public void onSingleClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", devIndex);

        // Read on every tap so the checks and the remember-password cases see the current field
        // text.
        password = pwdEdit.getText().toString();
        switch (view.getId()) {
            case R.id.btn_wifi_sure: //确认按钮点击事件
                if (!isOpenNetwork(enctype)) {
                    // Limits count encoded bytes, not characters: with UTF-8, "密码1234" is 3+3+4 =
                    // 10 bytes and passes, while 7 ASCII characters fail.
                    if (password.getBytes().length < 8) {
                        ToastUtils.showShort(this, R.string.setting_network_pwd_too_short);
                        return;
                    } else if (password.getBytes().length > 32) {
                        ToastUtils.showShort(this, R.string.setting_network_pwd_too_long);
                        return;
                    }
                }

                // The change is only sent when Constants.netWorkAvailable is set; otherwise a
                // toast is shown and nothing is queued.
                if (Constants.netWorkAvailable) {
                    timedOut = false;
                    // The overlay blocks back navigation, its hint shows only while the device is
                    // on a wired link, and the 70 s timeout message is queued before the request
                    // goes out.
                    waitLayout.setVisibility(View.VISIBLE);
                    waitText.setVisibility(isWiredNetwork() ? View.VISIBLE : View.GONE);
                    mHandler.sendEmptyMessageDelayed(65648, 70000);
                    passwordBytes = toBytes(password); //密码的字节数组
                    controlManager.controlFunction(23, ssidBytes, passwordBytes, mode, enctype);
                } else {
                    ToastUtils.showShort(this, R.string.list_the_network_is_not_available);
                }
                break;

            case R.id.text_network_ssid: //WIFI名称
                // The reply to function 22 posts 65634, which hides this progress and opens the
                // list.
                showSearchProgress();
                controlManager.controlFunction(22, "");
                break;

            case R.id.img_show_password: //展示密码
                // The icon's selected state tracks whether the password is currently shown, so
                // each tap flips it.
                setPwdVisible(!showPwdImage.isSelected());
                break;

            case R.id.img_title_back: //返回
                onBackPressed();
                break;

            case R.id.cb_rem_pwd: //记住密码
                // With an empty SSID or password the box is unticked, so the save below stores an
                // empty password for the SSID.
                if (ssid.length() == 0 || password.length() == 0)
                    remPwdCheck.setChecked(false);
                saveWifiInfo(ssid, password);
                break;

            case R.id.text_rem_pwd:
                // The label toggles the box like a tap on it, but does nothing while SSID or
                // password is empty.
                if (ssid.length() == 0 || password.length() == 0)
                    return;
                if (remPwdCheck.isChecked())
                    remPwdCheck.setChecked(false);
                else remPwdCheck.setChecked(true);
                saveWifiInfo(ssid, password);
                break;
        }
    }

    /**
     * @param ssidStr: ssid
     * @Introduction: 有线网络链接判断
     */
    private String resolveSsid(String ssidStr) {
        // Example: empty SSID with IP and MAC both non-empty yields the wired label; an empty SSID
        // with no IP stays empty.
        String ip = Util.byteToString(devInfo.devWiFiInfo.getDevIp());
        String mac = Util.byteToString(devInfo.devWiFiInfo.getDevMac());
        if (ssidStr.equals("") && !ip.equals("") && !mac.equals("")) {
            return getString(R.string.setting_network_wired);
        }
        return ssidStr;
    }

    /**
     * @Introduction: 加载设备当前WIFI连接状态
     */
    private void loadDeviceState() {
        //设备WiFi状态
        String ssids = resolveSsid(Util.byteToString(devInfo.devWiFiInfo.getDevSsid()));
        // Both oldSsid and ssid take the displayed value, which is the wired label when the device
        // is on a cable.
        oldSsid = ssids;
        enctype = devInfo.devWiFiInfo.getDevEnctype();
        ssid = oldSsid;
        ssidText.setText(ssids);

        if (isOpenNetwork(enctype)) {
            remPwdCheck.setChecked(false);  //不添加密码
            pwdEdit.setText("");
        }
        // The confirm button stays disabled and the password hidden until a network is picked from
        // the list.
        setSureEnabled(false);
        setPwdLayoutVisible(false); //隐藏密码输入框
    }

    /**
     * @Introduction: 显示列表的高度
     */
    private int getPopupHeight() {
        Rect rect = new Rect();
        ssidText.getGlobalVisibleRect(rect);
        // Fills the space from the bottom of ssidText to the screen bottom, less 50 px; e.g. a
        // 1920 px screen with the text ending at 600 gives 1270.
        return ssidText.getResources().getDisplayMetrics().heightPixels - rect.bottom - 50;
    }

    /**
     * @Introduction: 显示获取列表的进度框
     */
    private void showSearchProgress() {
        progressDialog = CamProgressDialog.createProgressDialog(NetworkChangeActivity.this, 0,
                getString(R.string.setting_network_searching_wifi_list),
                new CamProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(CamProgressDialog progressDialog, int timeOut) {
                        if (wifiPopup != null && wifiPopup.isShowing()) {
                            wifiPopup.dismiss();
                        }
                        ToastUtils.showShort(NetworkChangeActivity.this, R.string.setting_check_net_quality);
                    }
                });
        // Waits up to 15000 ms; on timeout the callback closes any open list and asks the user to
        // check network quality.
        progressDialog.showProgress(15000, 65570);
    }

    /**
     * @Introduction: 刷新WiFi列表
     */
    private void refreshWifiList() {
        //wifi搜索结果根据信号强度排序
        sortBySignal(devInfo.wifiList);
        //wifi去重
        List<AVIOCTRLDEFs.SWifiAp> wifiList = dedupWifiList(devInfo.wifiList);
        devInfo.wifiList = wifiList;
        //加载适配器
        WiFiListAdapter adapter = new WiFiListAdapter(this, devInfo.wifiList, R.layout.adapter_wifi_list);
        wifiListView.setAdapter(adapter);
    }

    /**
     * @param password: 密码明文
     * @Introduction: 密码转字节数组
     */
    private byte[] toBytes(String password) {
        // Uses the platform default charset, the same one the length checks in onSingleClick count
        // with.
        return password.getBytes();
    }

    /**
     * @param wifiList: wifi参数列表
     * @Introduction: wifi列表去重
     */
    private List<AVIOCTRLDEFs.SWifiAp> dedupWifiList(List<AVIOCTRLDEFs.SWifiAp> wifiList) {
        // Works in place; after each removal i is decremented so the entry now at that index is
        // checked again.
        for (int i = 0; i < wifiList.size(); i++) {
            boolean removed = false;
            //非有线连接时，删除status为1的项
            if (!isWiredNetwork() && wifiList.get(i).status == 1) {
                wifiList.remove(i);
                removed = true;
            } else {
                // Example on a sorted list A(80), B(60), A(50): i=0 finds A at j=2, 50 < 80
                // removes it, i is rechecked and the result is A(80), B(60); with equal signals
                // the entry at i is removed instead.
                for (int j = i + 1; j < wifiList.size(); j++) {
                    //判断ssid是否一样
                    if (Arrays.equals(Util.castByteArr(wifiList.get(i).ssid), Util.castByteArr(wifiList.get(j).ssid))) {
                        //保留信号强的元素
                        if (wifiList.get(j).signal < wifiList.get(i).signal) {
                            wifiList.remove(j);
                            removed = true;
                            break;
                        } else {
                            wifiList.remove(i);
                            removed = true;
                            break;
                        }
                    }
                }
            }
            if (removed)
                i--;
        }
        return wifiList;
    }

    /**
     * @param editText: editText
     * @param password: password
     * @Introduction: 光标定位到最后
     */
    private void setTextWithCursor(EditText editText, String password) {
        // setText also fires pwdWatcher, so loading or clearing a password here saves it for the
        // current SSID.
        editText.setText(password);
        editText.setSelection(password.length()); //光标移到最后
    }

    /**
     * @param enabled: true可点击
     * @Introduction: 设置WIFI提交按钮是否可点击
     */
    private void setSureEnabled(boolean enabled) {
        sureButton.setEnabled(enabled);
    }

    /**
     * @Introduction: 显示PopupWindow
     */
    private void showWifiPopup() {
        // The popup is built once and reused until dismissed; width follows ssidText and height
        // comes from getPopupHeight.
        if (wifiPopup == null) {
            //取得PopupWindow布局
            popupView = LayoutInflater.from(NetworkChangeActivity.this).inflate(R.layout.popup_wifi_list, null);
            wifiListView = (ListView) popupView.findViewById(R.id.pop_wifi_list);
            int height = getPopupHeight();
            wifiPopup = new PerfectPopupWindow(popupView, ssidText.getWidth(), height);
        }
        wifiPopup.setTouchOutsideDismiss(true);
        wifiListView.setOnItemClickListener(this);
        wifiPopup.showAsDropDown(ssidText, 0, 2);
        // Dims the activity window to 0.6 while the list is open; the dismiss listener restores
        // 1.0.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.6f;
        getWindow().setAttributes(layoutParams);

        wifiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.alpha = 1.0f;
                getWindow().setAttributes(layoutParams);
                // Clearing the reference makes the next showWifiPopup inflate a new view,
                // replacing wifiListView too.
                wifiPopup = null;
            }
        });
    }

    /**
     * @param isVisible: 密码框可视
     * @Introduction: 设置密码框可视属性
     */
    private void setPwdVisible(boolean isVisible) {
        if (!isVisible) {
            showPwdImage.setSelected(false);
            pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            showPwdImage.setSelected(true);
            pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Changing the transformation method can move the caret, so it is put back at the end of
        // the text.
        pwdEdit.setSelection(pwdEdit.getText().toString().length());
    }

    /**
     * @param ssid: wifi名称
     * @Introduction: 获取保存的密码
     */
    private void loadSavedPassword(final String ssid) {
        ssidText.setText(ssid);
        savedWifiInfo = Util.readDataFromPreferences(NetworkChangeActivity.this, "WIFI_INFO", ssid);
        String name = savedWifiInfo.get("wifiname");
        String pwd = savedWifiInfo.get("wifipwd");
        // A stored password is filled in only when the stored name equals this SSID and the
        // password is non-empty; every other case clears the field and unticks the box.
        if (name == null || name.equals("") || !name.equals(ssid)) {
            remPwdCheck.setChecked(false);
            setTextWithCursor(pwdEdit, "");
        } else if (pwd == null || pwd.equals("")) {
            remPwdCheck.setChecked(false);
            setTextWithCursor(pwdEdit, "");
        } else {
            remPwdCheck.setChecked(true);
            setTextWithCursor(pwdEdit, pwd);
        }
    }

    /**
     * @param isVisible: 密码布局可视
     * @Introduction: 设置密码块的可视性
     */
    private void setPwdLayoutVisible(boolean isVisible) {
        pwdLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * @param ssid:     wifi的名称
     * @param password: 密码
     * @Introduction: 保存wifi信息
     */
    private void saveWifiInfo(String ssid, String password) {
        // The password is stored only while the box is ticked; otherwise an empty string is
        // written under the SSID.
        if (remPwdCheck.isChecked()) {
            Util.writeDataToPreferences(NetworkChangeActivity.this, "WIFI_INFO", ssid, password);
        } else {
            Util.writeDataToPreferences(NetworkChangeActivity.this, "WIFI_INFO", ssid, "");
        }
    }

    /**
     * @Introduction: 检测当前的网络网络链接是否为有线链接
     */
    private boolean isWiredNetwork() {
        // Refreshes devInfo as a side effect, then applies the same wired test as resolveSsid.
        devInfo = controlManager.prepareDevice();   //准备设备
        String ssids = Util.byteToString(devInfo.devWiFiInfo.getDevSsid());
        String ip = Util.byteToString(devInfo.devWiFiInfo.getDevIp());
        String mac = Util.byteToString(devInfo.devWiFiInfo.getDevMac());
        return ssids.equals("") && !ip.equals("") && !mac.equals("");
    }

    /**
     * @param list: Wifi列表
     * @Introduction: 对ssids列表进行信号强度由大到小排序
     */
    private void sortBySignal(List<AVIOCTRLDEFs.SWifiAp> list) {
        Collections.sort(list, new Comparator<AVIOCTRLDEFs.SWifiAp>() {
            @Override
            public int compare(AVIOCTRLDEFs.SWifiAp pre, AVIOCTRLDEFs.SWifiAp behind) {
                // Returns positive when behind is stronger, so the list ends strongest first; e.g.
                // compare(40, 70) gives 30, placing 70 before 40.
                return behind.signal - pre.signal;
            }
        });
    }

    /**
     * @param enctype: 加密方式
     * @Introduction: 是不是开放式网络（即不加密）
     */
    private boolean isOpenNetwork(byte enctype) {
        return enctype == 1;
    }

    //WiFi链接修改检测时间间隔
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run uses one of the five tries, asks for function 25 only while the device is
            // online, and reposts itself 10 s later; once the counter reaches 0 it stops.
            if (retryCount > 0) {
                retryCount--;
                devInfo = controlManager.prepareDevice();
                if (devInfo.isOnLine) {
                    controlManager.controlFunction(25, "");
                }
                mHandler.postDelayed(pollRunnable, 10000);
            }
        }
    };

    //WiFi密码监听
    TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change, including programmatic setText, is saved under the current SSID;
            // emptying the field unticks the box first, so an empty password is stored.
            if (s.toString().length() == 0) {
                remPwdCheck.setChecked(false);  //记住密码为false
            }
            saveWifiInfo(ssid, s.toString());//保存用户填写的WiFi信息
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
