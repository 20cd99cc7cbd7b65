/*
 * Holds the strings that the analytics code sends to Umeng as event ids, parameter keys and
 * parameter values; AnalyticsHelper passes them to MobclickAgent unchanged. Only the string value
 * reaches the SDK, so renaming a field stays local, while editing a value makes the data count
 * under a different string. The fields are compile-time constants, so Java copies them into every
 * class that reads them, and those classes must be recompiled after a value changes.
 */
package com.rentalia.yingyuword.analytics;

/**
 * Has only static fields and no methods. The class keeps its implicit public constructor.
 */
public class EventKeys {
    /**
     * Three of the xiaomi_push_pass_through strings sit here. The arrive string sits at the end of
     * the class, next to the other push ids. Where a constant is placed has no effect on what is
     * sent.
     */
    public static final String xiaomiPushPassThroughTime = "xiaomi_push_pass_through_time";
    public static final String xiaomiPushPassThroughOpen = "xiaomi_push_pass_through_open";
    public static final String xiaomiPushPassThroughCancel = "xiaomi_push_pass_through_cannel";
    public static final String pushTimeKey = "push_time_key";
    public static final String systemSettingResume = "system_setting_resume";
    public static final String trueActivityResume = "true_activity_resume";
    public static final String splashResume = "splash_resume";
    /**
     * The splash_update_database strings share one prefix and differ only in their last word. Each
     * is a separate string, so each is counted on its own.
     */
    public static final String splashUpdateDatabase = "splash_update_database";
    public static final String splashUpdateDatabaseCrc32 = "splash_update_database_crc32";
    public static final String splashUpdateDatabaseDelete = "splash_update_database_delete";
    public static final String splashUpdateDatabaseUpdate = "splash_update_database_update";
    /**
     * From splashKeyResult onward the splash group holds strings with "key" or "value" in their
     * names. The helpers accept any string in the id, key or value position, so which position
     * each fills is decided at the call site.
     */
    public static final String splashKeyResult = "splash_key_result";
    public static final String splashValueSucc = "splash_value_succ";
    public static final String splashValueWithoutSdcard = "splash_value_without_sdcard";
    public static final String splashValueSdcardFull = "splash_value_sdcard_full";
    public static final String splashValueUpdateFailed = "splash_value_update_failed";
    public static final String splashValueUpdateDeleteError = "splash_value_update_delete_error";
    public static final String splashValueUpdateException = "splash_value_update_exception";
    public static final String splashValueUpdateCrcError = "splash_value_update_crc_error";
    public static final String splashValueUpdateDeleteFailed = "splash_value_update_delete_failed";
    public static final String splashValueUpdateRepeatSucc = "splash_value_update_repeat_succ";
    public static final String splashValueUpdateRepeatFailed = "splash_value_update_repeat_failed";

    /**
     * Login, register and user protocol strings. packageSignature4 sits among them, and its
     * trailing digit is part of the string that is sent.
     */
    public static final String loginResume = "login_resume";
    public static final String loginLoginSuccessCount = "login_login_success_count";
    public static final String registerResume = "register_resume";
    public static final String registerAuthResume = "register_auth_resume";
    public static final String packageSignature4 = "package_signature4";
    public static final String registerPwdResume = "register_pwd_resume";

    /**
     * Resume and click strings named after the main tabs and the mine and setting screens.
     */
    public static final String mainResume = "main_resume";
    public static final String mainStudyClick = "main_study_click";
    public static final String mainPartnerClick = "main_partner_click";
    public static final String mainActivityClick = "main_activity_click";
    public static final String mainMineClick = "main_mine_click";
    public static final String mainShareClick = "main_share_click";
    public static final String mainWordStudyClick = "main_word_study_click";
    public static final String mainVocPlayClick = "main_voc_play_click";
    public static final String mineStudyCategoryClick = "mine_study_category_click";
    public static final String recommendClick = "recommend_click";
    public static final String mineSettingClick = "mine_setting_click";
    public static final String mineMineInfoClick = "mine_mine_info_click";
    /**
     * The setting_ strings come in on/off pairs, with one separate string for each state rather
     * than one string plus a parameter.
     */
    public static final String settingPushSubscribeOn = "setting_push_subscribe_on";
    public static final String settingPushSubscribeOff = "setting_push_subscribe_off";
    public static final String settingPushVoiceOn = "setting_push_voice_on";
    public static final String settingPushVoiceOff = "setting_push_voice_off";
    public static final String settingPushVibrateOn = "setting_push_vibrate_on";
    public static final String settingPushVibrateOff = "setting_push_vibrate_off";
    public static final String settingStudyHistoryOn = "setting_study_history_on";
    public static final String settingStudyHistoryOff = "setting_study_history_off";
    public static final String settingSpeechOn = "setting_speech_on";
    public static final String settingSpeechOff = "setting_speech_off";
    public static final String settingVoiceFeedbackOn = "setting_voice_feedback_on";
    public static final String settingVoiceFeedbackOff = "setting_voice_feedback_off";
    public static final String settingAudioStreamOn = "setting_audio_stream_on";
    public static final String settingAudioStreamOff = "setting_audio_stream_off";
    public static final String mineSettingFeedbackClick = "mine_setting_feedback_click";
    public static final String userProtocolResume = "user_protocol_resume";
    public static final String tradeItemClick = "trade_item_click";

