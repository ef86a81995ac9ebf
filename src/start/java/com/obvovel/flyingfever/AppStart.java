/*
 * Runs the app from one Robolectric test method: it builds MainActivity, then runs five jobs in a
 * fixed order, each printing through say what the code it drives returned. The jobs share the
 * activity field, which start sets before any job runs; notifications reads its alarm helper, and
 * draraTix uses it as the ad's context and show target. Work that the code posts to the main
 * looper runs only when a job calls ShadowLooper.idleMainLooper, so each job idles the looper
 * before it reads results. The webView job reads and clears GcsEngine.calls, a static list that
 * the engine code fills, through engineSays.
 */
package com.obvovel.flyingfever;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

import com.draratix.android.DraraTixCustomEventRewarded;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.obvovel.adsystem.Connection;
import com.obvovel.adsystem.Request;
import com.obvovel.adsystem.Version;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.server.AdSystemServer;
import com.obvovel.gcs.WebView;
import com.obvovel.gcs.engine.GcsEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's start (README: mvn -q -Pstart test). It creates MainActivity through Robolectric, then
 * plays the hosts' parts: the game's native engine, the ad system's caller and the mobile ads SDK,
 * printing what each job returned. It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Set once by start; notifications and draraTix read it.
     */
    private MainActivity activity;

    /**
     * Every result goes to standard output; say is static so that the static nested GameAdUnit can
     * call it too.
     */
    private static void say(String line) {
        System.out.println(line);
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so onCreate has set
        // Utils.activity and alarmHelper before any job runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        say("== app: " + activity.getClass().getSimpleName() + " started");
        notifications();
        adSystem();
        adUnits();
        draraTix();
        webView();
    }

    /** The engine schedules and cancels local notifications; time passes as on a device. */
    private void notifications() {
        say("== local notifications");
        AlarmHelper alarms = activity.alarmHelper;
        // Three schedules: delays of 60 and 120 carry an icon name and a JSON payload, and the
        // third has a delay of 0; the count printed next shows how many AlarmHelper actually
        // scheduled.
        alarms.SetNotification(60, "Your plane is fueled", "Come back and fly", "ic_stat_notify", "{\"gift\":1}");
        alarms.SetNotification(120, "Daily bonus", "Collect your coins", "", "{\"bonus\":2}");
        alarms.SetNotification(0, "Never", "A delay of 0", "", "");
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // getScheduledAlarms lists what Robolectric's AlarmManager shadow holds; nothing fires
        // until fireAlarm is called below.
        say("scheduled alarms: " + shadowOf(alarmManager).getScheduledAlarms().size());
        // The alarms come due, and AlarmManager fires them in order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // fireAlarm delivers each scheduled alarm's pending intent at once, without advancing
            // the clock.
            shadowOf(alarmManager).fireAlarm(alarm);
        }
        // The work those deliveries post runs only when the main looper is drained, so the looper
        // is idled before the active notifications are read.
        ShadowLooper.idleMainLooper();
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // For each notification, prints its title and text, whether a large icon was set, and
            // the short class name of the activity that its tap intent names.
            say("notification " + posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", large icon: " + (notification.getLargeIcon() != null)
                    + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
        // A fourth alarm is scheduled and cancelled before it can fire, so the next line shows
        // whether CancelNotifications clears both scheduled alarms and shown notifications.
        alarms.SetNotification(300, "Later", "Cancelled before it fires", "", "");
        alarms.CancelNotifications();
        say("after CancelNotifications: scheduled " + shadowOf(alarmManager).getScheduledAlarms().size()
                + ", shown " + notificationManager.getActiveNotifications().length);
    }

    /** The game's code sends ad system requests to the server's stand-in. */
    private void adSystem() throws Exception {
        say("== ad system " + Version.GetVersion());
        // The server is stopped in the finally block, so it is closed even when a step throws.
        AdSystemServer server = new AdSystemServer();
        // The silent socket is bound but never accepts, so a connection to it can open but gets no
        // reply; the canceled request below waits on it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int closedPort;
            // The probe binds a free port and closes at once, so closedPort names a port with no
            // listener, and connection lists it before the server's address.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = probe.getLocalPort();
            }
            // The default data is set before any Request is built from Data in this job.
            Request.Data.ResetDefaultData(new JSONObject("{\"app\":\"flyingfever\",\"device\":{\"os\":\"android\"}}"));
            Request.Data.ApplyDefaultData(new JSONObject("{\"device\":{\"sdk\":35}}"));
            // The timeout of 2000 is used for both connect and read, as Connection sets it.
            Connection connection = new Connection(Arrays.asList("http://127.0.0.1:" + closedPort + "/", server.getAddress()), 2000);
            // Sync runs on this thread and its result is printed; the next call sends plain text
            // instead of a JSON object and skips validation.
            say("Sync: " + new Request(new Request.Data(new JSONObject("{\"event\":\"level_start\"}")), connection).Sync());
            say("SyncWithoutValidation (raw data): "
                    + new Request(new Request.Data("ping"), connection).SyncWithoutValidation());

            // Two requests run in the background, and each counts down once when it fails, is
            // canceled, is validated or fails validation; OnResponseReceived does not count down.
            final CountDownLatch done = new CountDownLatch(2);
            Request.Listener listener = new Request.Listener() {
                @Override public void OnRequestFailed(Error error) { say("listener: failed, " + error.getMessage()); done.countDown(); }
                @Override public void OnRequestCanceled() { say("listener: canceled"); done.countDown(); }
                @Override public boolean OnResponseReceived(android.util.Pair<String, String> response) {
                    say("listener: received " + response.first + ", Content-Hash " + response.second);
                    return true;
                }
                @Override public void OnResponseValidated(String response) { say("listener: validated " + response); done.countDown(); }
                @Override public void OnResponseValidationFailed(android.util.Pair<String, String> response) { say("listener: validation failed"); done.countDown(); }
            };
            Request background = new Request(new Request.Data(new JSONObject("{\"event\":\"level_end\"}")), connection);
            background.SetListener(listener);
            // Start returns without waiting; the end of this request is seen only through the
            // listener and the latch.
            background.Start();
            // This request targets only the silent socket with a 300 ms timeout, so after the 100
            // ms sleep it is still waiting for a reply when Cancel is called.
            Request canceled = new Request(new Request.Data(new JSONObject("{\"event\":\"quit\"}")),
                    new Connection(Arrays.asList("http://127.0.0.1:" + silent.getLocalPort() + "/"), 300));
            canceled.SetListener(listener);
            canceled.Start();
            Thread.sleep(100);
            canceled.Cancel();
            // The result of await is ignored: after 10 seconds the job goes on and stops the
            // server, even if a listener was never called.
            done.await(10, TimeUnit.SECONDS);
        } finally {
            server.stop();
        }
    }

    /** The game's ad network code fills AdUnitsService with its own units. */
    private void adUnits() {
        say("== ad units");
        // AdUnitsService leaves CreateAdUnit to the game; here each id gets a GameAdUnit.
        AdUnitsService service = new AdUnitsService() {
            @Override public AdUnit CreateAdUnit(AdUnitId adUnitId) { return new GameAdUnit(adUnitId); }
        };
        AdUnitId rewarded = new AdUnitId("rewarded_main");
        // Two ids are registered, but only rewarded_main is loaded below, so interstitial_menu is
        // never loaded.
        service.SetAdUnitIds(Arrays.asList(rewarded, new AdUnitId("interstitial_menu")));
        say("GetAllAdUnitIdsJson: " + service.GetAllAdUnitIdsJson());
        // GameAdUnit.IsLoaded is false until Load, so this shows what the service reports for a
        // registered but unloaded unit.
        say("IsAvailable before Load: " + service.IsAvailable(rewarded));
        service.Load(rewarded);
        // IsAvailable is also called with null here and again after Show, so the two printed
        // values can be compared.
        say("IsAvailable(rewarded_main): " + service.IsAvailable(rewarded) + ", IsAvailable(null): " + service.IsAvailable(null));
        // The player id is set before Show; GameAdUnit.Show prints whatever SetPlayerId last
        // stored, which is null if nothing reached it.
        service.OnPlayerIdChanged("player-17");
        say("Show: " + service.Show(rewarded) + ", reward " + service.GetRewardAmount(rewarded) + " " + service.GetRewardCurrency(rewarded));
        say("IsAvailable after Show: " + service.IsAvailable(null));
    }

    /**
     * Load only sets loaded to true and Show clears it, so a unit is available again only after
     * another Load. IsLoading and IsShowing are always false, and every unit reports 25 coins.
     */
    static class GameAdUnit implements AdUnitsService.AdUnit {
        private final AdUnitId id;
        private boolean loaded;
        private String playerId;

        GameAdUnit(AdUnitId id) { this.id = id; }
        @Override public synchronized void ResetIfObsolete() { }
        @Override public synchronized void Load() { loaded = true; }
        @Override public synchronized boolean Show() {
            say("  unit " + id + " shown to " + playerId);
            loaded = false;
            return true;
        }
        @Override public synchronized void SetPlayerId(String newPlayerId) { playerId = newPlayerId; }
        @Override public synchronized boolean IsLoaded() { return loaded; }
        @Override public boolean IsLoading() { return false; }
        @Override public boolean IsShowing() { return false; }
        @Override public AdUnitId GetId() { return id; }
        @Override public String GetRewardCurrency() { return "coins"; }
        @Override public float GetRewardAmount() { return 25; }
    }

    /** The mobile ads SDK loads the DraraTix custom event by name and shows its ad. */
    private void draraTix() throws Exception {
        say("== DraraTix rewarded ad");
        // The first load has a distributorId and a placement, so its ad can be shown; the second
        // has no distributorId, and its printed callback shows how such a load ends.
        MediationRewardedAd ad = loadRewarded("{\"distributorId\":\"flyingfever-7\",\"placementName\":\"Rewarded\"}");
        // showAd runs only if onSuccess arrived while loadRewarded idled the looper.
        if (ad != null) ad.showAd(activity);
        loadRewarded("{\"placementName\":\"Rewarded\"}");
    }

    private MediationRewardedAd loadRewarded(String parameter) throws Exception {
        // The custom event's JSON goes under "parameter", the key
        // DraraTixCustomEvent.getParametersFromBundle reads.
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", parameter);
        // A dynamic proxy implements the whole ad callback interface and prints each call: a
        // RewardItem is printed as amount then type, any other first argument through
        // String.valueOf, and a call without arguments with empty parentheses.
        final MediationRewardedAdCallback adCallback = (MediationRewardedAdCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MediationRewardedAdCallback.class}, (proxy, method, args) -> {
                    String argument = args == null ? "" : args[0] instanceof RewardItem
                            ? ((RewardItem) args[0]).getAmount() + " " + ((RewardItem) args[0]).getType() : String.valueOf(args[0]);
                    say("ad callback: " + method.getName() + "(" + argument + ")");
                    return null;
                });
        final MediationRewardedAd[] loaded = new MediationRewardedAd[1];
        // The adapter is created from its class name and no-argument constructor, the way the
        // mobile ads SDK creates a custom event.
        Object adapter = Class.forName("com.draratix.android.DraraTixCustomEventRewarded").getDeclaredConstructor().newInstance();
        ((DraraTixCustomEventRewarded) adapter).loadRewardedAd(
                new MediationRewardedAdConfiguration(activity, "", serverParameters, new Bundle(), false, null, 0, -1, "", ""),
                new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
                    // The proxy returned here is the callback that the adapter then reports the
                    // ad's events to.
                    @Override public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
                        say("load: onSuccess");
                        loaded[0] = ad;
                        return adCallback;
                    }
                    @Override public void onFailure(String message) { say("load: onFailure(" + message + ")"); }
                });
        // The load finishes on the main looper; the test class shows the SDK still INITIALIZING
        // right after loadRewardedAd, so without this idle loaded[0] would still be null.
        ShadowLooper.idleMainLooper();
        return loaded[0];
    }

    /** The engine drives a web view; the page events are given as the renderer would give them. */
    private void webView() throws Exception {
        say("== web view");
        // These settings reach the engine as a map of named values; navigation is off while
        // bundled content, bindings and local storage are on.
        Map<String, Object> fields = new HashMap<>();
        fields.put("gcsVersion", "5.2.0");
        fields.put("gcsPlatform", 1);
        fields.put("enableBundledContent", true);
        fields.put("enableBindings", true);
        fields.put("enableLocalStorage", true);
        fields.put("enableNavigation", false);
        WebView web = GcsEngine.createWebView(42L, GcsEngine.makeSettings(fields));
        web.loadUrl("/index.html");
        android.webkit.WebView view = web.getView();
        // Robolectric's view renders nothing, so the client's callbacks are called directly to
        // play the page events.
        WebView.WebViewClient client = web.webViewClient;
        // The events for the first page use BUNDLED_CONTENT_ORIGIN plus the path that was loaded.
        String bundled = WebView.BUNDLED_CONTENT_ORIGIN + "/index.html";
        client.onPageStarted(view, bundled, null);
        // Both requests go to the bundled origin, and the printed MIME types are those of the
        // responses for an .html path and a .js path.
        WebResourceResponse page = client.shouldInterceptRequest(view, bundled);
        WebResourceResponse script = client.shouldInterceptRequest(view, WebView.BUNDLED_CONTENT_ORIGIN + "/main.js");
        say("bundled content: index.html " + page.getMimeType() + ", main.js " + script.getMimeType());
        // The second URL is loaded while the first page is still marked as started; the first
        // page's finish comes next, then the news page starts, becomes visible and finishes.
        web.loadUrl("https://games.example/news");
        client.onPageFinished(view, bundled);
        client.onPageStarted(view, "https://games.example/news", null);
        client.onPageCommitVisible(view, "https://games.example/news");
        client.onPageFinished(view, "https://games.example/news");
        engineSays();

        // show and hide are each followed by an idle, so the work they post runs before the next
        // step.
        web.show();
        ShadowLooper.idleMainLooper();
        web.hide();
        ShadowLooper.idleMainLooper();
        engineSays();

        web.eval("document.title", 7);
        // The evaluateJavascript callback is fired by hand with a JSON-encoded string, which
        // stands as the page's title result.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"News\"");
        web.getUrl(8);
        ((WebView.GcsInterface) shadowOf(view).getJavascriptInterface("GCS"))._postMessage("page_ready");
        ShadowLooper.idleMainLooper();
        // The printed last evaluated JavaScript shows what the back key was turned into.
        pressBack(view);
        say("back key sent to the page: " + shadowOf(view).getLastEvaluatedJavascript());
        engineSays();

        // engineSays cleared GcsEngine.calls just before, so the printed size counts only the
        // calls made from dispose on, including the getUrl made after it.
        web.dispose();
        web.getUrl(9);
        ShadowLooper.idleMainLooper();
        say("after dispose: view " + web.getView() + ", engine calls " + GcsEngine.calls.size());
    }

    /** The renderer hands a key to the view's key listener. */
    static boolean pressBack(android.view.View view) throws ReflectiveOperationException {
        // View keeps its OnKeyListener in the private object held by mListenerInfo and has no
        // public getter for it, so reflection fetches it; this works only after setOnKeyListener
        // has been called on the view.
        Field infoField = android.view.View.class.getDeclaredField("mListenerInfo");
        infoField.setAccessible(true);
        Object info = infoField.get(view);
        Field listenerField = info.getClass().getDeclaredField("mOnKeyListener");
        listenerField.setAccessible(true);
        // Only ACTION_DOWN is sent, with no matching up event; the listener's return value is
        // passed back.
        return ((android.view.View.OnKeyListener) listenerField.get(info))
                .onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Idles the main looper so that posted engine callbacks run, then prints and clears
     * GcsEngine.calls, so each call prints once and the next drain shows only new ones.
     */
    private void engineSays() {
        ShadowLooper.idleMainLooper();
        for (String call : GcsEngine.calls) say("engine: " + call);
        GcsEngine.calls.clear();
    }
}
