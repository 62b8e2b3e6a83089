/*
 * Holds one language's set of account UI strings as an ORMLite-mapped row, with one String column
 * per text key plus the language code and md5 value they belong to. The JSON constructor walks an
 * array of name/content objects. It copies every pair into an in-memory map and, for names that
 * match a field, into that field, so a populated object can be stored as a row. Rows read back
 * from the database come through the no-arg constructor, and ORMLite fills the annotated fields.
 * getResourceString then reads a field by its Java name through reflection, which lines up with
 * the columns because each columnName is spelled exactly like its field.
 */
package com.caltanix.sdk.db.bean;

import com.caltanix.sdk.utils.LogUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class StringValuesBean implements Serializable {

    /**
     * ORMLite assigns this key when the row is first created, so beans built from JSON carry 0
     * here until they are inserted. Because it is an int, asking getResourceString for "id" fails
     * the String cast and yields "".
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * Copied in unchanged from the JSON constructor's first argument; nothing in this class
     * computes or checks it.
     */
    @DatabaseField(columnName = "language_md5")
    public String language_md5;
    /**
     * Names the language the texts below belong to; like the hash above, it is stored exactly as
     * passed.
     */
    @DatabaseField(columnName = "language_code")
    public String language_code;


    /**
     * This is the only field with a fallback. The JSON constructor writes a built-in English
     * sentence here before parsing and overwrites it only if the array has an entry with this
     * exact name. Beans created through the no-arg constructor get no such default and hold
     * whatever the stored column contains.
     */
    @DatabaseField(columnName = "fp__account_mainlogin_privacy_policy")
    public String fp__account_mainlogin_privacy_policy;
    /**
     * Like every text field after it, this stays null after JSON parsing unless the array has an
     * entry whose name equals the field name character for character; getResourceString then
     * returns that null, not "".
     */
    @DatabaseField(columnName = "cg__account_deletion_policy")
    public String cg__account_deletion_policy;
    @DatabaseField(columnName = "fp__account_reset_password_success")
    public String fp__account_reset_password_success;
    @DatabaseField(columnName = "fp__account_verify_code_hint")
    public String fp__account_verify_code_hint;
    @DatabaseField(columnName = "dd__account_panel_text")
    public String dd__account_panel_text;
    @DatabaseField(columnName = "fp__account_forgot_password")
    public String fp__account_forgot_password;
    @DatabaseField(columnName = "fp__account_mainlogin_sign_with")
    public String fp__account_mainlogin_sign_with;
    @DatabaseField(columnName = "fp__account_success")
    public String fp__account_success;
    @DatabaseField(columnName = "fp__account_error_invalid_country_code")
    public String fp__account_error_invalid_country_code;
    @DatabaseField(columnName = "dd__account_bind_mobile")
    public String dd__account_bind_mobile;
    @DatabaseField(columnName = "dd__account_bind_mobile_to_continue")
    public String dd__account_bind_mobile_to_continue;
    /**
     * This key has a single underscore after its prefix, unlike the double underscore used
     * elsewhere. The switch label and column use that same spelling, so an incoming name written
     * with two underscores would land only in the lookup map.
     */
    @DatabaseField(columnName = "fp_count_down")
    public String fp_count_down;
    @DatabaseField(columnName = "cg__account_mainlogin_country_calling_code")
    public String cg__account_mainlogin_country_calling_code;
    @DatabaseField(columnName = "cg__account_mainlogin_get_verification_code")
    public String cg__account_mainlogin_get_verification_code;
    @DatabaseField(columnName = "cg__account_mainlogin_register_by_mobile")
    public String cg__account_mainlogin_register_by_mobile;
    @DatabaseField(columnName = "fp__account_error_invalid_mobile")
    public String fp__account_error_invalid_mobile;
    @DatabaseField(columnName = "fp__account_verify_code")
    public String fp__account_verify_code;
    /**
     * Key spellings in this class are matched literally against incoming names. This field must
     * change together with its columnName and its switch label, or payload values stop reaching it
     * and existing rows no longer map onto it.
     */
    @DatabaseField(columnName = "dd__account_large_lable_mobile")
    public String dd__account_large_lable_mobile;
    @DatabaseField(columnName = "fp__account_mobile")
    public String fp__account_mobile;
    @DatabaseField(columnName = "fp__account_mainlogin_play_with_mobile")
    public String fp__account_mainlogin_play_with_mobile;
    @DatabaseField(columnName = "cg__account_sign_in")
    public String cg__account_sign_in;
    @DatabaseField(columnName = "cg__account_forgot_password_title")
    public String cg__account_forgot_password_title;
    @DatabaseField(columnName = "cg__account_confirm_password")
    public String cg__account_confirm_password;
    @DatabaseField(columnName = "cg__account_mainlogin_register_by_email")
    public String cg__account_mainlogin_register_by_email;
    @DatabaseField(columnName = "cg__account_mainlogin_or_sign_in_with")
    public String cg__account_mainlogin_or_sign_in_with;
    @DatabaseField(columnName = "dd__account_large_lable_huawei")
    public String dd__account_large_lable_huawei;
    @DatabaseField(columnName = "dd__account_large_lable_twitter")
    public String dd__account_large_lable_twitter;
    @DatabaseField(columnName = "dd__account_bind_naver")
    public String dd__account_bind_naver;
    @DatabaseField(columnName = "dd__account_bind_twitter")
    public String dd__account_bind_twitter;
    @DatabaseField(columnName = "fp__account_bind_success")
    public String fp__account_bind_success;
    @DatabaseField(columnName = "dd__account_bind_google")
    public String dd__account_bind_google;
    @DatabaseField(columnName = "fp__account_reset_complete")
    public String fp__account_reset_complete;
    @DatabaseField(columnName = "dd__account_large_lable_google")
    public String dd__account_large_lable_google;
    @DatabaseField(columnName = "dd__account_large_lable_naver")
    public String dd__account_large_lable_naver;
    @DatabaseField(columnName = "fp__account_bound_switch_account")
    public String fp__account_bound_switch_account;
    @DatabaseField(columnName = "fp__account_bound_use_current_account")
    public String fp__account_bound_use_current_account;
    @DatabaseField(columnName = "fp__account_bound_account_mismatch_alert")
    public String fp__account_bound_account_mismatch_alert;
    @DatabaseField(columnName = "fp__account_bound_account_mismatch")
    public String fp__account_bound_account_mismatch;
    @DatabaseField(columnName = "fp__account_bound_play_with_bound_account")
    public String fp__account_bound_play_with_bound_account;
    @DatabaseField(columnName = "fp__account_bound_quick_play_anyway")
    public String fp__account_bound_quick_play_anyway;
    @DatabaseField(columnName = "fp__account_bound_switch_alert")
    public String fp__account_bound_switch_alert;
    @DatabaseField(columnName = "fp__account_bound_account_already_bound")
    public String fp__account_bound_account_already_bound;
    @DatabaseField(columnName = "fp__account_bind_failed")
    public String fp__account_bind_failed;
    @DatabaseField(columnName = "fp__account_bind_your_account")
    public String fp__account_bind_your_account;
    @DatabaseField(columnName = "fp__account_usercenter_fanpage")
    public String fp__account_usercenter_fanpage;
    @DatabaseField(columnName = "fp__account_usercenter_bound_info")
    public String fp__account_usercenter_bound_info;
    @DatabaseField(columnName = "fp__account_error_password_not_match")
    public String fp__account_error_password_not_match;
    @DatabaseField(columnName = "fp__account_error_min_password_len")
    public String fp__account_error_min_password_len;
    @DatabaseField(columnName = "fp__account_error_invalid_email")
    public String fp__account_error_invalid_email;
    @DatabaseField(columnName = "fp__account_error_occurred")
    public String fp__account_error_occurred;
    @DatabaseField(columnName = "fp__account_no_available_account_types")
    public String fp__account_no_available_account_types;
    @DatabaseField(columnName = "fp__account_change_password_changed")
    public String fp__account_change_password_changed;
    @DatabaseField(columnName = "fp__account_change_password_ignore_message")
    public String fp__account_change_password_ignore_message;
    @DatabaseField(columnName = "fp__account_change_password_set_new")
    public String fp__account_change_password_set_new;
    @DatabaseField(columnName = "fp__account_change_password_request")
    public String fp__account_change_password_request;
    @DatabaseField(columnName = "fp__account_close")
    public String fp__account_close;
    @DatabaseField(columnName = "fp__account_usercenter_close")
    public String fp__account_usercenter_close;
    @DatabaseField(columnName = "fp__account_change_password_re_enter")
    public String fp__account_change_password_re_enter;
    @DatabaseField(columnName = "fp__account_change_password_new")
    public String fp__account_change_password_new;
    @DatabaseField(columnName = "fp__account_change_password_old")
    public String fp__account_change_password_old;
    @DatabaseField(columnName = "fp__account_change_password")
    public String fp__account_change_password;
    @DatabaseField(columnName = "fp__account_usercenter_logout")
    public String fp__account_usercenter_logout;
    @DatabaseField(columnName = "fp__account_usercenter_support")
    public String fp__account_usercenter_support;
    @DatabaseField(columnName = "fp__account_usercenter_forum")
    public String fp__account_usercenter_forum;
    @DatabaseField(columnName = "fp__account_bind_huawei_success")
    public String fp__account_bind_huawei_success;
    @DatabaseField(columnName = "fp__account_bind_facebook_success")
    public String fp__account_bind_facebook_success;
    @DatabaseField(columnName = "fp__account_bind_email_success")
    public String fp__account_bind_email_success;
    @DatabaseField(columnName = "fp__account_bind_alert")
    public String fp__account_bind_alert;
    @DatabaseField(columnName = "fp__account_bind_game_center")
    public String fp__account_bind_game_center;
    @DatabaseField(columnName = "dd__account_bind_huawei")
    public String dd__account_bind_huawei;
    @DatabaseField(columnName = "dd__account_bind_facebook")
    public String dd__account_bind_facebook;
    @DatabaseField(columnName = "fp__account_bind_email")
    public String fp__account_bind_email;
    @DatabaseField(columnName = "fp__account_guest")
    public String fp__account_guest;
    @DatabaseField(columnName = "fp__account_switch_account")
    public String fp__account_switch_account;
    @DatabaseField(columnName = "fp__account_no")
    public String fp__account_no;
    @DatabaseField(columnName = "fp__account_switch_logout_alert")
    public String fp__account_switch_logout_alert;
    @DatabaseField(columnName = "fp__account_bind_with")
    public String fp__account_bind_with;
    @DatabaseField(columnName = "fp__account_bind_email_to_continue")
    public String fp__account_bind_email_to_continue;
    @DatabaseField(columnName = "fp__account_bind_facebook_to_continue")
    public String fp__account_bind_facebook_to_continue;
    @DatabaseField(columnName = "fp__account_reset_your_new_password")
    public String fp__account_reset_your_new_password;
    @DatabaseField(columnName = "fp__account_reset_link")
    public String fp__account_reset_link;
    @DatabaseField(columnName = "fp__account_reset_password_instructions")
    public String fp__account_reset_password_instructions;
    @DatabaseField(columnName = "fp__account_reset_password")
    public String fp__account_reset_password;
    @DatabaseField(columnName = "fp__account_forgot_your_password")
    public String fp__account_forgot_your_password;
    @DatabaseField(columnName = "fp__account_please_wait")
    public String fp__account_please_wait;
    @DatabaseField(columnName = "fp__account_usercenter_your_fpid")
    public String fp__account_usercenter_your_fpid;
    @DatabaseField(columnName = "fp__account_usercenter_user_center")
    public String fp__account_usercenter_user_center;
    @DatabaseField(columnName = "fp__account_bind_with_sns")
    public String fp__account_bind_with_sns;
    @DatabaseField(columnName = "fp__account_reset_password_failed")
    public String fp__account_reset_password_failed;
    @DatabaseField(columnName = "fp__account_mainlogin_play_with")
    public String fp__account_mainlogin_play_with;
    @DatabaseField(columnName = "fp__account_login_welcome")
    public String fp__account_login_welcome;
    @DatabaseField(columnName = "fp__account_register_success")
    public String fp__account_register_success;
    @DatabaseField(columnName = "fp__account_login_success")
    public String fp__account_login_success;
    @DatabaseField(columnName = "fp__account_re_enter_password")
    public String fp__account_re_enter_password;
    @DatabaseField(columnName = "fp__account_password")
    public String fp__account_password;
    @DatabaseField(columnName = "fp__account_email")
    public String fp__account_email;
    @DatabaseField(columnName = "fp__account_mainlogin_with_email")
    public String fp__account_mainlogin_with_email;
    @DatabaseField(columnName = "fp__account_or")
    public String fp__account_or;
    @DatabaseField(columnName = "fp__account_mainlogin_game_center_login_failed")
    public String fp__account_mainlogin_game_center_login_failed;
    @DatabaseField(columnName = "fp__account_mainlogin_facebook_login_failed")
    public String fp__account_mainlogin_facebook_login_failed;
    @DatabaseField(columnName = "fp__account_mainlogin_play_with_email")
    public String fp__account_mainlogin_play_with_email;
    @DatabaseField(columnName = "fp__account_mainlogin_play_with_game_center")
    public String fp__account_mainlogin_play_with_game_center;
    @DatabaseField(columnName = "dd__account_large_lable_facebook")
    public String dd__account_large_lable_facebook;
    @DatabaseField(columnName = "fp__account_register")
    public String fp__account_register;
    @DatabaseField(columnName = "fp__account_login")
    public String fp__account_login;
    /**
     * A new string needs a field whose columnName matches its name, because getResourceString
     * resolves keys by Java field name while ORMLite stores by column name. If the two differ, the
     * reflective lookup and the database column disagree on the key.
     */
    @DatabaseField(columnName = "fp__account_mainlogin_quick_play")
    public String fp__account_mainlogin_quick_play;

    /**
     * Required by ORMLite, which creates an empty instance and then sets each annotated field from
     * a result row. Nothing is initialised here, so the privacy policy default is absent and
     * mAllResource stays null on these instances.
     */
    public StringValuesBean() {
    }

    /**
     * JSON property holding an entry's key; entries lacking it are skipped. As a declared field it
     * is also reachable through getResourceString, where the key "NAME" returns the text "name".
     */
    private static final String NAME = "name";
    /**
     * JSON property holding the entry's text; it must be present whenever NAME is, or that entry
     * is dropped.
     */
    private static final String CONTENT = "content";
    private HashMap<String, String> mAllResource = null;

    /**
     * Builds one language's strings from an array of objects shaped like {"name": key, "content":
     * text}, handling each element on its own. A bad element is reported and skipped while the
     * rest continue, so the result can be partly filled. Example:
     * [{"name":"fp__account_login","content":"Log in"},{"name":"extra_key","content":"x"}] sets
     * fp__account_login to "Log in" and puts both pairs in mAllResource. Every other text field
     * stays null except the privacy policy default.
     */
    public StringValuesBean(String language_md5, String language_code, JSONArray array) {
        this.language_md5 = language_md5;
        this.language_code = language_code;

        // Default text, replaced if the array carries its own entry
        fp__account_mainlogin_privacy_policy = "If you click any of the above buttons, it means you have agreed to Terms Of Use and Privacy Policy";
        // The whole array is formatted into the debug message, so its size drives the log line's
        // length. The array must not be null: calling toString on it throws NullPointerException
        // here, after the two language fields and the default are set but before the map exists.
        LogUtil.terminal(LogUtil.LogType.d, null, "StringValuesBean", String.format("array:%s", array.toString()));
        // The map is sized from the array length so a typical payload needs at most one rehash.
        // HashMap rounds the hint up to a power of two, so a 100-entry array gives 128 buckets
        // with a resize threshold of 96. With that array, 100 distinct names cause one resize and
        // 90 cause none. An empty array gives an empty map and leaves all fields untouched.
        final int len = array.length();
        mAllResource = new HashMap<>(len);
        for (int i = 0; i < len; i++) {
            try {
                // Throws JSONException when the element is not an object, such as a bare string or
                // number. The catch below absorbs it and the loop moves to the next index.
                JSONObject item = array.getJSONObject(i);
                // Objects without a name key are ignored silently, with no stack trace, unlike
                // elements that fail parsing.
                if (item.has(NAME)) {
                    String name = item.getString(NAME);
                    // This is read before the put, so an object with a name but no content throws
                    // here and neither the map nor any field receives that name.
                    String content = item.getString(CONTENT);
                    // Duplicate names are resolved by order: a later element replaces the earlier
                    // one both here and in the field set by the switch, so the last occurrence in
                    // the array wins.
                    mAllResource.put(name, content);
                    // Java matches string cases by hash and then equals, so matching is exact and
                    // case-sensitive. A name with no case here leaves the switch with no effect
                    // beyond the map entry already added. Each label assigns the field of the same
                    // name, and the order of cases does not affect the result.
                    switch (name) {
                        case "fp__account_mainlogin_quick_play":
                            fp__account_mainlogin_quick_play = content;
                            break;
                        case "fp__account_login":
                            fp__account_login = content;
                            break;
                        case "fp__account_register":
                            fp__account_register = content;
                            break;
                        case "dd__account_large_lable_facebook":
                            dd__account_large_lable_facebook = content;
                            break;
                        case "fp__account_mainlogin_play_with_game_center":
                            fp__account_mainlogin_play_with_game_center = content;
                            break;
                        case "fp__account_mainlogin_play_with_email":
                            fp__account_mainlogin_play_with_email = content;
                            break;
                        case "fp__account_mainlogin_facebook_login_failed":
                            fp__account_mainlogin_facebook_login_failed = content;
                            break;
                        case "fp__account_mainlogin_game_center_login_failed":
                            fp__account_mainlogin_game_center_login_failed = content;
                            break;
                        case "fp__account_or":
                            fp__account_or = content;
                            break;
                        case "fp__account_mainlogin_with_email":
                            fp__account_mainlogin_with_email = content;
                            break;
                        case "fp__account_email":
                            fp__account_email = content;
                            break;
                        case "fp__account_password":
                            fp__account_password = content;
                            break;
                        case "fp__account_re_enter_password":
                            fp__account_re_enter_password = content;
                            break;
                        case "fp__account_login_success":
                            fp__account_login_success = content;
                            break;
                        case "fp__account_register_success":
                            fp__account_register_success = content;
                            break;
                        case "fp__account_login_welcome":
                            fp__account_login_welcome = content;
                            break;
                        case "fp__account_mainlogin_play_with":
                            fp__account_mainlogin_play_with = content;
                            break;
                        case "fp__account_reset_password_failed":
                            fp__account_reset_password_failed = content;
                            break;
                        case "fp__account_bind_with_sns":
                            fp__account_bind_with_sns = content;
                            break;
                        case "fp__account_usercenter_user_center":
                            fp__account_usercenter_user_center = content;
                            break;
                        case "fp__account_usercenter_your_fpid":
                            fp__account_usercenter_your_fpid = content;
                            break;
                        case "fp__account_please_wait":
                            fp__account_please_wait = content;
                            break;
                        case "fp__account_forgot_your_password":
                            fp__account_forgot_your_password = content;
                            break;
                        case "fp__account_reset_password":
                            fp__account_reset_password = content;
                            break;
                        case "fp__account_reset_password_instructions":
                            fp__account_reset_password_instructions = content;
                            break;
                        case "fp__account_reset_link":
                            fp__account_reset_link = content;
                            break;
                        case "fp__account_reset_your_new_password":
                            fp__account_reset_your_new_password = content;
                            break;
                        case "fp__account_bind_facebook_to_continue":
                            fp__account_bind_facebook_to_continue = content;
                            break;
                        case "fp__account_bind_email_to_continue":
                            fp__account_bind_email_to_continue = content;
                            break;
                        case "fp__account_bind_with":
                            fp__account_bind_with = content;
                            break;
                        case "fp__account_switch_logout_alert":
                            fp__account_switch_logout_alert = content;
                            break;
                        case "fp__account_no":
                            fp__account_no = content;
                            break;
                        case "fp__account_switch_account":
                            fp__account_switch_account = content;
                            break;
                        case "fp__account_guest":
                            fp__account_guest = content;
                            break;
                        case "fp__account_bind_email":
                            fp__account_bind_email = content;
                            break;
                        case "dd__account_bind_facebook":
                            dd__account_bind_facebook = content;
                            break;
                        case "dd__account_bind_huawei":
                            dd__account_bind_huawei = content;
                            break;
                        case "fp__account_bind_game_center":
                            fp__account_bind_game_center = content;
                            break;
                        case "fp__account_bind_alert":
                            fp__account_bind_alert = content;
                            break;
                        case "fp__account_bind_email_success":
                            fp__account_bind_email_success = content;
                            break;
                        case "fp__account_bind_facebook_success":
                            fp__account_bind_facebook_success = content;
                            break;
                        case "fp__account_bind_huawei_success":
                            fp__account_bind_huawei_success = content;
                            break;
                        case "fp__account_usercenter_forum":
                            fp__account_usercenter_forum = content;
                            break;
                        case "fp__account_usercenter_support":
                            fp__account_usercenter_support = content;
                            break;
                        case "fp__account_usercenter_logout":
                            fp__account_usercenter_logout = content;
                            break;
                        case "fp__account_change_password":
                            fp__account_change_password = content;
                            break;
                        case "fp__account_change_password_old":
                            fp__account_change_password_old = content;
                            break;
                        case "fp__account_change_password_new":
                            fp__account_change_password_new = content;
                            break;
                        case "fp__account_change_password_re_enter":
                            fp__account_change_password_re_enter = content;
                            break;
                        case "fp__account_usercenter_close":
                            fp__account_usercenter_close = content;
                            break;
                        case "fp__account_close":
                            fp__account_close = content;
                            break;
                        case "fp__account_change_password_request":
                            fp__account_change_password_request = content;
                            break;
                        case "fp__account_change_password_set_new":
                            fp__account_change_password_set_new = content;
                            break;
                        case "fp__account_change_password_ignore_message":
                            fp__account_change_password_ignore_message = content;
                            break;
                        case "fp__account_change_password_changed":
                            fp__account_change_password_changed = content;
                            break;
                        case "fp__account_no_available_account_types":
                            fp__account_no_available_account_types = content;
                            break;
                        case "fp__account_error_occurred":
                            fp__account_error_occurred = content;
                            break;
                        case "fp__account_error_invalid_email":
                            fp__account_error_invalid_email = content;
                            break;
                        case "fp__account_error_min_password_len":
                            fp__account_error_min_password_len = content;
                            break;
                        case "fp__account_error_password_not_match":
                            fp__account_error_password_not_match = content;
                            break;
                        case "fp__account_usercenter_bound_info":
                            fp__account_usercenter_bound_info = content;
                            break;
                        case "fp__account_usercenter_fanpage":
                            fp__account_usercenter_fanpage = content;
                            break;
                        case "fp__account_bind_your_account":
                            fp__account_bind_your_account = content;
                            break;
                        case "fp__account_bind_failed":
                            fp__account_bind_failed = content;
                            break;
                        case "fp__account_bound_account_already_bound":
                            fp__account_bound_account_already_bound = content;
                            break;
                        case "fp__account_bound_switch_alert":
                            fp__account_bound_switch_alert = content;
                            break;
                        case "fp__account_bound_quick_play_anyway":
                            fp__account_bound_quick_play_anyway = content;
                            break;
                        case "fp__account_bound_play_with_bound_account":
                            fp__account_bound_play_with_bound_account = content;
                            break;
                        case "fp__account_bound_account_mismatch":
                            fp__account_bound_account_mismatch = content;
                            break;
                        case "fp__account_bound_account_mismatch_alert":
                            fp__account_bound_account_mismatch_alert = content;
                            break;
                        case "fp__account_bound_use_current_account":
                            fp__account_bound_use_current_account = content;
                            break;
                        case "fp__account_bound_switch_account":
                            fp__account_bound_switch_account = content;
                            break;
                        case "dd__account_large_lable_naver":
                            dd__account_large_lable_naver = content;
                            break;
                        case "dd__account_large_lable_google":
                            dd__account_large_lable_google = content;
                            break;
                        case "fp__account_reset_complete":
                            fp__account_reset_complete = content;
                            break;
                        case "dd__account_bind_google":
                            dd__account_bind_google = content;
                            break;
                        case "fp__account_bind_success":
                            fp__account_bind_success = content;
                            break;
                        case "dd__account_bind_twitter":
                            dd__account_bind_twitter = content;
                            break;
                        case "dd__account_bind_naver":
                            dd__account_bind_naver = content;
                            break;
                        case "dd__account_large_lable_twitter":
                            dd__account_large_lable_twitter = content;
                            break;
                        case "dd__account_large_lable_huawei":
                            dd__account_large_lable_huawei = content;
                            break;
                        case "cg__account_mainlogin_or_sign_in_with":
                            cg__account_mainlogin_or_sign_in_with = content;
                            break;
                        case "cg__account_mainlogin_register_by_email":
                            cg__account_mainlogin_register_by_email = content;
                            break;
                        case "cg__account_confirm_password":
                            cg__account_confirm_password = content;
                            break;
                        case "cg__account_forgot_password_title":
                            cg__account_forgot_password_title = content;
                            break;
                        case "cg__account_sign_in":
                            cg__account_sign_in = content;
                            break;
                        case "fp__account_mainlogin_play_with_mobile":
                            fp__account_mainlogin_play_with_mobile = content;
                            break;
                        case "fp__account_mobile":
                            fp__account_mobile = content;
                            break;
                        case "dd__account_large_lable_mobile":
                            dd__account_large_lable_mobile = content;
                            break;
                        case "fp__account_verify_code":
                            fp__account_verify_code = content;
                            break;
                        case "fp__account_error_invalid_mobile":
                            fp__account_error_invalid_mobile = content;
                            break;
                        case "cg__account_mainlogin_register_by_mobile":
                            cg__account_mainlogin_register_by_mobile = content;
                            break;
                        case "cg__account_mainlogin_get_verification_code":
                            cg__account_mainlogin_get_verification_code = content;
                            break;
                        case "cg__account_mainlogin_country_calling_code":
                            cg__account_mainlogin_country_calling_code = content;
                            break;
                        // Matches only the single-underscore spelling, mirroring the field and its
                        // column.
                        case "fp_count_down":
                            fp_count_down = content;
                            break;
                        case "dd__account_bind_mobile_to_continue":
                            dd__account_bind_mobile_to_continue = content;
                            break;
                        case "dd__account_bind_mobile":
                            dd__account_bind_mobile = content;
                            break;
                        case "fp__account_error_invalid_country_code":
                            fp__account_error_invalid_country_code = content;
                            break;
                        case "fp__account_success":
                            fp__account_success = content;
                            break;
                        case "fp__account_mainlogin_sign_with":
                            fp__account_mainlogin_sign_with = content;
                            break;
                        // Payload text replaces the built-in privacy policy sentence set before
                        // the loop here; without such an entry the default survives.
                        case "fp__account_mainlogin_privacy_policy":
                            fp__account_mainlogin_privacy_policy = content;
                            break;
                        case "fp__account_forgot_password":
                            fp__account_forgot_password = content;
                            break;
                        case "dd__account_panel_text":
                            dd__account_panel_text = content;
                            break;
                        case "fp__account_verify_code_hint":
                            fp__account_verify_code_hint = content;
                            break;
                        case "fp__account_reset_password_success":
                            fp__account_reset_password_success = content;
                            break;
                        // Adding a text field also needs a case like this one. Without it, the
                        // payload value reaches only mAllResource and the persisted column stays
                        // null.
                        case "cg__account_deletion_policy":
                            cg__account_deletion_policy = content;
                            break;
                    }
                }
            } catch (JSONException e) {
                // The stack trace is printed and the loop continues with the next element, so one
                // malformed entry does not abort the rest. Anything assigned before the failure
                // stays in place.
                e.printStackTrace();
            }
        }
    }

    // Looks up the field named by the key; returns "" if there is no such field
    public String getResourceString(String key) {
        // Starts as "" so every failure path returns an empty string. A field that exists but was
        // never filled, such as a key absent from the JSON or a null column, returns null instead,
        // so the result is not guaranteed non-null.
        String value = "";
        try {
            // Looks the key up by Java field name, not column name, and only among fields declared
            // on the runtime class, so on a subclass this searches the subclass's own fields
            // rather than these. Any declared field matches, not just texts: "language_code"
            // returns the code. An unknown key throws NoSuchFieldException, which ends in "".
            Field field = this.getClass().getDeclaredField(key);
            // Needed for private members such as NAME and mAllResource; the text fields are public
            // and would be readable without it.
            field.setAccessible(true);
            // Non-String fields fail this cast: "id" (a boxed Integer) and "mAllResource" (a
            // HashMap) raise ClassCastException and fall back to "". For a static field such as
            // CONTENT the instance argument is ignored and the constant's text comes back.
            value = (String) field.get(this);
        } catch (Exception e) {
            // The broad catch also covers a null key, for which getDeclaredField throws
            // NullPointerException. Each failure prints a stack trace and leaves value at "".
            e.printStackTrace();
        }
        // Each call repeats the reflective lookup, since nothing here caches Field objects or
        // results.
        return value;
    }

}
