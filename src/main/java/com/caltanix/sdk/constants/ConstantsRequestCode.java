/*
 * Defines integer request codes, all distinct values from 991 to 998, so a result coming back to
 * one caller can be told apart by its code.
 */
package com.caltanix.sdk.constants;

public class ConstantsRequestCode {
    public static final int IMAGE_PICKER_CODE = 992;
    public static final int IMAGE_CROP_CODE = 993;
    public static final int IMAGE_CAMERA_CODE = 994;

    public static final int IMAGE_FACEBOOK_SHARE = 995;

    public static final int OPEN_GALLERY = 996;
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE = 991;


    public static final int SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST = 997;

    public static final int SMARTHELP_SELECT_FILE = 998;



}
