/*
 * Retrofit interface for the word-study service, obtained through ApiClient.getService with the
 * base URL from @BaseUrl. Most calls are GETs with query parameters; a few post form fields or a
 * caller-built body. Each returns an Observable of a parsed bean, except getWord, which yields the
 * raw ResponseBody. Every call passes through ApiClient's interceptors, so the cookie saved from
 * loginByThird is attached to all later requests here.
 */
package com.rentalia.yingyuword.net;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.Map;

@BaseUrl(url = "https://service.example/")
public interface YingyuApi {

    @GET("api/auth/userinfo")
    Observable<UserInfoDetailResp> getUserInfo();

    /**
     * The query key is spelled catelogId, matching the other catelog endpoints, while the Java
     * parameter is categoryId.
     */
    @GET("api/yingyuword/setDefaultCatelog")
    Observable<CommResp> setDefaultCatelog(@Query("catelogId") int categoryId);

    @GET("api/yingyuword/addMark")
    Observable<CommResp> addMark(@Query("wordId") int wordId, @Query("type") int markType);

    /**
     * Paged lists here and in getActivityRanking, getTransaction and getCatelogWords send page and
     * pagesize as separate query values.
     */
    @GET("api/yingyuword/getMark")
    Observable<StudyWordMarkInfo> getMark(@Query("type") int markType, @Query("page") int page, @Query("pagesize") int pagesize);

    /**
     * correct, error, time and sign all travel as query parameters of a GET, not in a body.
     */
    @GET("api/yingyuword/reportExamineResult")
    Observable<WordBetExamResp> reportExamineResult(@Query("correct") int correct, @Query("error") int error, @Query("time") long time, @Query("sign") String sign);

    @GET("api/yingyuword/payActivity")
    Observable<WordBetPayInfo> payActivity(@Query("activityId") int activityId, @Query("amount") int amount, @Query("paytype") String payType);

    @GET("api/yingyuword/reportStudyWord")
    Observable<WordBetCheckInResp> reportStudyWord(@Query("id") int checkInId, @Query("word") String word, @Query("time") long time, @Query("sign") String sign);

    /**
     * The caller builds the RequestBody, including its content type, and it is sent unchanged as
     * the POST body.
     */
    @POST("api/auth/uploadAvatar")
    Observable<UploadPortraitResp> uploadAvatar(@Body RequestBody body);

    @GET("api/auth/cancel")
    Observable<CommResp> cancel(@Query("app") String appName);

    /**
     * wordIds is one query string, so several ids must already be joined into a single value by
     * the caller.
     */
    @GET("api/yingyuword/delMark")
    Observable<CommResp> delMark(@Query("wordIds") String wordIds, @Query("type") int markType);

    /**
     * Returns the raw ResponseBody instead of a bean, so the caller parses it and must close it
     * after reading.
     */
    @GET("api/yingyuword/word")
    Observable<ResponseBody> getWord(@Query("k") String word, @Query("sign") String sign);

    /**
     * Its response carries the Set-Cookie value that CookieSaveInterceptor stores. The path must
     * keep containing api/auth/loginByThird for that URL match to work.
     */
    @FormUrlEncoded
    @POST("api/auth/loginByThird")
    Observable<PhoneLoginToken> loginByThird(@FieldMap Map<String, String> map);

    @GET("api/yingyuword/catelog")
    Observable<StudyCategoryInfo> getCatelog();

    /**
     * The amount is sent as the form field fee.
     */
    @FormUrlEncoded
    @POST("api/yingyuword/withdraw")
    Observable<BalanceResp> withdraw(@Field("fee") int withdrawAmount);

    @GET("api/yingyuword/getMarkStatus")
    Observable<WordMarkStatusResp> getMarkStatus(@Query("wordId") int wordId, @Query("type") int type);

    /**
     * Shares the catelogWords path with the two-argument overload, which sends no catelogId
     * parameter.
     */
    @GET("api/yingyuword/catelogWords")
    Observable<PractiseWordInfo> getCatelogWords(@Query("catelogId") int categoryId, @Query("page") int page, @Query("pagesize") int pagesize);

    @GET("api/yingyuword/chinese")
    Observable<SearchChineseResp> searchChinese(@Query("k") String s, @Query("sign") String sign);

    @FormUrlEncoded
    @POST("api/auth/updateUserinfo")
    Observable<CommResp> updateUserinfo(@FieldMap Map<String, String> args);

    @GET("api/yingyuword/getMyCatelog")
    Observable<MineStudyCategoryResp> getMyCatelog();

    @GET("api/yingyuword/catelogWords")
    Observable<PractiseWordInfo> getCatelogWords(@Query("page") int page, @Query("pagesize") int pagesize);

    @GET("api/yingyuword/getActivityRanking")
    Observable<WordBetRankingResp> getActivityRanking(@Query("activityId") int activityId, @Query("page") int page, @Query("pagesize") int pagesize);

    /**
     * openId and accessToken are sent as form fields openid and accessToken.
     */
    @FormUrlEncoded
    @POST("api/yingyuword/bindWeixinOpenid")
    Observable<WxAccountResp> bindWeixinOpenid(@Field("openid") String openId, @Field("accessToken") String accessToken);

    @FormUrlEncoded
    @POST("api/yingyuword/selectCatelog")
    Observable<CommResp> selectCatelog(@FieldMap Map<String, String> args);

    @GET("api/yingyuword/getPracticeWord")
    Observable<PractiseWordInfo> getPracticeWord();

    /**
     * The Java parameter type fills the query key mode, as in getCheckinList.
     */
    @GET("api/yingyuword/regActivity")
    Observable<WordBetJoinInfo> regActivity(@Query("activityId") int activityId, @Query("mode") int type);

    @GET("api/yingyuword/getTransaction")
    Observable<TransactionItemResp> getTransaction(@Query("type") int paymentType, @Query("page") int page, @Query("pagesize") int pagesize);

    @GET("api/yingyuword/getDailyWord")
    Observable<DailyWordInfo> getDailyWord();

    @GET("api/yingyuword/getCheckinList")
    Observable<WordBetCheckInListResp> getCheckinList(@Query("activityId") int activityId, @Query("mode") int type);

    @GET("api/yingyuword/config")
    Observable<SpeechPraiseConfig> getConfig();

    @GET("api/yingyuword/getDefaultCatelog")
    Observable<MineStudyCategoryLoopResp> getDefaultCatelog();

    @GET("api/yingyuword/getActivity")
    Observable<WordBetActivityInfo> getActivity();

    @GET("api/yingyuword/getBalance")
    Observable<BalanceResp> getBalance();

    @GET("api/yingyuword/getWeixinOpenid")
    Observable<WxAccountResp> getWeixinOpenid();

    @GET("api/yingyuword/withdrawHistory")
    Observable<WithDrawHistoryResp> getWithdrawHistory();

}
