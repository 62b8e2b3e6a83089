// Plain stand-in for consentmanager's CmpManager (a consent service that shows its own consent layer, not rebuilt): a native layer with Accept all / Reject all / Save, the choice kept per code id on the device.
package net.consentmanager.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.consentmanager.sdk.common.CmpError;
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback;
import net.consentmanager.sdk.common.callbacks.OnCloseCallback;
import net.consentmanager.sdk.common.callbacks.OnErrorCallback;
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback;
import net.consentmanager.sdk.common.callbacks.OnOpenCallback;
import net.consentmanager.sdk.common.utils.CmpLog;
import net.consentmanager.sdk.consentlayer.model.CmpConfig;
import net.consentmanager.sdk.consentlayer.model.CmpUIConfig;
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CmpManager {
    private static final String PREFS_NAME = "net.consentmanager.sdk";
    private static final String CHOICE_ACCEPT_ALL = "accept_all";
    private static final String CHOICE_REJECT_ALL = "reject_all";
    private static final String CHOICE_CUSTOM = "custom";

    public static final String ACCEPT_ALL_TEXT = "Accept all";
    public static final String REJECT_ALL_TEXT = "Reject all";
    public static final String SAVE_TEXT = "Save";

    private final SharedPreferences prefs;
    private final String codeId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> knownPurposes = new LinkedHashSet<>();

    private OnOpenCallback openCallback;
    private OnCloseCallback closeCallback;
    private OnNotOpenedCallback notOpenedCallback;
    private OnErrorCallback errorCallback;
    private OnButtonClickedCallback buttonClickedCallback;
    private Dialog layer;

    private CmpManager(Context context, String codeId) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.codeId = codeId;
        knownPurposes.addAll(prefs.getStringSet(key("purposes"), new HashSet<String>()));
    }

    public static CmpManager createInstance(Context context, CmpConfig config) {
        CmpLog.INSTANCE.d("createInstance " + config);
        return new CmpManager(context, config.getId());
    }

    /**
     * Opens the consent layer when the player has made no choice yet (or forceOpen is true), else reports it not opened.
     */
    public void initialize(Activity activity, Boolean forceOpen) {
        // Here the decision rests only on whether a choice is stored for this code id, or on
        // forceOpen being TRUE (null counts as false).
        if (Boolean.TRUE.equals(forceOpen) || prefs.getString(key("choice"), null) == null) {
            openConsentLayer(activity);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (notOpenedCallback != null) {
                        notOpenedCallback.onConsentLayerNotOpened();
                    }
                }
            });
        }
    }

    public void setCallbacks(OnOpenCallback openCallback, OnCloseCallback closeCallback, OnNotOpenedCallback notOpenedCallback,
                             OnErrorCallback errorCallback, OnButtonClickedCallback buttonClickedCallback) {
        this.openCallback = openCallback;
        this.closeCallback = closeCallback;
        this.notOpenedCallback = notOpenedCallback;
        this.errorCallback = errorCallback;
        this.buttonClickedCallback = buttonClickedCallback;
    }

    public void openConsentLayer(final Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    CmpLog.INSTANCE.d("no activity to show the consent layer on");
                    if (errorCallback != null) {
                        errorCallback.onErrorOccurred(new CmpError.ConsentLayerError(), "no activity to show the consent layer on");
                    }
                    return;
                }
                if (layer != null && layer.isShowing()) {
                    if (notOpenedCallback != null) {
                        notOpenedCallback.onConsentLayerNotOpened();
                    }
                    return;
                }
                showLayer(activity);
                if (openCallback != null) {
                    openCallback.onConsentLayerOpened();
                }
            }
        });
    }

    /**
     * Whether the player accepted the purpose; defaultReturn while no choice has been made.
     */
    public boolean hasPurpose(String id, boolean defaultReturn) {
        knownPurposes.add(id);
        return isAccepted(id, defaultReturn);
    }

    /**
     * The answer comes only from the choice kept on this device under the code id: accept all
     * gives true, reject all false, and Save the ticked purposes, unlike the real SDK, which reads
     * its consent data instead.
     */
    private boolean isAccepted(String id, boolean defaultReturn) {
        String choice = prefs.getString(key("choice"), null);
        if (choice == null) {
            return defaultReturn;
        }
        switch (choice) {
            case CHOICE_ACCEPT_ALL:
                return true;
            case CHOICE_REJECT_ALL:
                return false;
            default:
                return prefs.getStringSet(key("purposes"), new HashSet<String>()).contains(id);
        }
    }

    private String key(String name) {
        return codeId + "." + name;
    }

    /**
     * Unlike the real SDK, which loads its consent layer as a web view, this draws a native dialog
     * listing only the purpose ids the game has asked about through hasPurpose, plus, after a
     * restart, those last saved as accepted.
     */
    private void showLayer(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        TextView title = new TextView(activity);
        title.setText("Your privacy choices");
        content.addView(title);

        final List<CheckBox> toggles = new ArrayList<>();
        LinearLayout purposeList = new LinearLayout(activity);
        purposeList.setOrientation(LinearLayout.VERTICAL);
        for (String purpose : knownPurposes) {
            CheckBox toggle = new CheckBox(activity);
            toggle.setText(purpose);
            toggle.setTag(purpose);
            toggle.setChecked(isAccepted(purpose, false));
            toggles.add(toggle);
            purposeList.addView(toggle);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(purposeList);
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(button(activity, REJECT_ALL_TEXT, new Runnable() {
            @Override
            public void run() {
                choose(new CmpButtonEvent.RejectAll(), CHOICE_REJECT_ALL, new HashSet<String>());
            }
        }));
        buttons.addView(button(activity, SAVE_TEXT, new Runnable() {
            @Override
            public void run() {
                Set<String> accepted = new HashSet<>();
                for (CheckBox toggle : toggles) {
                    if (toggle.isChecked()) {
                        accepted.add((String) toggle.getTag());
                    }
                }
                choose(new CmpButtonEvent.Save(), CHOICE_CUSTOM, accepted);
            }
        }));
        buttons.addView(button(activity, ACCEPT_ALL_TEXT, new Runnable() {
            @Override
            public void run() {
                choose(new CmpButtonEvent.AcceptAll(), CHOICE_ACCEPT_ALL, new HashSet<String>());
            }
        }));
        content.addView(buttons);
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (closeCallback != null) {
                    closeCallback.onConsentLayerClosed();
                }
            }
        }));
        layer = dialog;
        dialog.show();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float widthRatio = CmpUIConfig.INSTANCE.getWidthRatio();
        float heightRatio = CmpUIConfig.INSTANCE.getHeightRatio();
        dialog.getWindow().setLayout(widthRatio >= 1f ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (metrics.widthPixels * widthRatio),
                heightRatio >= 1f ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (metrics.heightPixels * heightRatio));
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    private Button button(Context context, String text, final Runnable onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    private void choose(final CmpButtonEvent event, String choice, Set<String> accepted) {
        CmpLog.INSTANCE.d("consent layer button " + event + ", accepted " + accepted);
        // The choice is kept only in SharedPreferences under keys prefixed with the code id, so
        // each code id keeps its own; Save stores the ticked ids, and both all-buttons store an
        // empty set.
        prefs.edit().putString(key("choice"), choice).putStringSet(key("purposes"), accepted).apply();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (buttonClickedCallback != null) {
                    buttonClickedCallback.onButtonClicked(event);
                }
            }
        });
        if (layer != null) {
            layer.dismiss();
            layer = null;
        }
    }
}
