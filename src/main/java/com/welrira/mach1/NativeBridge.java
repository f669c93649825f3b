/*
 * Exposes the alert controls and status to the page's JavaScript as Mach1Native. JavaScript calls
 * arrive off the main thread. Anything that touches the activity's window, WebView or permission
 * dialogs is therefore posted with runOnUiThread, while preference and WorkManager calls through
 * Alerts run directly. status() gathers the permission checks and stored check results into one
 * JSON string for the page to parse.
 */
package com.welrira.mach1;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * Page-side glue, exposed to the page as window.Mach1Native.
 *
 * The page feature-detects this object, so the same page keeps working in a plain
 * browser with the functions simply absent.
 */
public class NativeBridge {

    private final MainActivity activity;

    NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String status() {
        // Any exception yields "{}", so the page must treat every field as possibly missing.
        try {
            JSONObject o = new JSONObject();
            o.put("enabled", Alerts.isEnabled(activity));
            // "location granted" is NOT enough to say the alert works: without
            // background location the scheduled checks are skipped.
            o.put("location", Alerts.hasForegroundLocation(activity));
            // The one the scheduled check actually needs.
            o.put("backgroundLocation", Alerts.hasBackgroundLocation(activity));
            o.put("notifications", Alerts.canNotify(activity));
            o.put("batteryUnrestricted", Alerts.batteryUnrestricted(activity));
            // lastCheck is in epoch millis and is 0 until some run has stored a result. lastResult
            // is the text from saveResult().
            o.put("lastCheck", Alerts.prefs(activity).getLong(Alerts.K_LAST_CHECK, 0));
            o.put("lastResult", Alerts.prefs(activity).getString(Alerts.K_LAST_RESULT, ""));
            // Handy for diagnosing "it says it's on, but does it actually run?"
            o.put("version", BuildInfo.versionName(activity));
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Can we read a position at all? A tap is always in the foreground, so this is the gate for the button. */
    @JavascriptInterface
    public boolean hasLocation() {
        return Alerts.hasForegroundLocation(activity);
    }

    /** Opt in: walks the permission ladder, then enables the hourly check. */
    @JavascriptInterface
    public void setupAlerts() {
        // The ladder opens permission dialogs and changes activity fields, so it runs on the UI
        // thread.
        activity.runOnUiThread(activity::startAlertSetup);
    }

    /** Opt out. */
    @JavascriptInterface
    public void disableAlerts() {
        Alerts.disable(activity);
        // Only the page refresh needs the UI thread; the preference write and cancellation above
        // run on the bridge's thread.
        activity.runOnUiThread(activity::tellPage);
    }

    /** Run the airport check now. */
    @JavascriptInterface
    public void checkNow() {
        // A forced check ignores the quiet period and the enabled flag, and it needs only
        // foreground location.
        Alerts.checkNow(activity, true);
    }

    /** Send the user to the app's settings page. */
    @JavascriptInterface
    public void openAppSettings() {
        activity.runOnUiThread(activity::openAppSettings);
    }

    /** Ask for exemption from battery optimisation. */
    @JavascriptInterface
    public void openBatterySettings() {
        activity.runOnUiThread(activity::askBatteryUnrestricted);
    }

    /** Keep the screen awake while the page asks for it. */
    @JavascriptInterface
    public void keepScreenOn(boolean on) {
        activity.runOnUiThread(() -> activity.keepScreenOn(on));
    }
}
