/*
 * Shows one FAQ entry. The question text and its id are read from the intent extras, and the id
 * picks the answer string from a fixed table.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.zendavel.joylite.R;

/**
 * FAQ content Activity
 */

public class SetShowFAQContentActivity extends BaseActivity {
    private TextView questionView;
    private TextView answerView;
    private String questionName;
    private int questionId;
    private ImageView backButton;
    // answer texts, indexed by question id
    private int answerStringIds[] = new int[]{R.string.help_answer1, R.string.help_answer2,
            R.string.help_answer3,
            R.string.help_answer4, R.string.help_answer5, R.string.help_answer6, R.string.help_answer7,
            R.string.help_answer8
    };

    @Override
    public int bindLayout() {
        return R.layout.activity_show_faq_content;
    }

    @Override
    public void findViewById() {
        backButton = (ImageView) findViewById(R.id.img_title_back);
        questionView = (TextView) findViewById(R.id.txt_question_name);
        answerView = (TextView) findViewById(R.id.txt_question_content);
        backButton.setOnClickListener(this);
    }

    @Override
    public void getParams(Bundle bundle) {
    }

    @Override
    public void initAction() {
        // Reads the extras straight from the intent, not from the bundle given to getParams. A
        // missing "QuestionID" gives 0.
        Bundle bundle = getIntent().getExtras();
        questionName = bundle.getString("Question");
        questionId = bundle.getInt("QuestionID");
        questionView.setText(questionName);
        // Ids count from zero, so id 0 shows help_answer1. The table has eight entries, so ids
        // outside 0 to 7 throw ArrayIndexOutOfBoundsException.
        answerView.setText(answerStringIds[questionId]);
    }

    @Override
    public void onSingleClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_back:
                onBackPressed();
                break;
        }
    }
}
