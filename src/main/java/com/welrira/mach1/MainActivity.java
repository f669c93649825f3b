/*
 * Hosts the bundled web page in a WebView and connects it to native location, notifications and
 * the alert schedule. Requests on the virtual host are served from the APK, and links to other
 * hosts leave for outside apps. The page reaches native code through NativeBridge, which calls
 * startAlertSetup(). That walks a permission ladder in continueAlertSetup(), advanced by
 * onRequestPermissionsResult() and by onResume() after a settings visit, and the ladder ends by
 * enabling alerts. A notification tap arrives either as the launch intent, turned into query
 * parameters, or through onNewIntent() as a JavaScript call. tellPage() prompts the page to
 * re-read its status after any change.
 */
package com.welrira.mach1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Hosts the Mach1 page inside a WebView.
 *
 * The page is loaded from a virtual https origin backed by the APK's own assets.
 * A JavaScript bridge lets the page offer an airport-alert opt-in that a browser
 * cannot.
 */
public class MainActivity extends Activity {

    /** Virtual origin that serves the bundled page from the APK's assets. */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * The path sits under /assets/, which the asset loader maps onto the APK's assets folder, so
     * this serves www/index.html from it.
     */
    private static final String START_URL = "https://" + HOST + "/assets/www/index.html";

    /** Extras carrying the departure from a "you're at an airport" notification. */
    static final String EXTRA_FROM = "from";
    static final String EXTRA_LAT = "lat";
    static final String EXTRA_LON = "lon";

    /** The intent that opens the app already pointed at an airport. */
    static Intent startIntent(Context c, String from, double lat, double lon) {
        // NEW_TASK lets a notification's PendingIntent start the activity from outside an existing
        // task. CLEAR_TOP with SINGLE_TOP hands the intent to a running instance through
        // onNewIntent() instead of creating another instance.
        return new Intent(c, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_FROM, from)
                .putExtra(EXTRA_LAT, lat)
                .putExtra(EXTRA_LON, lon);
    }

    // Request codes for the permission dialogs.
    // One per permission, so a reply can never be mistaken for another's.
    private static final int REQ_WEB_GEO = 10;
    /**
     * The ladder compares setupAsked against these codes, so foreground, background and
     * notification must stay in ascending order, 11 < 12 < 13.
     */
    private static final int REQ_FG = 11;
    private static final int REQ_BG = 12;
    private static final int REQ_NOTIF = 13;

    private WebView web;
    private WebViewAssetLoader assets;

    // A pending geolocation permission request from the page, answered once the
    // system permission dialog returns.
    private GeolocationPermissions.Callback pendingGeo;
    /**
     * Held until onRequestPermissionsResult answers the page, and cleared there.
     */
    private String pendingGeoOrigin;

    // True while an opt-in is being walked through its permission ladder:
    // location, then "all the time", then notifications. Any of them can be
    // refused, in which case the whole thing stops quietly.
    // awaitingResult is set while one of our own permission dialogs is open, so
    // onResume() does not advance the ladder before its result arrives.
    private boolean setupRunning;
    /**
     * Records the request code of the latest dialog the ladder opened. A rung whose permission is
     * still missing after its own code was reached counts as refused.
     */
    private int setupAsked;
    private boolean awaitingResult;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Creating the channel at launch makes it exist before the first alert is posted.
        Alerts.ensureChannel(this);

