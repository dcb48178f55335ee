/*
 * Persists the signed-in account's state in one SharedPreferences file: profile fields, password,
 * account status, token, balance and a startup flag, each under a Pre_Field key. Readers
 * substitute defaults for missing keys, so a fresh or cleared store reads as FACTORY status, MALE
 * sex, balance -1 and an empty token. The password is stored only after AES encryption through
 * Encryptor with SEED. getPerInfo and setPerInfo translate between these keys and a PerInfo bean.
 * Most writes use apply, which queues the disk write, while setFirstRegist uses commit.
 */
package com.talvora.sdk.account.service;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvora.sdk.account.SingleAccountManager;
import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.utils.Encryptor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccountData {

    private SharedPreferences mPreferences;

    public AccountData(SharedPreferences preferences) {
        this.mPreferences = preferences;
    }
    /**
     * Key given to Encryptor both when storing and when reading the password; both directions must
     * use the same value for a stored password to be read back.
     */
    private final String SEED = "<AES_SEED_PLACEHOLDER>";
    private static final String FIRST_REGISTER = "FIRST_REGISTER";
    /**
     * Fixed pattern and locale, so stored birthday text parses back the same way whatever the
     * device locale.
     */
    private final SimpleDateFormat mBDayFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.CHINA);

    /**
     * Preference keys; each constant's value equals its own name.
     */
    public interface Pre_Field {
        public String NICKNAME = "NICKNAME";
        public String SEX = "SEX";
        public String HEAD = "HEAD";
        /**
         * 信息更新时间,只要更新了信息，就更新这个时间
         */
        public String UPDATE_TIME = "UPDATE_TIME";
        public String BIRTHDAY = "BIRTHDAY";
        public String ID = "ID";
        public String PASSWD = "PASSWD";
        public String STATUS = "STATUS";
		public String BALANCE = "BALANCE";
		public String TOKEN = "TOKEN";
		public String STARTUP = "STARTUP";

    }
    public String getId() {
        return mPreferences.getString(Pre_Field.ID, null);
    }
    public void setId(String id) {
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString(Pre_Field.ID, id);
        editor.apply();
    }
    /**
     * Missing id or nickname stays null, head and update time default to 0, and sex defaults to
     * MALE. A stored sex that is not a Sex name makes valueOf throw IllegalArgumentException out
     * of this method.
     */
    public PerInfo getPerInfo() {
        PerInfo perInfo = new PerInfo();
        perInfo.setId(mPreferences.getString(Pre_Field.ID, null));
        perInfo.setNickname(mPreferences.getString(Pre_Field.NICKNAME, null));
        perInfo.setSex(PerInfo.Sex.valueOf(mPreferences.getString(Pre_Field.SEX, PerInfo.Sex.MALE.toString())));
        perInfo.setHead(mPreferences.getInt(Pre_Field.HEAD, 0));
        perInfo.setUpdateTime(mPreferences.getLong(Pre_Field.UPDATE_TIME, 0));
        // With no stored birthday, parse receives null and throws, as it does on malformed text;
        // the catch then sets the current date, so the returned birthday is never null.
        try {
            perInfo.setBirthday(mBDayFormat.parse(mPreferences.getString(
                    Pre_Field.BIRTHDAY, null)));
        } catch (Exception e) {
            perInfo.setBirthday(new Date());
        }
        return perInfo;
    }
    /**
     * Null sex or birthday is skipped, which keeps the previously stored value. A null id or
     * nickname passed to putString removes that key instead.
     */
    public void setPerInfo(PerInfo perInfo) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(Pre_Field.ID, perInfo.getId());
        editor.putString(Pre_Field.NICKNAME, perInfo.getNickname());
        if (perInfo.getSex() != null) {
            editor.putString(Pre_Field.SEX, perInfo.getSex().toString());
        }
        editor.putInt(Pre_Field.HEAD, perInfo.getHead());
        // Stamped with the current clock, not with perInfo's own update time.
        editor.putLong(Pre_Field.UPDATE_TIME, System.currentTimeMillis());
        if (perInfo.getBirthday() != null) {
            editor.putString(Pre_Field.BIRTHDAY,
                    mBDayFormat.format(perInfo.getBirthday()));
        }
        editor.apply();
    }
    /**
     * commit writes synchronously, so the flag is on disk before this returns.
     */
    public void setFirstRegist() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(FIRST_REGISTER, true);
        editor.commit();
    }
    /**
     * Returns the decrypted password, or null when none is stored or decryption throws.
     */
    public String getPasswd() {
        String passwd = mPreferences.getString(Pre_Field.PASSWD, null);
        if (passwd != null) {
            try {
                passwd = new Encryptor().decryptWithAES(SEED, passwd);
            } catch (Exception e) {
                passwd = null;
            }
        }
        return passwd;
    }
    /**
     * If encryption throws, nothing is put, and the empty edit leaves any earlier stored password
     * unchanged.
     */
    public void setPasswd(String passwd) {
        SharedPreferences.Editor editor = mPreferences.edit();
        try {
            passwd = new Encryptor().encryptWithAES(SEED, passwd);
            editor.putString(Pre_Field.PASSWD, passwd);
        } catch (Exception e) {
        }
        editor.apply();
    }
    /**
     * An absent or empty status reads as FACTORY; any other stored text must be a
     * SingleAccountStatus name or valueOf throws.
     */
    public SingleAccountManager.SingleAccountStatus getSingleAccountStatus() {
        String status = mPreferences.getString(Pre_Field.STATUS, null);
        return TextUtils.isEmpty(status) ? SingleAccountManager.SingleAccountStatus.FACTORY
                : SingleAccountManager.SingleAccountStatus.valueOf(status);
    }
    /**
     * Stores the enum name so that getSingleAccountStatus can restore it with valueOf; a null
     * status throws NullPointerException here.
     */
    public void setSingleAccountStatus(
            SingleAccountManager.SingleAccountStatus status) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(Pre_Field.STATUS, status.toString());
        editor.apply();
    }
    public void setToken(String token) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(Pre_Field.TOKEN, token);
        editor.apply();
    	editor.commit();
    }
    public static String TOKEN;
    /**
     * An absent token reads back as the empty string, not null.
     */
    public String getToken() {
        return mPreferences.getString(Pre_Field.TOKEN, "");
    }
    /**
     * -1 means no balance has been stored yet.
     */
    public int getBalance() {
        return mPreferences.getInt(Pre_Field.BALANCE, -1);
    }
    public void setBalance(int balance) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(Pre_Field.BALANCE, balance);
        editor.apply();
    }
    public boolean isStartUp() {
        return mPreferences.getBoolean(Pre_Field.STARTUP, false);
    }
    public void setStartUp(boolean isStartUp) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(Pre_Field.STARTUP, isStartUp);
        editor.apply();
    }
    /**
     * Removes every key in this preferences file, FIRST_REGISTER included, returning every reader
     * to its default.
     */
    public void clear() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
