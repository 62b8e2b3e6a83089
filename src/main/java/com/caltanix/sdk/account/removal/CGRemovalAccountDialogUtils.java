/*
 * Shows a full-screen prompt that lets a logged-in user withdraw a pending account deletion, after
 * checking preconditions on the UI thread. Each failed check builds an AccountRemovalBean with
 * unknown statuses and an error, reports to RUM, and hands the bean to the manager's revoke
 * callback. When the checks pass, the deletion details from CGRemoveAccountManager fill an HTML
 * message. The dialog's buttons then close it, cancel with a user-cancel error, or call
 * revokeAccountRemoval and forward its result.
 */
package com.caltanix.sdk.account.removal;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.ToastUtil;

public class CGRemovalAccountDialogUtils {
    /**
     * isReceiveRemoval picks which exit the dialog offers: true shows the close button and hides
     * the continue-deletion button, and false does the reverse. Nothing happens when there is no
     * current activity.
     */
    public static void showRevokeAccountView(boolean isReceiveRemoval) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            // The checks and all view work run through runOnUiThread because the dialog views must
            // be built and shown on that thread; the runnable is posted unless the caller is
            // already on it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When IS_CHINA is false, the flow stops with a method-not-implemented error
                    // before any login or status check.
                    if (!ContextConstantUtils.IS_CHINA) {
                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOWN;
                        accountRemovalBean.error = CGError.CGMethodNotImplemented;
                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView start Request ,But the Chinese version does not support it :" + accountRemovalBean.error.toJsonString(), null, CGError.ParamsError);
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        return;
                    }
                    // For a logged-out user the RUM report carries UserNotLoggedIn, while the bean
                    // passed to the callback carries the missing-params error.
                    if (!CGAccount.getInstance().isUserLoggedIn()) {
                        CGError loggedInError = CGError.UserNotLoggedIn;
                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView error:" + loggedInError.toJsonString());
                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOWN;
                        accountRemovalBean.error = CGAccountError.CGErrorMissingParams();
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        return;
                    }
                    //判断当前账号状态是否为删除中
                    if (!CGAccountRemoveGeneralStatus.Removing.equals(CGRemoveAccountManager.removeStatusCodeGeneral)) {
                        CGError error1 = CGAccountError.CurrentAccountStatus();
                        CGRemoveAccountManager.getInstance().reportToRum("revokeAccountRemoval error:" + error1.toJsonString(), null, error1);

                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOWN;
                        accountRemovalBean.error = error1;
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        return;
                    }
                    // A null detail object leaves nothing to fill the message with, so the flow
                    // fails with the missing-deletion-details error.
                    CGAccountRemovalDetailInfo detailInfo = CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
                    if (detailInfo == null) {
                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOWN;
                        accountRemovalBean.error = CGAccountError.MissingDeletionDetails();
                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView error:" + accountRemovalBean.error.toJsonString(), null, accountRemovalBean.error);
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        return;
                    }
                    CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView start:");
                    // The message puts the deletion time, the application time and the remaining
                    // days into colored HTML; with surplusTime 7, the days part reads 7 followed
                    // by the day unit.
                    String msgContent = String.format("<font color=#e64340>永久注销时间：%s</font><br/><br/><font color=#878D96>您于%s提交了注销账号的申请，该账号下全部权益和信息将于</font><font color=#e64340>%s天</font><font color=#878D96>后被删除，且无法恢复。</font><br/><br/><font color=#878D96>您是否要撤回注销，继续游玩游戏？</font>", detailInfo.deleteTime, detailInfo.applicationTime, detailInfo.surplusTime);
                    LayoutInflater layoutInflater = LayoutInflater.from(activity);
                    // Layout, view ids, strings and styles are named by strings passed to
                    // ResourceUtils, so a renamed resource is not caught at compile time.
                    View view = layoutInflater.inflate(ResourceUtils.getLayoutId(activity, "dd_removal_account_dialog"), null);
                    TextView title_tx = view.findViewById(ResourceUtils.getId(activity, "title_tx"));
                    TextView left_tv = view.findViewById(ResourceUtils.getId(activity, "left_tv"));
                    TextView right_tv = view.findViewById(ResourceUtils.getId(activity, "right_tv"));
                    TextView warning_tx = view.findViewById(ResourceUtils.getId(activity, "warning_tx"));
                    ImageButton close_button = view.findViewById(ResourceUtils.getId(activity, "close_button"));
                    // The title and continue-button texts are set here directly in Chinese, while
                    // the revoke button text comes from a string resource.
                    title_tx.setText("提示");
                    left_tv.setText("继续注销");
                    int closeVis = View.GONE;
                    int leftTvVis = View.VISIBLE;
                    if (isReceiveRemoval) {
                        closeVis = View.VISIBLE;
                        leftTvVis = View.GONE;
                    }
                    close_button.setVisibility(closeVis);
                    left_tv.setVisibility(leftTvVis);
                    right_tv.setText(ResourceUtils.getString(activity, "fp__account_revoke"));
                    warning_tx.setText(Html.fromHtml(msgContent));