        // Let Chrome DevTools attach to the WebView while developing (debug builds only).
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Only the /assets/ path on HOST is handled. For any other URL, shouldInterceptRequest
        // below returns null and the WebView loads it normally.
        assets = new WebViewAssetLoader.Builder()
                .setDomain(HOST)
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        web = new WebView(this);
        // Match the page's background.
        web.setBackgroundColor(getColor(R.color.mach1_bg));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);          // localStorage
        s.setGeolocationEnabled(true);         // let getCurrentPosition() work
        // file: and content: URLs are refused; the page arrives over the virtual https origin
        // instead.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                return assets.shouldInterceptRequest(req.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Links on other hosts return true, so the WebView never loads them. They go to
                // whatever app handles the URL, and nothing happens if no app does.
                if (HOST.equals(u.getHost())) return false; // stay inside the bundled app
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Route the page's navigator.geolocation.getCurrentPosition() through the real system permission + GPS.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Grants at once when the app already holds location. Otherwise the page's request
                // waits on the system dialog.
                if (Alerts.hasForegroundLocation(MainActivity.this)) {
                    // Don't persist the grant in the WebView.
                    cb.invoke(origin, true, false);
                } else {
                    // Only one pending request is kept, so a second prompt before the dialog
                    // returns replaces the first callback.
                    pendingGeo = cb;
                    pendingGeoOrigin = origin;
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_WEB_GEO);
                }
            }
        });

        // Opt-in glue the page can call when it detects this app (see NativeBridge).
        web.addJavascriptInterface(new NativeBridge(this), "Mach1Native");

        setContentView(web);
        // After recreation, restoreState brings back the page and its history, so the launch
        // intent is not loaded again.
        if (state != null) {
            web.restoreState(state);
        } else {
            web.loadUrl(urlFor(getIntent()));
        }
    }

    /**
     * The URL to open with: the home screen, or the airport a "you're at an
     * airport" notification was tapped about, passed as query parameters.
     * onNewIntent() handles the case where the app was already open.
     */
    private static String urlFor(Intent in) {
        // Example: extras "ABC", 1.5 and -2.25 give START_URL +
        // "?from=ABC&lat=1.500000&lon=-2.250000". Locale.US keeps dots as decimal separators, and
        // Uri.encode escapes any special characters in the code.
        if (in == null || !in.hasExtra(EXTRA_FROM)) return START_URL;
        String from = in.getStringExtra(EXTRA_FROM);
        return START_URL
                + "?from=" + Uri.encode(from == null ? "" : from)
                + String.format(Locale.US, "&lat=%.6f&lon=%.6f",
                        in.getDoubleExtra(EXTRA_LAT, 0),
                        in.getDoubleExtra(EXTRA_LON, 0));
    }

    /** Tapping a notification while the app is already open lands here, not in onCreate. */
    @Override
    protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        // setIntent keeps getIntent() pointing at the newest notification.
        setIntent(in);
        if (in == null || !in.hasExtra(EXTRA_FROM)) return;

        // Already loaded: hand the page the departure by call. The JSON quote
        // escapes the airport code, so it cannot break out of the string and
        // become script.
        String js = String.format(Locale.US,
                "window.mach1SetDeparture && window.mach1SetDeparture(%s, %.6f, %.6f)",
                JSONObject.quote(in.getStringExtra(EXTRA_FROM)),
                in.getDoubleExtra(EXTRA_LAT, 0),
                in.getDoubleExtra(EXTRA_LON, 0));
        // If the page defines no mach1SetDeparture, the && guard turns the call into a no-op.
        web.evaluateJavascript(js, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Paired with restoreState in onCreate.
        web.saveState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Coming back from a system settings screen is when a permission may have
        // changed, so move the setup ladder forward here.
        // awaitingResult keeps this quiet while one of our own dialogs is open.
        if (setupRunning && !awaitingResult) continueAlertSetup();
        // Runs on every resume, so the page re-reads its status after any trip to settings, even
        // when no setup is running.
        tellPage();
    }

    @Override
    protected void onPause() {
        web.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when no history remains.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /**
     * Tell the page that something it cares about has changed (permission granted,
     * alerts turned on/off) so it can re-read the status the bridge reports.
     */
    void tellPage() {
        // Does nothing while the WebView has not been created.
        if (web != null) {
            web.evaluateJavascript(
                    "window.mach1NativeChanged && window.mach1NativeChanged()", null);
        }
    }

    /** Keep the screen awake while the page asks for it. */
    void keepScreenOn(boolean on) {
        // Changes window flags, so it runs on the UI thread; NativeBridge posts it there.
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---- Airport alerts: opt-in, run by the page's own switch -----------

    /**
     * The whole permission ladder: first location, then "all the time", then
     * notifications, then the alert is enabled.
     */
    void startAlertSetup() {
        // Resetting setupAsked to 0 lets each rung be asked once more on a new opt-in, even if it
        // was refused last time.
        setupRunning = true;
        setupAsked = 0;
        continueAlertSetup();
    }

    private void continueAlertSetup() {
        // Asking for both coarse and fine lets the system offer approximate or
        // precise location.
        if (!Alerts.hasForegroundLocation(this)) {
            // Example of a refused foreground rung: the first pass sets setupAsked to 11 and opens
            // the dialog. The result calls back here with location still missing, and since 11 >=
            // 11, setup stops instead of asking again.
            if (setupAsked >= REQ_FG) { stopSetup(); return; }  // a rung refused
            setupAsked = REQ_FG;
            awaitingResult = true;
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_FG);
            return;
        }
        // Background location is asked on its own, after foreground location.
        if (Build.VERSION.SDK_INT >= 29 && !Alerts.hasBackgroundLocation(this)) {
            // The same test covers later rungs: a refused background request leaves setupAsked at
            // 12, and the next pass stops here.
            if (setupAsked >= REQ_BG) { stopSetup(); return; }
            setupAsked = REQ_BG;
            awaitingResult = true;
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_BG);
            return;
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that this rung is
        // skipped.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            if (setupAsked >= REQ_NOTIF) { stopSetup(); return; }
            setupAsked = REQ_NOTIF;
            awaitingResult = true;
            requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            return;
        }

        // Cleared before enabling, so the onResume that follows the battery screen does not
        // re-enter the ladder.
        setupRunning = false;
        Alerts.enable(this);
        // An unforced check, so it stays quiet if the same airport was asked about within the
        // quiet period.
        Alerts.checkNow(this, false);
        // Battery exemption is asked last, once everything else is in place.
        if (!Alerts.batteryUnrestricted(this)) askBatteryUnrestricted();
        tellPage();
    }

    private void stopSetup() {
        // Nothing is enabled or disabled here; the alert flag keeps whatever value it had before.
        setupRunning = false;
        // Let the page refresh its status.
        tellPage();
    }

    /** Ask to be left alone by the battery optimizer. */
    void askBatteryUnrestricted() {
        try {
            // Opens the system dialog that exempts this package. Any failure to start it drops
            // back to the app's settings page.
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            // Fall back to the app's settings page.
            openAppSettings();
        }
    }

    /** Open Android's settings page for this app. */
    void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // The page's geolocation answer reflects the permission state now, not the res array, so a
        // grant of either fine or coarse location counts.
        if (code == REQ_WEB_GEO) {
            if (pendingGeo != null) {
                pendingGeo.invoke(pendingGeoOrigin, Alerts.hasForegroundLocation(this), false);
            }
            pendingGeo = null;
            tellPage();
            return;
        }
        // Our dialog has answered; move the ladder on, whatever the answer.
        awaitingResult = false;
        // Clearing awaitingResult first lets the next rung open its own dialog and set the flag
        // again. With no ladder running, the page is just refreshed.
        if (setupRunning) continueAlertSetup();
        else tellPage();
    }
}
