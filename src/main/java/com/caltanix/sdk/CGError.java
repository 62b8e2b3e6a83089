/*
 * Defines the SDK's catalogue of error constants. Each constant pairs a numeric code with a
 * default developer-facing text, and the type adds lookup, serialization and localized-text
 * helpers. Every constant is a single shared instance, so a change to its errorCode, message,
 * extra or payment-error fields through one reference is seen by every other holder of that
 * constant until something overwrites it. fromCode maps a received code back to a constant by its
 * declared code, while createNewError and createUnKnowError reuse ErrorUnknown and rewrite its
 * fields. toJsonString flattens the current state, including an attached PaymentError, into a JSON
 * string, and getLocalizedErrorMsg reads translated text from app resources by code.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CaltaNix SDK Error. the basic error for internal error
 */
public enum CGError implements Proguard {
    ///< special error
    SdkDDCommonConfigError (98, "Error: Different ddcommon parameters"),
    /**
     * Codes from 98 to 124 cover SDK setup and local module failures. getLocalizedErrorMsg gives
     * codes under 1000 one leading zero, so 100 looks up fp__error_0100 and 98 looks up
     * fp__error_098.
     */
    SdkNotInstall( 100, "SDK install failed" ),
    FailedToConnectToConfigServer( 101, "Failed to connect to config server" ),
    InvalidConfigRequestData( 102, "Config server request data failed" ),
    FailedToParseConfig( 103, "Parse config failed" ),
    InvalidConfigData( 104, "Invalid game config" ),
    ReflectionError( 105, "Reflection error" ),
    NoLocalConfigFound( 106, "No local configuration found" ),
    LoginCancel( 107, "login cancel" ),
    ProConfigEmptyError( 108, "[CaltaNix error]: proConfig is empty,please check config" ),
    ProConfigWrongEnviroment( 109, "[CaltaNix error]: proConfig has wrong enviroment ,please change proConfig to right enviroment" ),
    ConfigFileNotExistError(110, "[CaltaNix error]: config file is not exist,please check config is in assets or not" ),
    ConfigFileParsingfailure(111, "[CaltaNix error]: config file parses fail,please check ddCommon.json file or package name is correct or not" ),

    CGModuleNotInstall(114, "The module is not install"),
    CGMethodNotImplemented(115, "The method is not implemented"),
    CGUserCancelled(118, "User cancels the operation"),
    CGUnConfiguredFPCS(119, "Un Configured FPCS"),
    CGActivityIsNull(120, "Activity Is Null"),
    CGFunctionExecuting(121, "The current function is being executed"),
    CGParamsError(122, "Parameter error"),
    CGNotAgreeingUserPrivacy(123, "Not agreeing to the user privacy agreement"),
    CGParamsMissing(124, "Param missing"),
    /**
     * Code 400 sits outside the surrounding numeric blocks. Lookups match by value, so its place
     * in the list has no effect on fromCode.
     */
    FailToConnectInternet( 400, "Network link failed" ),
    /**
     * Codes 1101 to 1164 form the account block. A code received in this range turns back into its
     * constant through fromCode; for example, fromCode(1129) returns SessionExpired.
     */
    WrongSignature( 1101, "Signature incorrect" ),
    FailedCreateID( 1102, "Failed to create CaltaNix ID, please try again later" ),
    WrongGameID( 1103, "Incorrect game ID" ),
    WrongEmail( 1104, "Invalid email or mobile" ),
    WrongPassword( 1105, "Incorrect password" ),
    WrongGUID( 1106, "Invalid GUID" ),
    EmailExisted( 1107, "Email has already been used" ),
    FailedCreateAccount( 1108, "Failed to create account" ),
    AccountBound( 1109, "This account has already been bound" ),
    EmailNotFound( 1110, "Unable to find email" ),
    LoginFailed( 1111, "Login failed" ),
    PasswordLength( 1112, "Password length error" ),
    FailedResetPassword( 1113, "Reset password failed" ),
    WrongResetPasswordToken( 1114, "Reset password failed due to invalid token" ),
    EmptyResetPasswordToken( 1115, "Reset password failed due to empty token" ),
    PasswordNotChanged( 1116, "New password is similar to old one" ),
    FailedChangePassword( 1117, "Change password failed" ),
    FailedAccountNotFound( 1118, "Account not found" ),
    FailedResetPasswordEmail( 1119, "Couldn't send password reset email to your email address" ),
    FailedWrongGameSetting( 1120, "Invalid game settings" ),
    FailedResetPasswordTemp( 1121, "You have reset your password too many times, please try again later" ),
    EmptyFPID( 1122, "Empty FPID" ),
    WrongPlatformId( 1123, "Incorrect platform ID" ),
    FailedToBindWithSocialID( 1124, "Bind with Social ID failed" ),

