/*
 * Collects a title, a message and a listener through chained setters; show() then builds and
 * displays a new alert dialog whose OK and Cancel buttons both report to the listener.
 */
package com.caltanix.sdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A title, a message and OK / Cancel buttons.
 */
public class SuperDialog {
    private final Context context;
    private String title;
    private String content;
    /**
     * Must be set before a button is pressed, because the click handler calls it without a null
     * check.
     */
    private onDialogClickListener listener;

    public interface onDialogClickListener {
        /**
         * @param isOk  true for the OK button
         * @param which DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE
         */
        void click(boolean isOk, int which);
    }

    public SuperDialog(Context context) {
        this.context = context;
    }

    public SuperDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public SuperDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public SuperDialog setListener(onDialogClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // One handler serves both buttons; isOk is derived from which, so OK gives true and Cancel
        // gives false.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.click(which == DialogInterface.BUTTON_POSITIVE, which);
            }
        };
        // The dialog is not cancelable, so back or an outside touch cannot close it without a
        // button, and the listener always hears the choice.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setCancelable(false)
                .show();
    }
}