                    int styleId = ResourceUtils.getStyleId(activity, "fp__dialog_fullscreen");
                    Dialog verifyDialog = new Dialog(activity, styleId);
                    verifyDialog.setContentView(view);
                    verifyDialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(activity, "popwin_anim"));
                    verifyDialog.setCanceledOnTouchOutside(false);
                    Window verifyWindow = verifyDialog.getWindow();
                    verifyWindow.getAttributes().gravity = Gravity.CENTER;
                    Window window = verifyDialog.getWindow();
                    if (window != null) {
                        // The full-screen window flag and the immersive system UI flags hide the
                        // status and navigation bars while the dialog is shown; the sticky flag
                        // lets bars that were swiped in hide again.
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        );
                        window.getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        );
                    }

                    // The listeners are attached after show(); they still take effect, because
                    // clicks can only arrive later on this same UI thread.
                    verifyDialog.show();
                    // Closing reloads the user center but sends no revoke callback, so a caller
                    // waiting on onRevokeAccountRemovalCallback gets no result from this exit.
                    close_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            verifyDialog.dismiss();
                            CGRemoveAccountManager.getInstance().reloadDDUserCenter();
                        }
                    });

                    left_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Choosing to continue the deletion reports a user-cancel error
                            // through the callback, so the caller sees the revoke as cancelled;
                            // then the dialog closes and the user center reloads.
                            AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                            accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                            accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                            accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.REMOVE_STATUS_UNKNOWN;
                            accountRemovalBean.error = CGAccountError.CGUserCancels();
                            CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                            CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView continue to log out", null, accountRemovalBean.error);
                            verifyDialog.dismiss();
                            CGRemoveAccountManager.getInstance().reloadDDUserCenter();
                        }
                    });


                    right_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView revokeAccountRemoval");
                            // The dialog stays open until revokeAccountRemoval answers; a null
                            // bean from it leaves the dialog up and sends no callback.
                            CGRemoveAccountManager.getInstance().revokeAccountRemoval(new CGRemoveAccountManager.RemovalCallBack() {
                                @Override
                                public void callback(AccountRemovalBean accountRemovalBean) {
                                    if (accountRemovalBean != null) {
                                        // The dialog is dismissed and the user center reloaded
                                        // before the result callback, so the caller is notified
                                        // after the dialog is gone.
                                        verifyDialog.dismiss();
                                        CGRemoveAccountManager.getInstance().reloadDDUserCenter();
                                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                                        // A non-null error means the revoke failed and the toast
                                        // says so; otherwise the toast confirms the withdrawal.
                                        if (accountRemovalBean.error != null) {
                                            ToastUtil.getInstance().toastMessage("账号注销撤回失败!");
                                        } else {
                                            ToastUtil.getInstance().toastMessage("账号注销已撤回!");
                                        }
                                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView revokeAccountRemoval callback:" + accountRemovalBean.toJsonString(), null, accountRemovalBean.error);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }
}