    ReachLoginLimit( 1125, "Login limit exceeded" ),
    EmailTooLong( 1126, "Email too long" ),

    EmptySession( 1127, "Session is empty" ),
    SessionNotFound( 1128, "Session not found" ),
    SessionExpired( 1129, "Session expired" ),
    SessionAppMismatch( 1130, "Session and current game ID mismatch" ),

    BadPlatformToken( 1131, "Platform token error" ),
    BadPlatformType( 1132, "Platform type error" ),
    InvalidPlatformToken( 1133, "Platform token invalid" ),
    PlatformIdFpidMismatch( 1134, "Platform ID and CaltaNix ID do not match" ),
    PlatformInfoNotFound( 1135, "Platform information is not found" ),
    GetSocialBindINfoError(1144, "Request social bind informations error."),
    EmailInvalid(1145, "PGS id has no fpid relationship"),
    /**
     * Declared ahead of the 1151 block though its code is higher. Declaration order matters to
     * fromCode only among constants that share a code.
     */
    IpStateLocked( 1250, "The number of registrations has reached the limit" ),

    MultipleTimes(1151, "Send multiple times with the same mobile phone number within 1 minute"),
    SMSSendingFailed(1152, "SMS sending failed"),
    DeviceNotExist(1153,"The device does not exist"),
    MobileIsExist(1154,"The mobile number does not exist"),
    VerificationCodeFailed(1155,"Verification code failed"),
    VerificationCodeExpired(1156,"Verification code expired"),
    MobileNotExist(1157, "Mobile number does not exist"),
    AccountNotExist(1158, "Account does not exist"),
    TokenIsInvalid(1159,"Token is invalid"),
    MobileIsEmpty(1161, "Mobile number is empty"),
    ReachedCaptchaCheckTimes(1162,"Verification code check times reached"),
    AccountBindError(1163, "Account binding error"),
    RepeatPassword(1164, "Repeat the password"),

    /**
     * Codes 1200 to 1229 cover login state, account-server requests and the domain connectivity
     * checks, followed by the short-link codes from 1350.
     */
    UnknownAccountType( 1200, "Account type unknown" ),
    UserNotLoggedIn( 1201, "User not logged in" ),
    UserAlreadyLoggedIn( 1202, "User already logged in" ),
    LoginInProgress( 1203, "Another login currently in progress" ),
    WrongLoginParams( 1204, "Login parameters invalid" ),
    FailedLoginAccount( 1205, "Login failed" ),
    AccountBoundToOther( 1206, "Bind account failed" ),
    FailedToConnectToAccountServer( 1207, "Connect to server failed" ),
    FailedToParseAccountResponse( 1208, "Failed to parse response data" ),
    DomainConnectivityChecksFailed( 1226, "Domain connectivity detection failed" ),
    AllDomainConnectivityChecksFailed( 1227, "All domain connectivity checks failed" ),
    SingleDomainConnectivityChecksFailed( 1228, "Single domain connectivity checks failed" ),
    DomainConnectivityCheckIPFailed( 1229, "Domain connectivity check IP connectivity check failed" ),
    ShortLinkNotExist(1350, "Game short chain configuration does not exist"),
    FailedToGetShortLink( 1351, "Failed to get short link" ),
    CodeIsInvalid(1352, "The code is invalid"),
    MissingRequiredParams(1354,  "Missing required parameters"),

