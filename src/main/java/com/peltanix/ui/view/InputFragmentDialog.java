/*
 * Shows a dialog with a title, an edit field and two buttons, and reports the outcome through an
 * InputTextListener. newInstance packs the texts and length limit into the arguments, onCreate
 * reads them back, and onCreateDialog applies them to the inflated layout. The listener must be
 * set before showing, because both button clicks and every dismissal call it without a null check.
 */
package com.peltanix.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.zendavel.joylite.R;

/**
 * 带输入框的对话框
 */
public class InputFragmentDialog extends DialogFragment implements View.OnClickListener {


    private Context activity;
    private EditText contentEdit;
    private TextView titleView;
    private Button positiveButton;
    private Button negativeButton;
    private Dialog dialog;
    private String titleText = "";
    private String editHint = "";
    private String editContent = "";
    private int maxLength = 0;
    private InputTextListener inputListener;


    /**
     * An empty title, hint or content, or a maxLength of 0, leaves that part of the layout as it
     * is.
     */
    public static InputFragmentDialog newInstance(String title, String editHint, String editContent, int maxLength) {
        InputFragmentDialog fragmentDialog = new InputFragmentDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("editHint", editHint);
        bundle.putString("editContent",editContent );
        bundle.putInt("contentMaxLength",maxLength);
        fragmentDialog.setArguments(bundle);
        return fragmentDialog;
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(),0);
    }

    /**
     * False until onCreateDialog has built the dialog.
     */
    public boolean isShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    @Override
    public void onClick(View v) {
        // Positive passes the current text to the listener and leaves the dialog open, so the
        // listener decides when to close it; negative notifies and then closes.
        switch (v.getId()) {
            case R.id.btn_positive:
                hideKeyboard();
                inputListener.onClickPositiveButton(contentEdit.getText().toString());
                break;
            case R.id.btn_negative:
                hideKeyboard();
                inputListener.onClickNegativeButton();
                setFragDialogDismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Bundle bundle = getArguments();
        // Without arguments every field keeps its empty default.
        if(bundle==null) return;
        titleText = bundle.getString("title");
        editHint = bundle.getString("editHint");
        editContent = bundle.getString("editContent");
        maxLength = bundle.getInt("contentMaxLength");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_input_content, null);
        contentEdit = (EditText) contentView.findViewById(R.id.edit_content);
        titleView = (TextView) contentView.findViewById(R.id.text_title);

        if(!"".equals(titleText)) {
            titleView.setText(titleText);
        }

        if(!"".equals(editHint)) {
            contentEdit.setHint(editHint);
        }

        // The cursor is moved to the end of any prefilled text.
        if(!"".equals(editContent)) {
            contentEdit.setText(editContent);
            contentEdit.setSelection(editContent.length());
        }

        if(maxLength!=0) {
            contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        positiveButton = (Button) contentView.findViewById(R.id.btn_positive);
        negativeButton = (Button) contentView.findViewById(R.id.btn_negative);

        builder.setView(contentView);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout supply its own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));


        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        inputListener.onDialogDismiss();
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the content behind the dialog to 30 percent; this is done in onStart because the
        // dialog window exists by then.
        params.dimAmount = 0.3f;
        window.setAttributes(params);
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    public void setFragDialogDismiss() {
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setOnInputListener(InputTextListener listener) {
        inputListener = listener;
    }

    public interface InputTextListener {
        void onClickPositiveButton(String content);
        void onClickNegativeButton();
        void onDialogDismiss();
    }
}
