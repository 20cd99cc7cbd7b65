/*
 * Shows one word read-only: the word arrives as a parcelable intent extra and, if present with a
 * positive id, is handed to a StudyWordDetailFragment placed in the content layout; otherwise the
 * activity closes at once.
 */
package com.rentalia.yingyuword.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.entity.PractiseWordInfo;

public class WordInfoActivity extends BaseActivity {
    public static final String EXTRA_WORD_KEY = "param_word";

    private PractiseWordInfo.PractiseWord word;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_word_info);
        ButterKnife.bind(this);

        word = (PractiseWordInfo.PractiseWord) getIntent().getParcelableExtra(EXTRA_WORD_KEY);
        // A missing extra or an id of zero or below ends the activity before any fragment is
        // added; the return keeps showDetailFragment from running with no word.
        if (word == null || word.getWordId() <= 0) {
            finish();
            return;
        }

        showDetailFragment();
    }

    private void showDetailFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        StudyWordDetailFragment detailFragment = new StudyWordDetailFragment();
        detailFragment.setWordInfo(word);
        detailFragment.setReadOnly(true);

        ft.replace(R.id.content_layout, detailFragment);
        // Committing with state loss allowed avoids an exception if state was already saved, at
        // the cost that this transaction may not be restored.
        ft.commitAllowingStateLoss();
    }

    @OnClick(R.id.btn_back)
    public void onClickBack() {
        finish();
    }
}