    /**
     * Third-party login and share failures are grouped by provider in blocks of codes: Facebook
     * 2099–2121, pictures 2209–2214, Google 2400s, Naver 2500s, Twitter 2600–2608 and HuaWei
     * 2620s.
     */
    FacebookSDKNotInited( 2099, "Facebook: SDK not inited" ),
    FacebookNotLoggedIn( 2100, "Facebook: User not logged in" ),
    FacebookLoginFailed( 2101, "Facebook: User login failed" ),
    FacebookGetUserDataFailed( 2102, "Facebook: Failed to get user data" ),
    FacebookSendRequestError( 2103, "Facebook: Failed to send game invite" ),
    FacebookUserCanceledAction( 2104, "Facebook: User cancelled action" ),
    FacebookException( 2105, "Facebook: User action exception" ),
    FacebookAccountBoundToOther( 2106, "Facebook: CaltaNix ID is already bound to another account" ),
    FacebookGetFriendsDataFailed( 2107, "Facebook: Get friends data failed" ),
    FacebookNeedUserFriendsPermission( 2108, "Facebook: Friends permission required" ),
    FacebookAppUnInstallError( 2109, "Facebook: facebook app uninstall" ),
    FacebookAskNullPermissionNullError( 2110, "Facebook: ask facebook permission list null " ),
    FacebookNoUserFriendsPermissionError( 2111, "Facebook: no user friends permission error " ),
    AppNotInStalled( 2119, "Facebook messenger not installed" ),
    FacebookGetPayloadFailed( 2120, "Failed to get payload" ),
    OpenAppFailed( 2121, "Failed to open app" ),

    FailedToClipPhoto( 2209, "Failed to clip Photo" ),
    FailedToCompressedPicture( 2210, "Failed to compressed picture" ),
    CompressionExpectationsNotMet( 2211, "Compression expectations not met" ),
    CompressionPictureIsTooLarge( 2212, "Compression completed, but did not meet the requirements" ),
    FailedToShowPicture( 2213, "Show picture fail" ),
    FailedToOpenGallery( 2214, "Open gallery fail" ),

    GoogleCurrentPersonIsNull( 2400, "Google SignIn: Get current user data failed" ),
    GoogleGetAccessTokenFailed( 2401, "Google SignIn: Get user token failed" ),
    GoogleConnectionFailed( 2402, "Google SignIn: Connection failed" ),
    GoogleAccountBoundToOther( 2403, "Google SignIn: CaltaNix ID is already bound to another account" ),
    GoogleSignInModeUnInit( 2404, "Google SignIn: google signin mode isn't init complete" ),
    GoogleSignInAlreadyLogin( 2405, "Google SignIn: google signin already login" ),
    GoogleSignInUserCancel( 2406, "Google SignIn: current user cancel" ),


    NaverLoginFail( 2500, "naver sdk login fail" ),
    NaverAccountBoundToOther( 2501, "Naver: CaltaNix ID is already bound to another account" ),
    NaverLoginCannel( 2502, "Naver: Login cannel by user" ),

    TwitterLoginFail( 2600, "Twitter sdk login fail" ),
    TwitterAccountBoundToOther( 2601, "Twitter: CaltaNix ID is already bound to another account" ),
    TwitterLoginCannel( 2602, "Twitter: Login cannel by user" ),
    TwitterGetUserDataFailed( 2603, "Twitter: Failed to get user data" ),
    TwitterShareFailed( 2604, "Twitter: Failed to share" ),
    TwitterShareCannel( 2605, "Twitter: share cannel" ),
    TwitterUnAuthorization( 2606,  "Twitter: share failed, twitter UnAuthorization"),
    TwitterShareDownloadImageError(2607,  "Twitter: share failed, download network image error"),
    TwitterShareImageFileNotFoundError(2608,  "Twitter: share failed,  image file not found error"),

    HuaWeiSignInFail( 2620, "HuaWei: sign in fail" ),
    HuaWeiSignInCancel( 2621, "HuaWei: sign in cancel" ),
    HuaWeiSignInNotSupportGameService( 2622, "HuaWei: Game service is not supported in current region" ),
    HuaWeiSignInDeviceNotSupport( 2623,  "HuaWei: current device is not supported huawei signIn" ),

    /**
     * Payment codes start at 3000. Any constant can carry a PaymentError set through
     * setPaymentError, which toJsonString emits under the paymentError key.
     */
    FailedToConnectPaymentServer(3000, "payment error: Connection to payment server failed"),
    InvalidPaymentRequestData(3001, "payment error: Payment request data invalid"),
    FailedToParsePaymentResponse(3002, "payment error: Failed to parse payment response data"),
    UnsuccessfulPaymentResponsedata(3003, "payment error: Payment server response invalid"),
    UnsuccessfulPaymentUnLogin(3004, "payment error: Payment fail ,login first"),

