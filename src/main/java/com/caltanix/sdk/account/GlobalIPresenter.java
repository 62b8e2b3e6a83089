/*
 * Declares the account operations a presenter offers. These cover login, bind and authenticate by
 * account type with string parameters, account info and password actions, SMS and mobile token
 * requests, and the social and bind-or-login flows. Every method returns void, so results come
 * back through the callbacks and listeners passed in, such as TokenCallBack.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public interface GlobalIPresenter {

	void bind(CGAccountType type, Map<String, String> map);

	void login(CGAccountType type, Map<String, String> map);

	void authenticate(CGAccountType type, Map<String, String> map);

	void deActive();

	void getAccountInfo(CGAccount.AccountInfoCallback callback);

	void setAccountInfoCallback(CGAccount.AccountInfoCallback callback);


	void changePassword(final String oldPassword, final String newPassword);


	void getTokenMobile(MobileLoginBean mobileLoginBean, String requestType, TokenCallBack callBack);

	/**
	 * Receives either an error or the mobile token string for a getTokenMobile request.
	 */
	interface TokenCallBack {
		void onTokenCallBackError(CGError error);
		void onTokenCallBackSuccess(String mobileToken);
	}


	  void sendSmsCodeOnListener(String sms_type,String mobileNum, String mobileCode, final CGAccount.SendSmsCodeListener listener) ;

	  void resetPassword(String email) ;


	/* social */
	void socialUserInfoUpdate(JSONObject jsonObject) ;


	void socialReLogin() ;

	/* gp */
					void bindPGS() ;

	/* ty */
	void bindOrLoginWithConfirm(CGAccountType type) ;

	void checkSocialwithFpid(String type, final CGCallback tyCallback);

	void bindSocialInfo(boolean needConfirm);


	void tryBindElseLogin(CGAccountType Accounttype);


	void tryBindElseLoginCgid(CGAccountType Accounttype,  String cgid, String token  );



	void tryLogin(CGAccountType Accounttype, Map<String, String> extralParams);

}
