/*
 * Hosts the bottom-tab home screen. The study and mine tabs swap fragments in one container, while
 * the activity button opens WordBetJoinActivity instead of switching tabs. Each switch finds the
 * fragments again by tag, and the selected index is saved and restored so a recreated screen shows
 * the same tab. LoginActivity reads the static isForeground flag, set in onCreate and cleared in
 * onDestroy, to choose between broadcasting success and starting this screen. The screen also asks
 * for privacy agreement, refreshes a feedback unread dot on each resume, needs two back presses to
 * exit, and empties a share cache folder when destroyed.
 */
package com.rentalia.yingyuword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.user.FeedBackAgent;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DigitFontCache;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.view.PrivacyPolicyDialogFragment;

import java.io.File;

import qiu.niorgai.StatusBarCompat;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These tags are the only link to the fragments across recreation; hideFragments looks the
     * fragments up by these names.
     */
    private static final String TAG_CONTENT_STUDY = "tag_content_study";
    private static final String TAG_CONTENT_PARTNER = "tag_content_partner";
    private static final String TAG_CONTENT_MINE = "tag_content_mine";
   
    private RelativeLayout studyButton;
    private RelativeLayout activityButton;
    private RelativeLayout mineButton;
    private ImageView studyIcon;
    private ImageView partnerIcon;
    private ImageView mineIcon;
    private TextView studyLabel;
    private TextView partnerLabel;
    private TextView mineLabel;
    private ImageView feedbackRedDot;

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long lastBackPressTime;

    private FragmentManager fragmentManager;
    private MainStudyFragment studyFragment;
    private PlaceholderFragment partnerFragment;
    private MainMineFragment mineFragment;

    /**
     * 0 is study, 1 partner and 2 mine, matching the cases in switchTab; it is saved under the key
     * index.
     */
    private int currentIndex;

    /**
     * Static, so any screen can read it. It is true from onCreate to onDestroy of an instance, not
     * strictly while the screen is visible.
     */
    public static boolean isForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        studyButton = (RelativeLayout) findViewById(R.id.main_study_button);
        activityButton = (RelativeLayout) findViewById(R.id.main_activity_button);
        mineButton = (RelativeLayout) findViewById(R.id.main_mine_button);
        studyIcon = (ImageView) findViewById(R.id.image_study);
        partnerIcon = (ImageView) findViewById(R.id.image_partner);
        mineIcon = (ImageView) findViewById(R.id.image_mime);
        feedbackRedDot = (ImageView) findViewById(R.id.image_reddot);
        studyLabel = (TextView) findViewById(R.id.text_study);
        partnerLabel = (TextView) findViewById(R.id.text_partner);
        mineLabel = (TextView) findViewById(R.id.text_mime);
        studyButton.setOnClickListener(this);
        activityButton.setOnClickListener(this);
        mineButton.setOnClickListener(this);
        fragmentManager = this.getSupportFragmentManager();
        currentIndex = 0;
        // Shows the first tab; after recreation, onRestoreInstanceState switches again to the
        // saved index.
        switchTab(currentIndex);
        FeedBackAgent.initAliFeedback(this);
        if (!GuideStateUtils.isPrivacyAgreed(this)) {
            showPrivacyDialog();
        }
        isForeground = true;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //活动化状态栏
        StatusBarCompat.translucentStatusBar(this, true);
    }

    @Override
    public void onClick(View view) {
        // Only study and mine change currentIndex; the activity button opens another screen and
        // leaves the selected tab as it was.
        if (view.equals(studyButton)) {
            currentIndex = 0;
            switchTab(currentIndex);
            AnalyticsHelper.logEvent(this, "main_study_click");
        } else if (view.equals(activityButton)) {
            AnalyticsHelper.logEvent(this, "main_activity_click");
            Intent intent = new Intent(this, WordBetJoinActivity.class);
            startActivity(intent);
        } else if (view.equals(mineButton)) {
            currentIndex = 2;
            switchTab(currentIndex);
            AnalyticsHelper.logEvent(this, "main_mine_click");
        }
    }

    /**
     * Clears every selection state and hides each existing fragment, then selects one tab and adds
     * its fragment on first use or shows it. An index outside 0 to 2 leaves every tab hidden and
     * unselected.
     */
    private void switchTab(int index) {
        resetTabIcons();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0: {
                studyIcon.setSelected(true);
                studyLabel.setSelected(true);
                if (studyFragment == null) {
                    studyFragment = new MainStudyFragment();
                    transaction.add(R.id.conent_layout, studyFragment, TAG_CONTENT_STUDY);
                } else {
                    transaction.show(studyFragment);
                }
                setStatusBarStyle(false, this);
                break;
            }
            case 1: {
                partnerIcon.setSelected(true);
                partnerLabel.setSelected(true);
                if (partnerFragment == null) {
                    partnerFragment = new PlaceholderFragment();
                    transaction.add(R.id.conent_layout, partnerFragment, TAG_CONTENT_PARTNER);
                } else {
                    transaction.show(partnerFragment);
                }
                break;
            }
            case 2: {
                mineIcon.setSelected(true);
                mineLabel.setSelected(true);
                if (mineFragment == null) {
                    mineFragment = new MainMineFragment();
                    transaction.add(R.id.conent_layout, mineFragment, TAG_CONTENT_MINE);
                } else {
                    transaction.show(mineFragment);
                }
                setStatusBarStyle(true, this);
                break;
            }
        }
        // commitAllowingStateLoss lets the switch run even after state has been saved, such as
        // from onRestoreInstanceState, without throwing.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", currentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved tab is applied before the super call. Because hideFragments finds restored
        // fragments by tag, they are shown again rather than added a second time.
        currentIndex = savedInstanceState.getInt("index");
        switchTab(currentIndex);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The study tab's share screens are started with this activity, so their results arrive here
     * and are handed on to the tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (studyFragment != null) {
            // Any request code is forwarded, so the study fragment must ignore codes it did not
            // start.
            studyFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent(this, "main_resume");
        refreshFeedbackUnread();
    }

    private void resetTabIcons() {
        studyIcon.setSelected(false);
        partnerIcon.setSelected(false);
        mineIcon.setSelected(false);
        studyLabel.setSelected(false);
        partnerLabel.setSelected(false);
        mineLabel.setSelected(false);
    }

    private void hideFragments(FragmentTransaction transaction) {
        // Reloads the fields from the manager on each switch, so after recreation they point at
        // the restored fragments and no tab is added twice.
        studyFragment = (MainStudyFragment) fragmentManager.findFragmentByTag(TAG_CONTENT_STUDY);
        partnerFragment = (PlaceholderFragment) fragmentManager.findFragmentByTag(TAG_CONTENT_PARTNER);
        mineFragment = (MainMineFragment) fragmentManager.findFragmentByTag(TAG_CONTENT_MINE);
        if (studyFragment != null) {
            transaction.hide(studyFragment);
        }
        if (partnerFragment != null) {
            transaction.hide(partnerFragment);
        }
        if (mineFragment != null) {
            transaction.hide(mineFragment);
        }
    }

    private void refreshFeedbackUnread() {
        FeedBackAgent.getAliFeedbackUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onSuccess(final int unreadCount) {
                // The dot is changed inside runOnUiThread because views may only be touched on the
                // main thread. onError leaves the dot as it was.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any count above zero shows the dot. INVISIBLE keeps the dot's layout
                        // space when it is hidden.
                        if (unreadCount > 0) {
                            feedbackRedDot.setVisibility(View.VISIBLE);
                        } else {
                            feedbackRedDot.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onError(int i, String s) {}
        });
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms exits. Presses at t=10000 and t=11500 are 1500 ms apart,
        // so super runs; a press at t=13000 instead is 3000 ms later and only shows the hint
        // again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.main_back_key_up_hint_text, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DigitFontCache.clearCache();
        // Empties the shareqqdir cache folder; the folder itself is not deleted.
        String path = AppGlobals.getCacheDirPath() + "shareqqdir/";
        File deleteDir = new File(path);
        deleteFiles(deleteDir);
        isForeground = false;
    }

    /**
     * Deletes only the direct entries of dir. A missing path does nothing. A plain file is
     * deleted, after which listFiles returns null and the call ends.
     */
    public static void deleteFiles(File dir) {
        if (!dir.exists()) {
            return;
        }
        if (dir.isFile()) {
            dir.delete();
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Refusing here stores the refusal and closes the home screen; agreeing only stores the flag.
     */
    private void showPrivacyDialog() {
        PrivacyPolicyDialogFragment dialog = new PrivacyPolicyDialogFragment();
        dialog.setAgreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideStateUtils.setPrivacyAgreed(MainActivity.this, true);
            }
        });
        dialog.setRefuseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideStateUtils.setPrivacyAgreed(MainActivity.this, false);
                MainActivity.this.finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "privacy_dialog");
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }
}