    ///< payment error
    ProductInPurchase( 3009, "payment error: Product in purchasing" ),
    ProductHasPurchase( 3010, "payment error: Product has been purchased" ),
    PurchaseInValidParamsError( 3011, "payment error: Purchase InValid Params: amount <=0 or currency is null" ),
    InitPaymentFailedUnLogin( 3012, "payment error:  Initialization error , Unlogin" ),
    PurchaseInValidProductIdError( 3013, "payment error: Purchase InValid product id" ),
    /**
     * Declared before 3014 although its code is larger. This order does not change what fromCode
     * returns, because no other constant uses 3014 or 3015.
     */
    CGErrorPaymentGetThroughCargoFail( 3015, "payment error: Failed to get throughcargo" ),
    PayProductListIsNullFormGame(3014, "payment error: product list is null from game "),
    PaymentUnInitError( 3016, "payment error: UnInitialization error" ),
    PayGetStateDateError(3017, "payment error: get state date for activity for result callback error"),
    PayUserCanceled(3018, "payment error: User canceled the purchase"),
    PayFailed(3019, "payment error: purchase failed"),
    PaymentSdkInitFailed( 3020, "payment error: Payment sdk init failed" ),
    PaymentSdkServiceUnavailable( 3021, "Iab service: PaymentSdk Service Unavailable To Purchase" ),
    PaymentSdkBillingUnavailable( 3022, "Iab service: PaymentSdk billing Unavailable To Purchase" ),
    PaymentSdkConnectionFailed( 3023, "Iab service: Connection failed" ),
    PaymentSdkConnectionServiceTimeOut( 3024, "Iab service: Connection service connection timeout" ),
    PaymentSdkConsumeForSub( 3025, "Iab service: consume subscript sku fail for sub" ),
    PaymentSdkConsumeForInApp( 3026, "Iab service: consume subscript sku fail for inapp" ),
    PaymentSdkAPIExecutionFailed( 3040, "payment error: Payment Sdk API Execution Failed " ),
    
    CGErrorPaymentPreOrderCreatFail( 3027, "payment error: Pre generated order failed" ),
    OneStorePayProductListIsNullFormGame(3028, "payment error: product list is null from game "),
    OneStorePaymentCGErrorNeedLogin(3170, "payment error: OneStore need login"),
    OneStorePaymentCGErrorNeedUpdate(3171, "payment error: OneStore need update"),
    
    NonSuccessGetLocalPackagesResponse( 3900, "Non-successful get_local_pacakges response" ),
    ErrorParsingGetLocalPackagesResponse( 3901, "Error parsing get_local_pacakges response" ),
    ErrorSendingGetLocalPackagesRequest( 3902, "Error sending get_local_pacakges request" ),
    
    ///< payment error for google
    InitGoogleIabFailed( 3100, "Google Iab: Initialization error" ),
    GoogleIabFailedToBuy( 3101, "Google Iab: Purchase failed" ),
    GoogleAccountNotConfigured( 3102, "Google Iab: Google account not configured" ),
    GoogleIabFailedToConsume( 3103, "Google Iab: Unable to complete purchase" ),
    GoogleIabUserCanceled( 3104, "Google Iab: User canceld the purchase" ),
    GoogleIabItemUnavailable( 3105, "Google Iab: The item is not available" ),
    GoogleIabAlreadyOwned( 3106, "Google Iab: The item is already owned, you could try restart the game to get the item" ),
    UnsuccessfulPaymentCurrencyUnAvailable(3107, "Google Iab:This currency does not support purchases"),
    GoogleIabConnectionFailed(3108, "Google Iab service: Connection failed"),
    DeviceUnSupportGoogleService(3109, "Google Iab service: Device UnSupport Google play Service"),
    GoogleBillingClientIsNull(3110, "Google Iab service: Google billing client is null"),
    GoogleBillingServiceDisConnect(3111, "Google Iab service: Google billing service disconnect"),
    GoogleBillingProductListIsNullFormGame(3112, "Google Iab service: product list is null from game "),
    GoogleBillingRequestSKUDetailListIsNull(3113, "Google Iab service: There wasn't available product id use to buy, because request SKU detail list is null"),
    GoogleBillingBuyingSKUNotInDetailList(3114, "Google Iab service: the product id isn't in product list"),
    GoogleBillingConsumeForSub(3115, "Google Iab service: consume subscript sku fail to request google service"),
    GoogleBillingConsumeForInApp(3116, "Google Iab service: consume InApp sku fail to request google service"),
    GoogleServiceUnavailableToPurchase(3117, "Google Iab service: Google Service Unavailable To Purchase"),
    GoogleBillingUnavailableOnDevice(3118, "Google Iab service: Billing service unavailable on device.(3)"),
    GoogleBillingServiceTimeOut(3119, "Google Iab service: Billing service unavailable ,connection timeout"),
    InitGoogleIabFailedUnLogin(3120, "Google Iab: Initialization error , Unlogin"),
    GoogleIabDebiting(3121, "Google Iab: Waiting for deduction"),

