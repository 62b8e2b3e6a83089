/*
 * Static factories that build CGError values for account failures. Each method passes a fixed
 * numeric code and a message to CGError.createUnKnowError and returns what that call gives back.
 * Most codes come from the private CGAccountErrorCode table. The camera and QR scanner methods
 * pass their codes 2230 to 2232 as literals, with Chinese message text. No state is kept, so the
 * factories may be called in any order and any number of times.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

public class CGAccountError {

    public static CGError CGUserCancels(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGUserCancels, "User cancels the operation");
    }

    public static CGError CGErrorMissingParams(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGErrorMissingParams, "Missing params");
    }

    /**
     * Despite the method name, the code is CurrentAccountStatusError (3803). It is part of the
     * 3801 to 3807 block shared with the email and deletion errors.
     */
    public static CGError CurrentAccountStatus(){
        return CGError.createUnKnowError(CGAccountErrorCode.CurrentAccountStatusError, "The current account status is not being deleted");
    }
    public static CGError CGAccountTypeListIsNull(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGAccountTypeListIsNull, "CGAccountType list is empty");
    }
    public static CGError UnmatchedSocialType(){
        return CGError.createUnKnowError(CGAccountErrorCode.UnmatchedSocialType, "Unmatched social types");
    }
    public static CGError AccountTypeError(){
        return CGError.createUnKnowError(CGAccountErrorCode.AccountTypeError, "Account type error");
    }

    /**
     * EmailIsNull (3801) and EmailFormatIncorrect (3802) below are separate codes, so callers can
     * tell an absent address from a malformed one.
     */
    public static CGError EmailIsNull(){
        return CGError.createUnKnowError(CGAccountErrorCode.EmailIsNull, "Email is null");
    }

    public static CGError EmailFormatIncorrect(){
        return CGError.createUnKnowError(CGAccountErrorCode.EmailFormatIncorrect, "Incorrect email address format");
    }

    public static CGError IncorrectDeletionProcess(){
        return CGError.createUnKnowError(CGAccountErrorCode.IncorrectDeletionProcess, "Incorrect deletion process");
    }

    public static CGError CGIDNotInstallOrErrorResource(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDNotInstallOrErrorResource, "CGID not initialized or resource configuration error");
    }

    public static CGError CGIDWebResourceURLNULL(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDWebResourceURLNULL, "CGID get webResource url null error.");
    }

    public static CGError CGIDNewWebResourceUpdating(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDNewWebResourceUpdating, "CGID New WebResource updating，old WebResource unavailable error");
    }

    public static CGError MissingDeletionDetails(){
        return CGError.createUnKnowError(CGAccountErrorCode.MissingDeletionDetails, "Missing deletion details");
    }

    public static CGError CGVipMallSetSessionError() {
        return CGError.createUnKnowError(CGAccountErrorCode.CGVipMallSetSessionError, "Missing vip mall session");
    }

    /**
     * The code is the literal 2230 rather than a CGAccountErrorCode entry, and the message is
     * Chinese text passed through as it stands.
     */
    public static CGError LackOfCameraPermissions() {
        return CGError.createUnKnowError(2230, "缺少相机权限");
    }

    /**
     * 2231 and the 2232 below follow on from 2230, so the camera and QR scanner errors form one
     * run of literal codes.
     */
    public static CGError QRScannerFailed(){
        return CGError.createUnKnowError(2231, "非 WebShop 二维码");
    }

    public static CGError QRScannerCancel(){ return CGError.createUnKnowError(2232, "取消扫描二维码");}

    /**
     * The five age-tag and parental-email errors use the consecutive codes 1320 to 1324.
     */
    public static CGError CGErrorInvalidAgeTag() {
        return CGError.createUnKnowError(CGAccountErrorCode.CGErrorInvalidAgeTag, "Error Invalid Age Tag");
    }
    public static CGError CGErrorSetAgeTagFailed() {
        return CGError.createUnKnowError(CGAccountErrorCode.CGErrorSetAgeTagFailed, "Error Set Age Tag Failed");
    }
    public static CGError CGErrorSendParentsAuthEmailFailed() {
        return CGError.createUnKnowError(CGAccountErrorCode.CGErrorSendParentsAuthEmailFailed, "Error Send Parents Auth Email Failed Message");
    }
    public static CGError CGErrorSendParentsAuthEmailNotAllowed() {
        return CGError.createUnKnowError(CGAccountErrorCode.CGErrorSendParentsAuthEmailNotAllowed, "Error Send Parents Auth Email Not Allowed");
    }
    public static CGError CGErrorSetAgeTagAlreadySet() {
        return CGError.createUnKnowError(CGAccountErrorCode.CGErrorSetAgeTagAlreadySet, "Error Set Age Tag Already Set Message");
    }

    /**
     * Private table of the numeric codes. The values are not contiguous, so a new code must be
     * checked against every entry here and against the literals 2230 to 2232 to avoid a clash.
     */
    private static class CGAccountErrorCode {
        private static final int CGUserCancels = 1214;
        private static final int CGErrorMissingParams = 1219;
        private static final int CurrentAccountStatusError = 3803;
        private static final int CGAccountTypeListIsNull = 3804;
        private static final int UnmatchedSocialType = 3805;
        private static final int AccountTypeError = 1230;
        private static final int EmailIsNull = 3801;
        private static final int EmailFormatIncorrect = 3802;
        private static final int IncorrectDeletionProcess = 3806;
        private static final int CGIDNotInstallOrErrorResource = 1224;
        private static final int CGIDWebResourceURLNULL = 1225;
        private static final int CGIDNewWebResourceUpdating = 1363;
        private static final int CGVipMallSetSessionError = 1355;

        private static final int MissingDeletionDetails = 3807;

        private static final int CGErrorInvalidAgeTag = 1320;
        private static final int CGErrorSetAgeTagFailed = 1321;
        private static final int CGErrorSendParentsAuthEmailFailed = 1322;
        private static final int CGErrorSendParentsAuthEmailNotAllowed = 1323;
        private static final int CGErrorSetAgeTagAlreadySet = 1324;
    }

    /**
     * Holds the same text that the camera, QR and age-tag factories pass as literals. Those
     * factories read their literals, not these constants.
     */
    private static class CGAccountErrorMessage {
        private static final String LackOfCameraPermissions = "缺少相机权限";
        private static final String QRScannerFailed = "非 WebShop 二维码";
        private static final String QRScannerCancel = "取消扫描二维码";
        private static final String CGErrorInvalidAgeTagMessage =  "Error Invalid Age Tag";
        private static final String CGErrorSetAgeTagFailedMessage = "Error Set Age Tag Failed";
        private static final String CGErrorSendParentsAuthEmailFailedMessage = "Error Send Parents Auth Email Failed Message";
        private static final String CGErrorSendParentsAuthEmailNotAllowedMessage = "Error Send Parents Auth Email Not Allowed";
        private static final String CGErrorSetAgeTagAlreadySetMessage = "Error Set Age Tag Already Set Message";
    }
}
