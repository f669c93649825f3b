/*
 * Drives MainActivity through Robolectric to check how it hosts the bundled web page: asset
 * serving, link routing, geolocation prompts, alert intents, history across recreation, and
 * resuming after a settings visit during setup. Each test launches the activity and reads the
 * WebView's shadow for its clients, loaded URL and last evaluated script. Permission dialogs are
 * answered through AppHost, so results come back through the activity's own callback.
 */
package com.welrira.mach1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page is served from this fixed asset host rather than from a file path, so its links and
     * requests look like https.
     */
    private static final String START_URL =
            "https://appassets.androidplatform.net/assets/www/index.html";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Job 1: the launcher start creates the channel and opens the bundled page. */
    @Test
    public void startCreatesChannelAndServesBundledPage() throws Exception {
        WebView web = AppHost.webOf(AppHost.launch(app).get());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(Alerts.CHANNEL_ID));
        // The launcher start must load the start URL without any departure query, unlike the alert
        // start further down.
        assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The interceptor must answer the start URL from the asset folder, byte for byte the same
        // as the bundled file.
        WebResourceResponse page = client.shouldInterceptRequest(web, AppHost.request(START_URL));
        try (InputStream bundled = app.getAssets().open("www/index.html");
                InputStream served = page.getData()) {
            assertArrayEquals(bundled.readAllBytes(), served.readAllBytes());
        }
        // Requests to other hosts return null, which leaves them to the WebView's normal loading.
        assertNull(client.shouldInterceptRequest(web, AppHost.request("https://example.com/")));
    }

    /** Job 2: links to other hosts leave for an outside app; the app's own host stays. */
    @Test
    public void outsideLinksLeaveAndOwnLinksStay() {
        MainActivity a = AppHost.launch(app).get();
        WebView web = AppHost.webOf(a);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // false keeps a same-host link inside the WebView, and no outside activity is started for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(web, AppHost.request(START_URL + "#top")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // true means the WebView does not load the link itself; instead a VIEW intent carrying the
        // same URL is started.
        assertTrue(client.shouldOverrideUrlLoading(web, AppHost.request("https://example.com/x")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/x", view.getDataString());
    }

    /** Job 3: the page's position request waits on the system dialog, or is granted at once. */
    @Test
    public void pageLocationRequestFollowsTheSystemPermission() {
        MainActivity a = AppHost.launch(app).get();
        WebChromeClient chrome = shadowOf(AppHost.webOf(a)).getWebChromeClient();
        List<Object> answers = new ArrayList<>();

        // The callback only records its arguments, so an empty list proves the answer is held back
        // until the system dialog returns.
        chrome.onGeolocationPermissionsShowPrompt("https://page",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Both precise and approximate location are requested together, so the user can choose
        // either.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);

        // The user allows approximate location only.
        AppHost.answerPermissionDialog(a, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Approximate location alone is enough to allow the page. The false third argument means
        // the WebView is told not to remember the choice.
        assertEquals(List.of("https://page true false"), answers);

        // Permission is now held, so the second prompt is answered during the call itself with no
        // dialog.
        chrome.onGeolocationPermissionsShowPrompt("https://page",
                (origin, allow, retain) -> answers.add("at once " + allow));
        assertEquals("at once true", answers.get(1));
    }

    /** Job 10: the alert's intent opens the page at the airport, or tells an open page. */
    @Test
    public void alertIntentCarriesTheDeparture() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The airport comes from AirportStore, so its code and coordinates match those of the
        // bundled list.
        AirportIndex.Airport lhr = AirportStore.get(app).findAt(51.4706, -0.461941).airport;
        Alerts.notifyAtAirport(app, lhr, 0.1);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Alerts.NOTIFICATION_ID);
        // The saved intent is what a tap on the alert would deliver to the activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();

        // A cold start with that intent puts the departure in the start URL's query, with
        // coordinates at six decimals.
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(START_URL + "?from=LHR&lat=51.470600&lon=-0.461941",
                shadowOf(AppHost.webOf(cold.get())).getLastLoadedUrl());

        ActivityController<MainActivity> open = AppHost.launch(app);
        // An activity already showing the page does not reload it; it hands the departure to the
        // page's function, guarded so that a page without the function does not fail.
        open.newIntent(tap);
        assertEquals("window.mach1SetDeparture && window.mach1SetDeparture(\"LHR\", 51.470600, -0.461941)",
                shadowOf(AppHost.webOf(open.get())).getLastEvaluatedJavascript());
    }

    /** Job 14: the page and its history survive recreation, and Back walks that history first. */
    @Test
    public void recreationKeepsTheHistoryThatBackWalks() {
        ActivityController<MainActivity> controller = AppHost.launch(app);
        // The page's own navigation, which the WebView records.
        shadowOf(AppHost.webOf(controller.get())).pushEntryToHistory(START_URL);
        shadowOf(AppHost.webOf(controller.get())).pushEntryToHistory(START_URL + "#second");

        // Recreation must bring back the second entry as the current page rather than load the
        // start URL again.
        MainActivity a = controller.recreate().get();
        WebView web = AppHost.webOf(a);
        assertEquals(START_URL + "#second", web.getUrl());
        // The first Back walks the WebView history; only when none is left does the second Back
        // finish the activity.
        a.onBackPressed();
        assertEquals(START_URL, web.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Job 14: a settings visit during the setup (here for "Allow all the time") refreshes the page
     * on return and keeps the ladder going; the resume does not count the open dialog as refused.
     */
    @Test
    public void settingsVisitKeepsTheSetupGoing() throws Exception {
        AppHost.startWorkManager();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = AppHost.launch(app);
        MainActivity a = controller.get();
        WebView web = AppHost.webOf(a);
        // Fine location is already held, so the ladder's first request is for background location.
        AppHost.bridgeOf(a).setupAlerts();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // Stopping the activity stands in for the user leaving to the system settings page.
        controller.pause().stop();
        AppHost.answerPermissionDialog(a, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Resets the recorded script, so the check after resume sees only what the resume itself
        // ran.
        web.evaluateJavascript("", null);
        controller.restart().resume();
        // On return the page is told to refresh its view of native state.
        assertEquals("window.mach1NativeChanged && window.mach1NativeChanged()",
                shadowOf(web).getLastEvaluatedJavascript());

        // The background grant made while stopped counts as granted, so the ladder moves on to
        // notifications instead of ending.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        AppHost.answerPermissionDialog(a, Manifest.permission.POST_NOTIFICATIONS);
        // With the last rung granted, the ladder finishes by turning alerts on.
        assertTrue(Alerts.isEnabled(app));
    }
}