    ///< payment error for huawei
    HuaweiIapProductListIsNullFormGame(3150, "HuaWei Iap service: product list is null from game "),
    InitHuaWeiIapMissSDKAccount(3151, "HuaWei Iap:  Initialization error , Unlogin"),
    HuaweiIapOrderAccountAreaNotSupported(3152, "HuaWei Iap:  order account area not supported pay "),
    HuaweiIapUserCanceled(3153, "HuaWei Iap: User canceld the purchase"),
    HuaweiIapUnKnowError(3154, "HuaWei Iap: Unknow error"),
    HuaweiIapAlreadyOwned(3155, "HuaWei Iap: The item is already owned, you could try restart the game to get the item"),
    HuaweiIapParamError(3156, "HuaWei Iap: request huawei end server params error" ),
    HuaweiIapDeviceNotHuaWeiLoggedIn(3157, "HuaWei Iap: this device has not huawei logged in" ),
    HuaweiIapClientIsNull(3158, "HuaWei Iap: HuaWei Iap client is null" ),
    HuaweiIapFailedToBuy(3159, "HuaWei Iap: Purchase failed" ),
    HuaweiIapBuyingSKUNotInDetailList(3160, "HuaWei Iap: the product id isn't in product list" ),
    HuaweiIapHuaWeiLoggedInSuccessTryAgain(3161, "HuaWei Iap: huawei logged in success ,buy again" ),
    HuaweiIapHuaWeiLoggedInFailTryAgain(3162, "HuaWei Iap: huawei logged in fail" ),

    InitAdyenPayFailed(3180, "pay: Initialization error"),
    AdyenPayGetStateDateFailed(3181, "adyen pay: get state date failed"),
    AdyenPayUserCanceled(3182, "adyen pay: User canceled the purchase"),
    AdyenPayProductListIsNullFormGame(3183, "HuaWei Iap service: product list is null from game "),

    ///< payment error for mycard
    MycardIabSystemCanceled( 3501, "Mycard Iab: System canceled the purchase" ),
    MycardIabAuthCodeFailed( 3502, "Mycard Iab: Per-build order failed, can not obtain auth code" ),
    MycardIabVerifyFailed( 3503, "Mycard Iab: verify order failed, please check detail reason by error message" ),
    MycardIabMyCardParseError( 3504, "Mycard Iab: System response data parse error" ),
    MycardIabMyCardPayFail( 3505, "Mycard Iab: System purchase error, please check detail reason by error message" ),
    /**
     * This constant shares 3505 with its neighbours. fromCode(3505) stops at the first of the
     * three declarations and returns MycardIabMyCardPayFail, so this constant and
     * MycardIabParamsNullFailed are obtained only by direct reference.
     */
    InitMycardIabFailed(3505, "Mycard Iab: init failed" ),
    MycardIabParamsNullFailed( 3505, "Mycard Iab: SDK Config params null(paymentAppId,paymentVerifyUrl,paymentAuthUrl)"),
    MycardIabAlreadyOwned(3506, "Mycard Iab: The item is already owned, you could try restart the game to get the item"),

