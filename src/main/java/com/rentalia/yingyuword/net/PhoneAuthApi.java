package com.rentalia.yingyuword.net;

import a.a.ab;

import com.rentalia.yingyuword.net.bean.PhoneInfoResp;

import d.c.o;

import java.util.Map;

/**
 * Requests from this interface go to this base URL, not to YingyuApi's.
 */
@BaseUrl(url = "https://account.example/")
public interface PhoneAuthApi {

    /**
     * Each endpoint posts the map's entries as form fields; the map's keys are the field names.
     */
    @d.c.e
    @o(a = "oauth/login_phone.do")
    ab<PhoneInfoResp> loginByPhone(@d.c.d_2 Map<String, String> args);

    @d.c.e
    @o(a = "oauth/auth.do")
    ab<PhoneInfoResp> auth(@d.c.d_2 Map<String, String> args);

    @d.c.e
    @o(a = "oauth/auth_phone.do")
    ab<PhoneInfoResp> authPhone(@d.c.d_2 Map<String, String> args);

    @d.c.e
    @o(a = "oauth/reg_phone.do")
    ab<PhoneInfoResp> regPhone(@d.c.d_2 Map<String, String> args);

    @d.c.e
    @o(a = "oauth/alter_passwd.do")
    ab<PhoneInfoResp> alterPassword(@d.c.d_2 Map<String, String> args);
}
