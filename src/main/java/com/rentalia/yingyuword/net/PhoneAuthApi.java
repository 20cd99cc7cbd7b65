/*
 * Retrofit interface for the account server's phone-login endpoints. Every method posts its map as
 * form-encoded fields and emits a parsed PhoneInfoResp through an Observable. ApiClient.getService
 * takes the base URL from @BaseUrl.
 */
package com.rentalia.yingyuword.net;

import io.reactivex.Observable;

import com.rentalia.yingyuword.net.bean.PhoneInfoResp;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import java.util.Map;

@BaseUrl(url = "https://account.example/")
public interface PhoneAuthApi {

    @FormUrlEncoded
    @POST("oauth/login_phone.do")
    Observable<PhoneInfoResp> loginByPhone(@FieldMap Map<String, String> args);

    @FormUrlEncoded
    @POST("oauth/auth.do")
    Observable<PhoneInfoResp> auth(@FieldMap Map<String, String> args);

    @FormUrlEncoded
    @POST("oauth/auth_phone.do")
    Observable<PhoneInfoResp> authPhone(@FieldMap Map<String, String> args);

    @FormUrlEncoded
    @POST("oauth/reg_phone.do")
    Observable<PhoneInfoResp> regPhone(@FieldMap Map<String, String> args);

    @FormUrlEncoded
    @POST("oauth/alter_passwd.do")
    Observable<PhoneInfoResp> alterPassword(@FieldMap Map<String, String> args);
}