    ///<payment error for amazon
    AmazonIABRequestSKUDetailListIsNull( 3400, "Amazon Iab service: There wasn't available product id use to buy, because request SKU detail list is null" ),
    AmazonIABServiceUnSupportOnDevice( 3401, "Amazon Iab service: There wasn't support iab service on device"),
    AmazonIABServiceGetUserDateFail( 3402, "Amazon Iab service: obtain amazon user data fail" ),
    AmazonIABServiceGetProductDetailFail( 3403, "Amazon Iab service: get product Detail fail" ),
    AmazonIABServiceConsumeReceiptFail( 3404, "Amazon Iab service: consume receipt id fail from amazon" ),
    AmazonIABServiceBuyingInvalidSku( 3405, "Amazon Iab service: the sku is invalid" ),
    AmazonIABServiceAlreadyPurchased( 3406, "Amazon Iab service: product id has already purchased" ),
    AmazonIABServicePurchasedFail( 3407, "Amazon Iab service:  purchased fail" ),
    AmazonIABProductListIsNullFormGame(3408, "Amazon Iab service: product list is null from game "),
    AmazonIABCheckFromPaymentServerFail( 3409, "Amazon Iab service: check result from payment server fail "),
    InitAmazonIABFailed(3410, "Amazon Iab: Initialization error"),

    ///< cdkey error
    InitCdKeyFailed(3200, "CD-key : Initialization error" ),
    CdKeyIsEmptyFailed(3201, "CD-key : cd-key is empty error" ),
    CdKeyGameSendProductsFailed(3202, "CD-key : game send products failed" ),
    
    /**
     * Codes 3300 to 3313 cover the survey module. Both 3308 and 3311 carry the same default text
     * but stay distinct codes.
     */
    SurveyMonkeyUnknown(3300, "Survey monkey unknown error"),
    SurveyMonkeyToken(3301, "Respondent token error or user cancel.  Check extra error messages"),
    SurveyMonkeyBadConnection(3302, "There was an error connecting to the server"),
    SurveyMonkeyResponseParseFailed(3303, "There was an error parsing the response from the server"),
    SurveyMonkeyCollectorClosed(3304, "The collector for this survey has been closed"),
    SurveyMonkeyRetrievingResponse(3305, "There was a problem retrieving the user's response to this survey"),
    SurveyMonkeySurveyDeleted(3306, "This survey has been deleted"),
    SurveyMonkeyResponseLimitHit(3307, "Response limit exceeded for your plan. Upgrade to access more responses through the SDK"),
    SurveyMonkeyRespondentExitedSurvey(3308, "The user canceled out of the survey"),
    SurveyMonkeyNonExistentLink(3309, "Custom link no longer exists"),
    SurveyMonkeyInternalServerError(3310, "Internal server error"),
    SurveyMonkeyUserCanceled(3311, "The user canceled out of the survey"),
    SurveyMonkeyDataException(3313, "server return data is null"),
    
    AdCalledFail(3330, "ad module: calling advertising fail"),
    AdShowDialogNotRequired(3331, "ad module:: show consent dialog is not required"),
    AdShowDialogNotInit(3332, "ad module: current Personal Info config error"),
    AdShowDialogLoadError(3333, "ad module: load consent dialog fail"),
    AdInitError(3334, "ad module: initialization failed"),
    
    HuaWeiIdNullError(3340, "HuaWeiad: reward id is null"),
    HuaWeiLoadingAdFail(3341, "HuaWeiad: loading advertising fail"),
    HuaWeiShowAdFail(3342, "HuaWeiad: show advertising fail"),
    
    MopubIdNullError(3350, "Mopub: AD ID is null"),
    MopubLoadingAdFail(3351, "Mopub: loading advertising fail"),
    MopubShowAdFail(3352, "Mopub: show advertising fail"),
    
    AdmobIdNullError(3360, "Admob: AD ID is null"),
    AdmobLoadingAdFail(3361, "Admob: loading advertising fail"),
    AdmobShowAdFail(3362, "Admob: show advertising fail"),

    AdShowDialogCommonError(3370, "unity ad module : load GDPR consent dialog fail"),
    AdmobShowAdFailNotLogin(3371, "ad module : user has not login, please login first"),

    MaxIdNullError(3380, "Max: AD ID is null"),
    MaxLoadingAdFail(3381, "Max: loading advertising fail"),
    MaxShowAdFail(3382, "Max: show advertising fail"),

    RemoteConfigFetchFail( 3550, "Remote Config: config fetch fail"),
    RemoteConfigActivateFail( 3551, "Remote Config: config activate fail"),
    RemoteConfigFetchAndActivateFail( 3552, "Remote Config: fetch and activate fail"),
    RemoteConfigTemplateFail( 3553, "Remote Config: config template fail"),

    DynamicLinkBuildFail(3600, "build short link fail"),
    DynamicLinkRequestPayloadFail(3601, "payload is null or not exist" ),
    CGErrorUploadImgFail(3603, "upload image fail"),
    CGErrorUploadImgTooBig(3604, "Picture quality is too high"),
    CGErrorUploadImgNotExists(3605, "Picture not exist"),

