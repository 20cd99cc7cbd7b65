package com.rentalia.yingyuword.net;

import a.a.ab;

import c.ad;
import c.af;

import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.SpeechPraiseConfig;
import com.rentalia.yingyuword.entity.StudyCategoryInfo;
import com.rentalia.yingyuword.entity.StudyWordMarkInfo;
import com.rentalia.yingyuword.net.bean.BalanceResp;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.net.bean.DailyWordInfo;
import com.rentalia.yingyuword.net.bean.MineStudyCategoryLoopResp;
import com.rentalia.yingyuword.net.bean.MineStudyCategoryResp;
import com.rentalia.yingyuword.net.bean.PhoneLoginToken;
import com.rentalia.yingyuword.net.bean.SearchChineseResp;
import com.rentalia.yingyuword.net.bean.TransactionItemResp;
import com.rentalia.yingyuword.net.bean.UploadPortraitResp;
import com.rentalia.yingyuword.net.bean.UserInfoDetailResp;
import com.rentalia.yingyuword.net.bean.WithDrawHistoryResp;
import com.rentalia.yingyuword.net.bean.WordBetActivityInfo;
import com.rentalia.yingyuword.net.bean.WordBetCheckInListResp;
import com.rentalia.yingyuword.net.bean.WordBetCheckInResp;
import com.rentalia.yingyuword.net.bean.WordBetExamResp;
import com.rentalia.yingyuword.net.bean.WordBetJoinInfo;
import com.rentalia.yingyuword.net.bean.WordBetPayInfo;
import com.rentalia.yingyuword.net.bean.WordBetRankingResp;
import com.rentalia.yingyuword.net.bean.WordMarkStatusResp;
import com.rentalia.yingyuword.net.bean.WxAccountResp;

import d.c.o;
import d.c.t;

import java.util.Map;

/**
 * Base URL for every endpoint below; paths are relative, so the trailing slash is required.
 */
@BaseUrl(url = "https://service.example/")
public interface YingyuApi {

    @d.c.f(a = "api/auth/userinfo")
    ab<UserInfoDetailResp> getUserInfo();

    @d.c.f(a = "api/yingyuword/setDefaultCatelog")
    ab<CommResp> setDefaultCatelog(@t(a = "catelogId") int categoryId);

    @d.c.f(a = "api/yingyuword/addMark")
    ab<CommResp> addMark(@t(a = "wordId") int wordId, @t(a = "type") int markType);

    @d.c.f(a = "api/yingyuword/getMark")
    ab<StudyWordMarkInfo> getMark(@t(a = "type") int markType, @t(a = "page") int page, @t(a = "pagesize") int pagesize);

    /**
     * The correct and error counts, time and sign are all sent as query parameters.
     */
    @d.c.f(a = "api/yingyuword/reportExamineResult")
    ab<WordBetExamResp> reportExamineResult(@t(a = "correct") int correct, @t(a = "error") int error, @t(a = "time") long time, @t(a = "sign") String sign);

    @d.c.f(a = "api/yingyuword/payActivity")
    ab<WordBetPayInfo> payActivity(@t(a = "activityId") int activityId, @t(a = "amount") int amount, @t(a = "paytype") String payType);

    /**
     * Reports a studied word for a check-in; sign travels with word and time for the server to
     * check.
     */
    @d.c.f(a = "api/yingyuword/reportStudyWord")
    ab<WordBetCheckInResp> reportStudyWord(@t(a = "id") int checkInId, @t(a = "word") String word, @t(a = "time") long time, @t(a = "sign") String sign);

    /**
     * The body is sent as given, so the caller builds the upload content.
     */
    @o(a = "api/auth/uploadAvatar")
    ab<UploadPortraitResp> uploadAvatar(@d.c.a_2 ad body);

    @d.c.f(a = "api/auth/cancel")
    ab<CommResp> cancel(@t(a = "app") String appName);

    /**
     * Several words go in a single string parameter, in whatever format the caller builds it.
     */
    @d.c.f(a = "api/yingyuword/delMark")
    ab<CommResp> delMark(@t(a = "wordIds") String wordIds, @t(a = "type") int markType);

    /**
     * Returns the raw body, leaving parsing to the caller.
     */
    @d.c.f(a = "api/yingyuword/word")
    ab<af> getWord(@t(a = "k") String word, @t(a = "sign") String sign);