    public static final String studyCategoryChoose = "study_category_choose";
    /**
     * categoryKey holds the bare string "category", unlike the many keys here that end in "_key".
     * Every send must use the same constant, or the values are split across two keys.
     */
    public static final String categoryKey = "category";
    public static final String studyCategoryChooseSaveClick = "study_category_choose_save_click";
    public static final String searchResume = "search_resume";
    public static final String searchButtonClick = "search_button_click";
    public static final String searchClearHistoryClick = "search_clear_history_click";

    public static final String studyWordResume = "study_word_resume";
    public static final String studyWordMarkClick = "study_word_mark_click";
    public static final String studyWordFavoriteClick = "study_word_favorite_click";
    public static final String studyWordShareClick = "study_word_share_click";
    public static final String studyWordAnswerClick = "study_word_answer_click";
    public static final String studyWordSpellInput = "study_word_spell_input";
    public static final String studyWordSpeechInput = "study_word_speech_input";
    public static final String studyWordSpellInputClick = "study_word_spell_input_click";
    public static final String studyWordSpeechInputClick = "study_word_speech_input_click";
    public static final String studyWordAnswerRight = "study_word_answer_right";
    public static final String studyWordAnswerWrong = "study_word_answer_wrong";
    public static final String studyWordNextPage = "study_word_next_page";
    /**
     * pageKey holds just "page". As with categoryKey, the string itself is what groups values on
     * the receiving side.
     */
    public static final String pageKey = "page";

    public static final String studyWordSpeechError = "study_word_speech_error";
    /**
     * retValue and retCode are both "ret". If both go into one logEventWith2Params call, the
     * HashMap keeps only the later value.
     */
    public static final String retValue = "ret";

    public static final String vocPlayFinishThenContinue = "voc_play_finish_then_continue";
    public static final String vocPlayFinishThenQuit = "voc_play_finish_then_quit";
    public static final String vocPlayConfigClick = "voc_play_config_click";
    public static final String vocPlayConfigUs = "voc_play_config_us";
    public static final String vocPlayConfigRandom = "voc_play_config_random";
    public static final String vocPlayConfigDayWordCount = "voc_play_config_day_word_count";
    /**
     * dayWordCountKey and countKey are both "count_key". For example, logEventWith2Params(ctx, id,
     * dayWordCountKey, "20", countKey, "3") sends the single pair count_key=3.
     */
    public static final String dayWordCountKey = "count_key";
    public static final String vocPlayConfigRepeatCount = "voc_play_config_repeat_count";
    public static final String countKey = "count_key";
    public static final String vocPlayConfigPlayTimeout = "voc_play_config_play_timeout";
    public static final String timeKey = "time_key";
    /**
     * These values are wrapped only for line length, and the strings themselves are unchanged.
     */
    public static final String vocPlayConfigScheduleButtonClick =
            "voc_play_config_schedule_button_click";
    public static final String vocPlayConfigScheduleButtonCloseClick =
            "voc_play_config_schedule_button_close_click";
    public static final String vocPlayWordDetailClick = "voc_play_word_detail_click";
    public static final String vocPlayNotifyCloseClick = "voc_play_notify_close_click";

    public static final String wordBetExamResume = "word_bet_exam_resume";
    public static final String speechInitError = "speech_init_error";
    public static final String retCode = "ret";

    /**
     * reportErrorWithKey takes eventId and key as plain strings, so any of these can fill them.
     * The value sent is always the tag, version label and reason joined as in reportError.
     */
    public static final String errorReportOther = "error_report_other";
    public static final String errorOtherUser = "error_other_user";
    public static final String errorOtherUtils = "error_other_utils";
    public static final String errorOtherView = "error_other_view";
    public static final String errorOtherPage = "error_other_page";
    public static final String errorReportOtherPush = "error_report_other_push";
    public static final String errorReportOtherPlay = "error_report_other_play";

    /**
     * Another error group: one string with an error_report_ prefix and several error_db_key
     * strings that differ only in their suffix.
     */
    public static final String errorReportDb = "error_report_db";
    public static final String errorDbKey = "error_db_key";
    public static final String errorDbKeyMaterial = "error_db_key_material";
    public static final String errorDbKeyVoice = "error_db_key_voice";
    public static final String errorDbKeyBook = "error_db_key_book";
    public static final String errorDbKeyZero = "error_db_key_zero";
    public static final String errorDbKeyDict = "error_db_key_dict";
    public static final String errorDbKeyNull = "error_db_key_null";