    LottieSplashUnknow( 3700, "Lottie splash unknown error" ),
    LottieSplashLoadFail( 3701, "Lottie splash load failed" ),
    LottieSplashUnChecked( 3702, "Lottie splash unchecked in unity" ),

    CGErrorCMPRuleParseFailed(4100, "CMP rule parse failed"),
    CGErrorUpdateFileFailed(4101, "Update file failed"),
    FileIsNotImage(4110, "File is not image"),

    /**
     * ParamsError carries code 8888, a different code from CGParamsError (122), even though both
     * share the same default text.
     */
    ParamsError( 8888, "Parameter error" ),
    /**
     * fromCode returns this constant for every unmatched code, and getLocalizedErrorMsg falls back
     * to its extra text.
     */
    ErrorUnspecific( 9999, "Unspecific error" ),
    /**
     * createNewError and createUnKnowError both return this single constant, so each call
     * overwrites the code and extra seen by earlier holders.
     */
    ErrorUnknown( 10000, "Unknown error" );



    /**
     * The live code reported by getErrCode and toJsonString. It starts equal to defaultErrorCode.
     * createUnKnowError can replace it with any value, and fromCode or createNewError write the
     * declared value back.
     */
    private int errorCode;
    /**
     * Starts null because the constructor never sets it. It is written only through setMessage and
     * cleared by createUnKnowError, and toJsonString does not emit it.
     */
    private String message;
    /**
     * Initialized with the constructor's text, so getExtra returns the built-in description until
     * setExtra, createNewError or createUnKnowError replaces it.
     */
    private String extra;   /// extra message needed to expose to developers
    /**
     * Null unless setPaymentError is called. None of the factory methods reset it, so a value
     * attached earlier stays on the shared constant.
     */
    private PaymentError mPaymentError;     /// special extra for error code in SdkPayment error class
    /**
     * The code declared with the constant, fixed at construction. fromCode matches against this
     * field rather than errorCode, so after createUnKnowError(1129, "x") fromCode(1129) still
     * returns SessionExpired, not ErrorUnknown.
     */
    private final int defaultErrorCode;



    /**
     * The second argument is stored as extra, not message, so each constant's built-in text is
     * exposed through getExtra and the extra JSON key.
     */
    private CGError( int errorCode, String extra ) {
        this.errorCode = errorCode;
        this.defaultErrorCode = errorCode;
        this.extra = extra;
    }

    /**
     * Differs from the declared code only on ErrorUnknown after createUnKnowError, since fromCode
     * and createNewError write back the declared value.
     */
    public int getErrCode() {
        return errorCode;
    }

    /**
     * Walks values() in declaration order and returns the first constant whose declared code
     * equals the argument, writing that code back into errorCode. With no match it returns
     * ErrorUnspecific without touching it, so fromCode(5) yields code 9999 and whatever extra that
     * constant currently holds.
     */
    public static CGError fromCode( int errorCode ) {
        CGError unKnownError = ErrorUnspecific;
        for( CGError err : CGError.values() ) {
            if( err.defaultErrorCode == errorCode ) {
                err.errorCode = errorCode;
                unKnownError = err;
                break;
            }
        }

        return unKnownError;
    }

    /**
     * Reuses the single ErrorUnknown constant, resetting its code to 10000 and replacing its
     * extra. The message and any attached PaymentError are left as they were.
     */
    public static CGError createNewError( String extra ) {
        CGError err = ErrorUnknown;
        err.errorCode = err.defaultErrorCode;
        err.extra = extra;
        return err;
    }


    /**
     * Also returns ErrorUnknown but stamps it with the caller's code. createUnKnowError(503,
     * "timeout") makes getErrCode return 503 and toJsonString emit errorCode 503, while
     * fromCode(503) still gives ErrorUnspecific. Unlike createNewError, this also clears the
     * message.
     */
    public static CGError createUnKnowError( int code, String extra ) {
        CGError err = ErrorUnknown;
        err.setExtra( extra );
        err.errorCode = code;
        err.setMessage( null );
        return err;
    }


    public String getMessage() {
        return this.message;
    }

    /**
     * Changes the shared constant, so the new message is seen by every other reference to the same
     * error.
     */
    public void setMessage( String msg ) {
        this.message = msg;
    }

