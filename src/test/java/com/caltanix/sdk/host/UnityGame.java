package com.caltanix.sdk.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltanix.backend.BackendStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does Unity's part: starts the backend stand-in, gives the app the meta-data a game's manifest carries, starts the
 * game activity, and calls the SDK's Unity wrappers by name as AndroidJavaClass.CallStatic does, passing a Proxy
 * (as AndroidJavaProxy) for each callback parameter that keeps and prints every call it gets.
 */
public class UnityGame {
    /**
     * Packages searched, in this order, for a script's short class name; the first that holds the
     * name wins, so a name in two packages resolves to the earlier one.
     */
    private static final String[] PACKAGES = {"com.caltanix.sdk.unity3d.", "com.caltanix.sdk.unity3d.core.",
            "com.caltanix.sdk.unity3d.payment.", "com.caltanix.sdk.unity3d.advertising.", "com.caltanix.sdk.support.",
            "com.caltanix.sdk.support.helpshift.", "com.caltanix.sdk.account.removal.", "com.caltanix.sdk.account.removal.global.",
            "com.caltanix.backend."};

    public final BackendStandIn backend;
    /**
     * Every callback call, as "Type.method[args]", in arrival order; proxies may append from any
     * thread while a test reads.
     */
    public final List<String> answers = new CopyOnWriteArrayList<>();
    /** The arguments of the latest call of each callback method ("Type.method"), as the game's proxy gets them. */
    public final Map<String, Object[]> lastArguments = new ConcurrentHashMap<>();
    public ActivityController<GameActivity> activity;

