/*
 * Collects a contact string, a problem description and media chosen through the grid adapter, then
 * sends them through CloudPlatform and closes when the reply code is 200. The problem type label
 * is filled from FeedbackTypeActivity, started with request code 1, and request code 2 results
 * hand a media Uri to the adapter. initAction creates both the platform and the progress dialog,
 * so it must run before submit; the dialog is shown just before the request and hidden by the
 * response handler.
 */
package com.peltanix.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nordavik.Library.cloud.api.CloudPlatform;
import com.nordavik.Library.cloud.callback.CloudServiceResponseDelegate;
import com.nordavik.Library.util.ToastUtils;
import com.peltanix.ui.adapter.FeedbackAdapter;
import com.peltanix.ui.view.CamProgressDialog;

import io.zendavel.joylite.R;

public class FeedbackActivity extends BaseActivity implements TextWatcher {

	private TextView questionTypeText, countText;
	private EditText contactEditText, contentEditText;
	private GridView mediaGridView;

	private FeedbackAdapter adapter;
	private CloudPlatform cloudPlatform;
	private CamProgressDialog progressDialog;
	/**
	 * Built at field initialisation so it already exists when initAction passes it into the
	 * CloudPlatform constructor.
	 */
	private SubmitResponseHandler responseHandler = new SubmitResponseHandler();

	@Override
	protected int bindLayout() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void findViewById() {
		findViewById(R.id.img_title_back).setOnClickListener(this);
		findViewById(R.id.tv_commit).setOnClickListener(this);
		findViewById(R.id.ll_feedback).setOnClickListener(this);
		questionTypeText = (TextView) findViewById(R.id.et_question_type);
		countText = (TextView) findViewById(R.id.tv_count);
		contactEditText = (EditText) findViewById(R.id.et_contact);
		contentEditText = (EditText) findViewById(R.id.et_content);
		contentEditText.addTextChangedListener(this);
		mediaGridView = (GridView) findViewById(R.id.gv_element);
	}

	@Override
	protected void initAction() {

		cloudPlatform = new CloudPlatform(responseHandler);
		adapter = new FeedbackAdapter(this);
		mediaGridView.setAdapter(adapter);
		mediaGridView.setOnItemClickListener(adapter);

		// 禁止加载超过60秒弹出提示
		progressDialog = CamProgressDialog.createProgressDialog(this, 0,
				getString(R.string.list_is_responding_wait),
				new CamProgressDialog.OnTimeOutListener() {

					@Override
					public void onTimeOut(CamProgressDialog dialog,
							int connectType) {
						ToastUtils.showShort(FeedbackActivity.this,
								R.string.list_connection_timeout);
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the type picker launched from onSingleClick; any non-OK result, such
		// as leaving it without choosing, resets the label to the select prompt.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// 返回问题类型
			String type = data.getStringExtra(FeedbackTypeActivity.KEY);
			questionTypeText.setText(type);
		} else if (requestCode == 1 && resultCode != RESULT_OK) {
			questionTypeText.setText(getString(R.string.setting_feedback_problem_type_select));
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			// 返回MediaUri
			Uri uri = data.getData();
			// The Uri from a request code 2 result goes to the adapter, and the adapter's media
			// file list is what submit later sends.
			adapter.setMediaUri(uri);
		}
	}

	@Override
	public void onSingleClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_back:
			finish();
			break;
		case R.id.tv_commit:
			submit();
			break;
		case R.id.ll_feedback:
			Intent intent = new Intent(this, FeedbackTypeActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the current length against 500, e.g. 12 characters gives "12/500"; the limit is
		// only displayed here and not enforced.
		countText.setText(s.length() + "/" + 500);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private void submit() {
		String contact = contactEditText.getText().toString();
		String content = contentEditText.getText().toString();
		if (TextUtils.isEmpty(contact)) {
			ToastUtils.showShort(this, getString(R.string.setting_feedback_please_input_connect));
			return;
		}

		if (TextUtils.isEmpty(content)) {
			ToastUtils.showShort(this, getString(R.string.setting_feedback_problem_descrp_tips));
			return;
		}
		
		// Content of 1 to 7 characters stops the submit silently, with no toast, unlike the two
		// empty checks above.
		if(content.length()<8){
			return;
		}

		// 开启加载等待
		progressDialog.showProgress(60000, 65570);
		// The reply arrives in SubmitResponseHandler.onResponse; if it takes too long, the
		// dialog's timeout listener shows the connection timeout toast instead.
		cloudPlatform.RunFeedback(contact, content, adapter.getMediaFileInfoList());
	}

	private class SubmitResponseHandler extends CloudServiceResponseDelegate {

		@Override
		public void onResponse(int aSequence, int aRetCode) {
			// Only 200 closes the screen; any other code keeps the form filled so the user can
			// retry, and the dialog is hidden in both cases.
			if (aRetCode == 200) {
				finish();
			}
			progressDialog.hideProgress();
		}

	}

}
