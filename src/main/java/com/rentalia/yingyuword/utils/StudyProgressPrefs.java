/*
 * Stores a study position as four ints in a private SharedPreferences file: category id, word id,
 * vocabulary page index and the number of words studied today. getStudyProgress returns them in
 * that fixed order, with 0 for any key never written. saveProgress writes three of them and
 * savePageIndex writes the page index, so the two can change independently. resetProgress sets all
 * four to 0.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class StudyProgressPrefs {

    private static final String PREFS_NAME = "category_config";
    private static final String KEY_CATEGORY_ID = "category_id_name";
    private static final String KEY_WORD_ID = "word_id_name";
    private static final String KEY_PAGE_INDEX = "page_index_name";
    private static final String KEY_DAY_STUDY_WORD_COUNT = "day_study_word_count_name";

    /**
     * @param context context
     * @return 分类id, 单词id, 页面索引, 当天学习单词数
     */
    public static int[] getStudyProgress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int studyCategoryId = sharedPreferences.getInt(KEY_CATEGORY_ID, 0);
        int studyWordId = sharedPreferences.getInt(KEY_WORD_ID, 0);
        int vocabularyPageIndex = sharedPreferences.getInt(KEY_PAGE_INDEX, 0);
        int dayStudyWordCount = sharedPreferences.getInt(KEY_DAY_STUDY_WORD_COUNT, 0);

        return new int[]{studyCategoryId, studyWordId, vocabularyPageIndex, dayStudyWordCount};
    }

    /**
     * 保存学习进度, 页面索引不变
     * @param context context
     * @param studyCategoryId studyCategoryId
     * @param studyWordId studyWordId
     * @param dayStudyWordCount dayStudyWordCount
     */
    public static void saveProgress(Context context, int studyCategoryId, int studyWordId, int dayStudyWordCount) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_CATEGORY_ID, studyCategoryId);
        editor.putInt(KEY_WORD_ID, studyWordId);
        editor.putInt(KEY_DAY_STUDY_WORD_COUNT, dayStudyWordCount);
        // apply returns without waiting and reports no error. A read straight afterwards already
        // sees the new values, and the write to disk happens in the background.
        editor.apply();
    }

    /**
     * 页面信息
     * @param context context
     * @param vocabularyPageIndex vocabularyPageIndex
     */
    public static void savePageIndex(Context context, int vocabularyPageIndex) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_PAGE_INDEX, vocabularyPageIndex);
        editor.apply();
    }

    public static void resetProgress(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Zeros are written rather than the keys being removed. Because 0 is also the default on
        // read, getStudyProgress can't tell a reset from progress that was never saved.
        editor.putInt(KEY_CATEGORY_ID, 0);
        editor.putInt(KEY_WORD_ID, 0);
        editor.putInt(KEY_PAGE_INDEX, 0);
        editor.putInt(KEY_DAY_STUDY_WORD_COUNT, 0);
        editor.apply();
    }
}