    public UnityGame(Map<String, String> metaData) throws Exception {
        backend = BackendStandIn.start();
        // a device has an Android id; Robolectric's has none until one is given
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // a device has a battery: the system keeps its state as a sticky broadcast and in BatteryManager
        Application application = RuntimeEnvironment.getApplication();
        // Sticky, so a receiver registered later still gets it at once: 80 of a scale of 100 is
        // 80%, and plugged 0 means on battery.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The same 80% as the broadcast, so both ways of asking agree.
        shadowOf(application.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // a device has Google Play's store, which opens the store's links
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter storeLinks = new IntentFilter(Intent.ACTION_VIEW);
        storeLinks.addCategory(Intent.CATEGORY_DEFAULT);
        storeLinks.addDataScheme("https");
        // With this filter the store's activity resolves an https VIEW intent for play.google.com;
        // without it, nothing on the device would open the store's links.
        storeLinks.addDataAuthority("play.google.com", null);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(store, storeLinks);
        // The mutable package info is the one the package manager hands out, so the edits below
        // are what the app reads back.
        PackageInfo pkg = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
        // the permissions the game's manifest asks for, besides the SDK's own
        List<String> permissions = new ArrayList<>(Arrays.asList(pkg.requestedPermissions));
        permissions.add(Manifest.permission.CAMERA);
        pkg.requestedPermissions = permissions.toArray(new String[0]);
        ApplicationInfo app = pkg.applicationInfo;
        // the game targets Android 14: from 15 on, an activity's content is drawn under its action bar
        app.targetSdkVersion = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        // Robolectric's app may carry no meta-data, and putString on null would fail.
        if (app.metaData == null) {
            app.metaData = new Bundle();
        }
        app.metaData.putString("dd_sdk_endpoint_override", backend.getUrl());
        app.metaData.putString("launcher_activity", GameActivity.class.getName());
        for (Map.Entry<String, String> entry : metaData.entrySet()) {
            // Only "true" and "false" become booleans, as android:value does in a manifest;
            // everything else, numbers included, stays a string.
            if ("true".equals(entry.getValue()) || "false".equals(entry.getValue())) {
                app.metaData.putBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
            } else {
                app.metaData.putString(entry.getKey(), entry.getValue());
            }
        }
    }

    public UnityGame() throws Exception {
        this(Map.of());
    }

    /** Starts the game activity: create, start, resume. */
    public UnityGame launch() {
        // Each launch replaces the previous controller; the old activity is not finished.
        activity = Robolectric.buildActivity(GameActivity.class).setup();
        return this;
    }

    /** Starts the game activity with the intent it was opened with (e.g. a deep link). */
    public UnityGame launch(Intent intent) {
        activity = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return this;
    }

    /** Calls one script line, e.g. "CGSdkWrapper.install Sandbox"; the last parameter takes the rest of the line. */
    public Object call(String line) throws Exception {
        // Limit 2 keeps everything after the first word whole, e.g. "CGSdkWrapper.install" and
        // "Sandbox".
        String[] head = line.trim().split("\\s+", 2);
        String[] names = head[0].split("\\.");
        Class<?> wrapper = findClass(names[0]);
        Object target = null;
        // With two names, the second is a static method on the class; with three, a getter whose
        // result takes the call.
        if (names.length == 3) {
            // "Class.getInstance.method": a method of the object a static getter returns (AndroidJavaObject.Call)
            target = wrapper.getMethod(names[1]).invoke(null);
            // Methods are then looked up on the returned object's runtime class, not on the
            // wrapper.
            wrapper = target.getClass();
        }
        String name = names[names.length - 1];
        String rest = head.length > 1 ? head[1].trim() : "";
        int words = rest.isEmpty() ? 0 : rest.split("\\s+").length;
        Method best = null;
        for (Method m : wrapper.getMethods()) {
            // A static method is picked only when there is no target; an instance method only when
            // there is one.
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) != (target == null)) {
                continue;
            }
            int wanted = wordParameters(m);
            // A method fits when it takes exactly the line's words, or fewer but at least one, its
            // last word parameter then taking the rest. A method taking no words never fits a line
            // with words.
            if (wanted == words || (wanted < words && wanted > 0)) {
                // the most words up to the line's; among methods that take the same words, the fewest parameters
                int had = best == null ? -1 : wordParameters(best);
                // E.g. with 3 words and m(String), m(String,String): m(String,String) wins and
                // gets "x" and "y z". Once a method takes exactly 3 words, no other word count
                // replaces it.
                if ((had != words && wanted > had) || (wanted == had && m.getParameterCount() < best.getParameterCount())) {
                    best = m;
                }
            }
        }
        if (best == null) {
            throw new NoSuchMethodException(line);
        }
        // The split limit is the method's word count, so the last value keeps its inner spaces,
        // e.g. a whole JSON object.
        String[] values = rest.isEmpty() ? new String[0] : rest.split("\\s+", wordParameters(best));
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0, w = 0; i < types.length; i++) {
            // A callback parameter takes a proxy and uses no word; w counts only words.
            args[i] = isCallback(types[i]) ? callback(types[i]) : convert(types[i], values[w++]);
        }
        // a wrapper class may be package-private (CGCdkeyWrapper): Unity's JNI call doesn't check Java access
        best.setAccessible(true);
        // The wrapper's return value, or null for a void method.
        return best.invoke(target, args);
    }

    /**
     * The player answers the permission dialog the game activity opened: the system grants or denies what it asked and
     * hands the answer back as the dialog's activity result, as Android does.
     */
    public void answerPermissions(boolean grant) {
        // Taking the intent removes it from the queue: a second answer to the same dialog finds
        // none and fails.
        ShadowActivity.IntentForResult dialog = shadowOf(activity.get()).getNextStartedActivityForResult();
        if (dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) {
            throw new AssertionError("no permission dialog is open");
        }
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            // Granted before the result arrives, so a permission check made in the SDK's result
            // handler already sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // One result per name, all the same. This is the form the activity turns into
        // onRequestPermissionsResult.
        shadowOf(activity.get()).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Waits (as the device's time passes) until the SDK starts an app for a result, then that app hands back the
     * picture: a picker as a media content uri, a camera or a cropper written where the SDK asked (EXTRA_OUTPUT).
     * Returns the intent the SDK started it with.
     */
    public Intent returnPicture(File picture) throws IOException {
        ShadowActivity shadow = shadowOf(activity.get());
        // Wall-clock bound of 15 s. Each turn moves the looper's clock 20 ms and sleeps 20 ms, so
        // the SDK's own threads can post their work.
        long end = System.currentTimeMillis() + 15000;
        // Peek leaves the intent queued; it is taken off below.
        while (shadow.peekNextStartedActivityForResult() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no app was started for a result");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
        Intent started = shadow.getNextStartedActivityForResult().intent;
        Intent data = null;
        // The typed getParcelableExtra needs API 33 or later.
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (output != null) {
            // Camera or cropper: the picture is written at the output uri's path, over any file
            // already there; the result carries no data.
            Files.copy(picture.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // Picker: a media content uri named after the file, whose content the resolver now
            // serves from the file.
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture.getName());
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(picture));
            data = new Intent().setData(uri);
        }
        shadow.receiveResult(started, Activity.RESULT_OK, data);
        return started;
    }

    /** Presses the view with this text (a button, a check box) on the dialog on top, else on the game activity, as the player does. */
    public void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing decides; otherwise the activity's
        // window is searched.
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.get().getWindow()).getDecorView();
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view with text " + text);
        }
        view.performClick();
        // Runs what the click posted, such as a listener's dialog dismissal or a callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first, in child order; the first TextView (Button and CheckBox included) whose shown
     * characters equal the text.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper and the background work until an answer matches, or the time is up. */
    public boolean await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // idle() runs only what is already due and does not move the clock; delayed messages wait.
        // The sleep gives the background threads time.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        // Also returned without ever asking when millis is zero or less.
        return false;
    }

    /** Waits for the answer whose text holds the given words; fails when none comes. */
    public String await(String text) {
        // Returns the first answer holding the text, which may come from an earlier call than the
        // latest.
        if (!await(() -> answers.stream().anyMatch(a -> a.contains(text)), 15000)) {
            throw new AssertionError("no answer with " + text + " in " + answers);
        }
        for (String a : answers) {
            if (a.contains(text)) {
                return a;
            }
        }
        return null;
    }

    /** Lets the main looper and the background work run for a while. */
    public void run(long millis) {
        // The condition never holds, so this always takes the full time.
        await(() -> false, millis);
    }

    /**
     * The number of words a script line gives this method: its parameters that are not callbacks.
     */
    private static int wordParameters(Method m) {
        return (int) Arrays.stream(m.getParameterTypes()).filter(t -> !isCallback(t)).count();
    }

    private static boolean isCallback(Class<?> type) {
        // Any interface whose name has the SDK's package prefix gets a proxy; every other type
        // takes a word.
        return type.isInterface() && type.getName().startsWith("com.caltanix.sdk");
    }

    private Object callback(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object's methods are answered here and never recorded, so a proxy can sit in a set
            // or be printed: equals by identity, hashCode 0, toString the interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            String answer = type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.toString(args));
            // A call without arguments reaches the handler with null args; it is kept as an empty
            // array.
            lastArguments.put(type.getSimpleName() + "." + method.getName(), args == null ? new Object[0] : args);
            answers.add(answer);
            System.out.println("<< " + answer);
            // Always null: fits void callbacks; a callback with a primitive return type would fail
            // unboxing.
            return null;
        });
    }

    private static Object convert(Class<?> type, String word) {
        // A word that is not a number throws NumberFormatException and fails the whole line.
        if (type == int.class || type == Integer.class) return Integer.parseInt(word);
        if (type == long.class || type == Long.class) return Long.parseLong(word);
        if (type == float.class || type == Float.class) return Float.parseFloat(word);
        if (type == double.class || type == Double.class) return Double.parseDouble(word);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(word);
        // Enums by constant name, matched exactly.
        if (type.isEnum()) return Enum.valueOf(type.asSubclass(Enum.class), word);
        if (type == JsonObject.class) return JsonParser.parseString(word).getAsJsonObject();
        // A script writes "" for an empty string, since split never yields an empty word; any
        // other type gets the word as it stands.
        return "\"\"".equals(word) ? "" : word;
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        List<String> tried = new ArrayList<>();
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                tried.add(pkg + name);
            }
        }
        // The message lists every fully qualified name tried.
        throw new ClassNotFoundException(tried.toString());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the polling loop carries on regardless.
            Thread.currentThread().interrupt();
        }
    }
}
