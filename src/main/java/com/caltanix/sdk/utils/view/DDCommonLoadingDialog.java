/*
 * Shows a transparent, undimmed loading dialog whose image view spins nonstop while it is visible.
 * onCreate loads the layout by name through ResourceUtils. show displays the window and then
 * starts an endless 0 to 360 degree rotation. The dismiss listener set in show ends the animator
 * and drops the view reference.
 */
package com.caltanix.sdk.utils.view;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.ResourceUtils;

public class DDCommonLoadingDialog extends Dialog {



    /**
     * Looked up by name in startAnim on every show, and cleared in endAnim.
     */
    private ImageView iv_ing;

    private ObjectAnimator objectAnimator = null;
    /**
     * Length of one full turn in milliseconds; RESTART makes each repeat begin again at 0 degrees.
     */
    private long duration = 1000;

    public DDCommonLoadingDialog(Context context) {
        super(context);
    }

    public DDCommonLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DDCommonLoadingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window dialogWindow = this.getWindow();
        // Runs on every start so that no frame background shows behind the layout.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id is resolved against the current activity, not the dialog's own context.
        setContentView(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(),"dd_common_loading_dialog"));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        this.getWindow().setDimAmount(0f);
    }

    @Override
    public void show() {
        // super.show() comes first because it runs onCreate on the first show, so the layout
        // exists before startAnim looks up iv_ing.
        super.show();
        startAnim();
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                endAnim();
            }
        });
    }

    private void startAnim() {
        setCanceledOnTouchOutside(false);
        iv_ing = findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(),"iv_ing"));
        objectAnimator = ObjectAnimator.ofFloat(iv_ing, "rotation", 0, 360);
        objectAnimator.setDuration(duration);// 1000ms
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE  );
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART );
        objectAnimator.start();
    }

    private void endAnim() {
        // The fields are nulled so that the next show builds a fresh view reference and animator.
        objectAnimator.end();
        objectAnimator = null;
        iv_ing = null;
    }

}
