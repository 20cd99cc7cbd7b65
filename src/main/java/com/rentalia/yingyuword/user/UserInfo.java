/*
 * Gson-shaped bean for the signed-in user, rebuilt from its JSON in SettingStore and written back
 * whole after a change. kkid has no setter, so only parsing sets it.
 */
package com.rentalia.yingyuword.user;

/**
 * The signed-in user as api/auth/userinfo returns it; gender 1 male, 2 female; birthday is epoch
 * milliseconds as text.
 */
public class UserInfo {
    private int kkid;
    private String nickname;
    private String avatar;
    /**
     * 0 means unset: the field is never filled when the JSON lacks gender.
     */
    private int gender;
    private String birthday;

    public int getKkid() {
        return kkid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Stored as text; callers parse the milliseconds themselves.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
}
