/*
 * Lets the signed-in user edit a nickname stored on the device in the NICKNAME_INFO preferences,
 * keyed by their cloud username. initAction loads the saved value and falls back to the part of
 * the username before '@'. Saving validates the text and writes it back. A text watcher shows the
 * clear button only while the field holds text.
 */
package com.peltanix.ui.activity.cloud;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordavik.Library.cloud.api.CloudLoginRegister;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.activity.BaseActivity;

import io.zendavel.joylite.R;

public class CloudSetNicknameActivity extends BaseActivity {

    private EditText nameInput;
    private ImageView deleteButton;

    private CloudLoginRegister loginRegister;

    @Override
    public int bindLayout() {
        return R.layout.activity_cloud_set_nickname;
    }

    @Override
    public void findViewById() {
        nameInput = (EditText) findViewById(R.id.edit_name_input);
        deleteButton = (ImageView) findViewById(R.id.img_name_delete);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        findViewById(R.id.txt_save).setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        nameInput.addTextChangedListener(nameWatcher);

    }

    @Override
    public void initAction() {
        loginRegister = new CloudLoginRegister(this);
        SharedPreferences mySharedPreferences = getSharedPreferences("NICKNAME_INFO",
                Activity.MODE_PRIVATE);
        // The username is the preference key, so loginRegister must be created first.
        String nickname = mySharedPreferences.getString(loginRegister.getUsername(), "");
        String username = loginRegister.getUsername();
        if (TextUtils.isEmpty(nickname)) {
            // For example, "name@host" gives "name"; a username with no '@' is kept whole.
            nickname = username.split("@")[0];
        }


        fillNameInput(nameInput, nickname);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
            case R.id.txt_save:
                saveNickname();
                break;
            case R.id.img_name_delete:
                fillNameInput(nameInput, "");
                break;
        }
    }

    private void fillNameInput(EditText nameInput, String text) {
        nameInput.setText(text);
        // Puts the cursor after the last character; for an empty string that is position 0.
        nameInput.setSelection(text.length());
    }

    private void saveNickname() {
        // Trimmed before the checks, so input of only spaces counts as empty.
        String nickname = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(CloudSetNicknameActivity.this, getString(R.string.cloud_nick_name_no_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The limit counts encoded bytes, not characters, in the platform's default charset: under
        // UTF-8, six characters of three bytes each make 18 bytes and are rejected.
        if (nickname.getBytes().length > 16) {
            Toast.makeText(CloudSetNicknameActivity.this, getString(R.string.cloud_nick_name_too_long),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The success toast appears before the write.
        ToastUtils.showShort(this, R.string.setting_set_success);
        SharedPreferences mySharedPreferences = getSharedPreferences("NICKNAME_INFO",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();

        editor.putString(loginRegister.getUsername(), nickname);
        // commit writes synchronously, so the value is stored before finish closes the screen.
        editor.commit();

        finish();
    }

    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // while typing.
            deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