    /**
     * The response to this call is where CookieSaveInterceptor reads the session cookie.
     */
    @d.c.e
    @o(a = "api/auth/loginByThird")
    ab<PhoneLoginToken> loginByThird(@d.c.d_2 Map<String, String> map);

    @d.c.f(a = "api/yingyuword/catelog")
    ab<StudyCategoryInfo> getCatelog();

    /**
     * Posts the amount as the form field "fee".
     */
    @d.c.e
    @o(a = "api/yingyuword/withdraw")
    ab<BalanceResp> withdraw(@d.c.c_2(a = "fee") int withdrawAmount);

    @d.c.f(a = "api/yingyuword/getMarkStatus")
    ab<WordMarkStatusResp> getMarkStatus(@t(a = "wordId") int wordId, @t(a = "type") int type);

    /**
     * Word list for a given category, paged by page and pagesize.
     */
    @d.c.f(a = "api/yingyuword/catelogWords")
    ab<PractiseWordInfo> getCatelogWords(@t(a = "catelogId") int categoryId, @t(a = "page") int page, @t(a = "pagesize") int pagesize);

    @d.c.f(a = "api/yingyuword/chinese")
    ab<SearchChineseResp> searchChinese(@t(a = "k") String s, @t(a = "sign") String sign);

    @d.c.e
    @o(a = "api/auth/updateUserinfo")
    ab<CommResp> updateUserinfo(@d.c.d_2 Map<String, String> args);

    @d.c.f(a = "api/yingyuword/getMyCatelog")
    ab<MineStudyCategoryResp> getMyCatelog();

    /**
     * Same path as the other getCatelogWords, but without catelogId.
     */
    @d.c.f(a = "api/yingyuword/catelogWords")
    ab<PractiseWordInfo> getCatelogWords(@t(a = "page") int page, @t(a = "pagesize") int pagesize);

    @d.c.f(a = "api/yingyuword/getActivityRanking")
    ab<WordBetRankingResp> getActivityRanking(@t(a = "activityId") int activityId, @t(a = "page") int page, @t(a = "pagesize") int pagesize);

    /**
     * The openid and access token are sent together as form fields.
     */
    @d.c.e
    @o(a = "api/yingyuword/bindWeixinOpenid")
    ab<WxAccountResp> bindWeixinOpenid(@d.c.c_2(a = "openid") String openId, @d.c.c_2(a = "accessToken") String accessToken);

    @d.c.e
    @o(a = "api/yingyuword/selectCatelog")
    ab<CommResp> selectCatelog(@d.c.d_2 Map<String, String> args);

    @d.c.f(a = "api/yingyuword/getPracticeWord")
    ab<PractiseWordInfo> getPracticeWord();

    @d.c.f(a = "api/yingyuword/regActivity")
    ab<WordBetJoinInfo> regActivity(@t(a = "activityId") int activityId, @t(a = "mode") int type);

    @d.c.f(a = "api/yingyuword/getTransaction")
    ab<TransactionItemResp> getTransaction(@t(a = "type") int paymentType, @t(a = "page") int page, @t(a = "pagesize") int pagesize);

    @d.c.f(a = "api/yingyuword/getDailyWord")
    ab<DailyWordInfo> getDailyWord();

    @d.c.f(a = "api/yingyuword/getCheckinList")
    ab<WordBetCheckInListResp> getCheckinList(@t(a = "activityId") int activityId, @t(a = "mode") int type);

    @d.c.f(a = "api/yingyuword/config")
    ab<SpeechPraiseConfig> getConfig();

    @d.c.f(a = "api/yingyuword/getDefaultCatelog")
    ab<MineStudyCategoryLoopResp> getDefaultCatelog();

    @d.c.f(a = "api/yingyuword/getActivity")
    ab<WordBetActivityInfo> getActivity();

    @d.c.f(a = "api/yingyuword/getBalance")
    ab<BalanceResp> getBalance();

    @d.c.f(a = "api/yingyuword/getWeixinOpenid")
    ab<WxAccountResp> getWeixinOpenid();

    @d.c.f(a = "api/yingyuword/withdrawHistory")
    ab<WithDrawHistoryResp> getWithdrawHistory();

}