    /**
     * Replaces the text on the shared constant. This also changes what toJsonString emits and, on
     * ErrorUnspecific, the fallback text of getLocalizedErrorMsg.
     */
    public void setExtra( String extra ) {
        this.extra = extra;
    }


    public String getExtra() {
        return this.extra;
    }




    /**
     * Attaches purchase context to the shared constant. The context stays until replaced, because
     * no factory method resets it.
     */
    public void setPaymentError( PaymentError error ) {
        this.mPaymentError = error;
    }

    public PaymentError getPaymentError() { return this.mPaymentError; }

    /**
     * Builds the resource name fp__error_ plus the padded code and reads it through ResourceUtils,
     * using the activity that ContextConstantUtils reports as current.
     */
    public static String getLocalizedErrorMsg( int errorCode ) {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // errorCode / 1000 is 0 only for codes under 1000 in magnitude, and those gain a single
        // "0": 400 gives "0400" and 98 gives "098", while 1129 and 10000 stay as they are.
        String codeStr = ( errorCode / 1000 == 0 ) ? "0" + errorCode : String.valueOf( errorCode );
        String res = null;
        try {
            res = ResourceUtils.getString( currentActivity, "fp__error_" + codeStr );
        } catch ( Exception e ) {
            e.printStackTrace();
            res = CGError.ErrorUnspecific.extra;
        }

        return res;
    }



    /// 将当前的错误直接转成一个json 串，用来传递
    public String toJsonString() {
        // Always writes errorCode and writes extra only when it is non-null. The message field is
        // never written.
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorCode", this.errorCode);
            if (this.extra != null) {
                obj.put("extra", this.extra);
            }

            if (this.mPaymentError != null) {
                // The PaymentError is serialized on its own and stored as a string value.
                // Consumers therefore see paymentError as an escaped JSON string that needs a
                // second parse, not as a nested object.
                obj.put("paymentError", this.mPaymentError.toJsonString());
            }

            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null if JSONObject rejects a value, so callers of toJsonString have to
            // handle a null result.
            return null;
        }
    }


    /**
     * Holds the context of a payment failure: product id, through-cargo value, provider order id
     * and raw response. It is attached to a constant through setPaymentError and serialized inside
     * that constant's JSON.
     */
    public static class PaymentError {
        private String mProductId;
        private String mThroughCargo;
        private String mProviderOrderId;
        private String m_originalResponse;  /// 原始响应内容

        /**
         * Leaves the provider order id null. setmProviderOrderId can fill it in later.
         */
        public PaymentError(String productId, String throughCargo) {
            this.mProductId = productId;
            this.mThroughCargo = throughCargo;
        }

        public PaymentError(String productId, String throughCargo, String providerOrderId) {
            this.mProductId = productId;
            this.mThroughCargo = throughCargo;
            this.mProviderOrderId = providerOrderId;
        }

        public String getmProviderOrderId() {
            return mProviderOrderId;
        }

        public void setmProviderOrderId(String m_providerOrderId) {
            this.mProviderOrderId = m_providerOrderId;
        }

        public String getProductId() {
            return mProductId;
        }

        public String getThroughCargo() {
            return mThroughCargo;
        }

        public String getOriginalResponse() { return this.m_originalResponse; }
        public void setOriginalResponse( String orgResponse ) { this.m_originalResponse = orgResponse; }

        /**
         * Keys here use snake_case, unlike the camelCase keys of the enclosing error's JSON.
         */
        public String toJsonString() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("product_id", mProductId);
                // JSONObject.put with a null value removes the key. An empty or null cargo or
                // order id is therefore omitted rather than written as null or an empty string,
                // and a null product id is dropped the same way.
                obj.put("through_cargo", !TextUtils.isEmpty(mThroughCargo) ? mThroughCargo : null);
                obj.put("provider_order_id", !TextUtils.isEmpty(mProviderOrderId) ? mProviderOrderId : null);
                // original_response is written only when it is non-empty.
                if (! TextUtils.isEmpty(this.m_originalResponse)) {
                    obj.put("original_response", this.m_originalResponse);
                }
            } catch (JSONException e) {
                // On a JSON error, the object built so far is still returned as a string, unlike
                // the outer toJsonString, which returns null.
                e.printStackTrace();
            }

            return obj.toString();
        }
    }

}
