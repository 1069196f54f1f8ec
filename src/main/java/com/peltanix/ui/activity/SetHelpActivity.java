/*
 * Lists help questions from string resources and opens a detail screen for the tapped one.
 * initAction loads the non-empty questions and binds them to the ListView through FAQAdapter.
 * onItemClick ignores taps that come within one second of the last accepted tap, then passes the
 * position and question text to SetShowFAQContentActivity.
 */
package com.peltanix.ui.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.peltanix.ui.adapter.FAQAdapter;

import io.zendavel.joylite.R;

import java.util.ArrayList;
import java.util.List;

public class SetHelpActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private ImageView backIcon;
    private ListView faqList;

    private FAQAdapter faqAdapter;
    private List<String> questions = new ArrayList<>();
    /**
     * The order here sets the order of the list.
     */
    private int[] questionResIds = {
            R.string.help_question1,
            R.string.help_question2,
            R.string.help_question3,
            R.string.help_question4,
            R.string.help_question5,
            R.string.help_question6,
            R.string.help_question7,
            R.string.help_question8,

    };


    /**
     * Empty strings are skipped, so list positions can drift from this array. Example: if
     * question3 were empty, question4 would appear at position 2.
     */
    private void loadQuestions() {
        for (int i = 0; i < questionResIds.length; i++) {
            String question = getString(questionResIds[i]);
            if (question != null && !question.equals("")) {
                questions.add(question);
            }
        }

    }

    /**
     * The list position is sent as QuestionID and also indexes questions, the same list the
     * adapter displays.
     */
    private void openQuestion(int location) {
        Bundle bundle = new Bundle();
        bundle.putInt("QuestionID", location);
        bundle.putString("Question", questions.get(location));
        startActivity(SetShowFAQContentActivity.class, bundle);
    }

    //防止多次点击
    private long lastClickTime = 0;


    @Override
    public int bindLayout() {
        return R.layout.activity_set_help;
    }

    @Override
    public void getParams(Bundle bundle) {

    }

    @Override
    public void findViewById() {
        backIcon = (ImageView) this.findViewById(R.id.img_title_back);
        faqList = (ListView) this.findViewById(R.id.lv_faq);
        backIcon.setOnClickListener(this);
        faqList.setOnItemClickListener( this);
    }

        @Override
        public void initAction() {
            loadQuestions();
            faqAdapter = new FAQAdapter(SetHelpActivity.this, R.layout.adapter_faq_list, questions);
            faqList.setAdapter(faqAdapter);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            Log.i("XM SetHelpActivity", "onDestroy()");
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // elapsedRealtime is monotonic, so wall-clock changes do not affect the debounce.
            // Example: taps at 5000 and 5600 ms give only one open; a tap at 6100 ms is accepted,
            // because lastClickTime changes only on accepted taps.
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - lastClickTime < 1000) {
                return;
            }
            lastClickTime = currentTime;
            openQuestion(position);
        }


        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.img_title_back: {
                    onBackPressed();
                }
                break;

            }
        }
}