    /**
     * The provider and activity error groups have the same layout: one error_report_ string
     * followed by key strings that share its stem.
     */
    public static final String errorReportProvider = "error_report_provider";
    public static final String errorProviderKey = "error_provider_key";
    public static final String errorProviderKeySetting = "error_provider_key_setting";
    public static final String errorProviderKeyDownload = "error_provider_key_download";

    public static final String errorReportActivity = "error_report_activity";
    public static final String errorReportActivityKey = "error_report_activity_key";
    public static final String errorReportActivityKeyNull = "error_report_activity_key_null";

    /**
     * Each share target below has the same four strings: the bare name, then _success, _faild and
     * _cancel. They are sent exactly as written here.
     */
    public static final String shareQq = "share_qq";
    public static final String shareQqSuccess = "share_qq_success";
    public static final String shareQqFaild = "share_qq_faild";
    public static final String shareQqCancel = "share_qq_cancel";

    public static final String shareQqzone = "share_qqzone";
    public static final String shareQqzoneSuccess = "share_qqzone_success";
    public static final String shareQqzoneFaild = "share_qqzone_faild";
    public static final String shareQqzoneCancel = "share_qqzone_cancel";

    public static final String shareWxzone = "share_wxzone";
    public static final String shareWxzoneSuccess = "share_wxzone_success";
    public static final String shareWxzoneFaild = "share_wxzone_faild";
    public static final String shareWxzoneCancel = "share_wxzone_cancel";

    public static final String shareWxfriend = "share_wxfriend";
    public static final String shareWxfriendSuccess = "share_wxfriend_success";
    public static final String shareWxfriendFaild = "share_wxfriend_faild";
    public static final String shareWxfriendCancel = "share_wxfriend_cancel";

    public static final String shareSinaweibo = "share_sinaweibo";
    public static final String shareSinaweiboSuccess = "share_sinaweibo_success";
    public static final String shareSinaweiboFaild = "share_sinaweibo_faild";
    public static final String shareSinaweiboCancel = "share_sinaweibo_cancel";

    /**
     * Single strings with no companion key constant.
     */
    public static final String apkInstall = "apk_install";

    public static final String wxAccountReport = "wx_account_report";
    public static final String wxAccountChannel = "wx_account_channel";

    /**
     * Most ids in this block are followed by a constant of the same stem ending in Key, for
     * example networkType and networkTypeKey.
     */
    public static final String packageInfo = "package_info";
    public static final String packageChannel = "package_channel";
    public static final String packageChannelKey = "package_channel_key";
    /**
     * AnalyticsHelper sends these two itself from each track method, right after
     * MobclickAgent.onResume or onPause.
     */
    public static final String activityResume = "activity_resume";
    public static final String activityPause = "activity_pause";
    public static final String networkType = "network_type";
    public static final String networkTypeKey = "network_type_key";
    public static final String networkMobileType = "network_mobile_type";
    public static final String networkMobileTypeKey = "network_mobile_type_key";
    public static final String machineCpu = "machine_cpu";
    public static final String machineCpuKey = "machine_cpu_key";
    public static final String appLaunch = "app_launch";
    /**
     * reportError always uses errorReport3 as the event and errorReportKey as the map key. The 3
     * is part of the id string.
     */
    public static final String errorReport3 = "error_report3";
    public static final String errorReportKey = "error_report_key";

    /**
     * databaseCorruption3 also carries a digit in its sent value and has its own key constant
     * beside it.
     */
    public static final String databaseCorruption3 = "database_corruption3";
    public static final String databaseCorruptionKey = "database_corruption_key";
    /**
     * Push ids named after the notification and custom message paths. Each stage (arrive, time,
     * open, cancel) has a separate string.
     */
    public static final String umengPushNotificationTime = "umeng_push_notification_time";
    public static final String umengPushNotificationOpen = "umeng_push_notification_open";
    public static final String xiaomiPushNotificationTime = "xiaomi_push_notification_time";
    public static final String xiaomiPushNotificationOpen = "xiaomi_push_notification_open";
    public static final String umengPushCustomArrive = "umeng_push_custom_arrive";
    public static final String umengPushCustomTime = "umeng_push_custom_time";
    public static final String umengPushCustomOpen = "umeng_push_custom_open";
    public static final String umengPushCustomCancel = "umeng_push_custom_cancel";
    /**
     * This belongs with the pass-through strings at the top of the class. It is placed here only
     * by its position in the file.
     */
    public static final String xiaomiPushPassThroughArrive = "xiaomi_push_pass_through_arrive";
}
