/*
 * Checks the rewarded custom event against a Robolectric activity: loading starts the SDK once per
 * distributor id, the child-directed tag sets age restriction, a bad context or bad parameters
 * fail the load with fixed messages, and a shown ad forwards its events and reward. Each test
 * records callbacks as strings in events and loaded ads in ads, then compares whole lists, which
 * checks both the order and the count of callbacks. A load that starts the SDK finishes only when
 * the main looper is idled.
 */
package com.draratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.draratix.android.sdk.core.DraraTix;
import com.draratix.android.sdk.core.DraraTixState;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.obvovel.flyingfever.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DraraTixCustomEventRewardedTest {
    /**
     * A distributor id and a placement name, the parameters a load needs to succeed.
     */
    private static final String PARAMETERS = "{\"distributorId\":\"d-1\",\"placementName\":\"Rewarded\"}";
    private MainActivity activity;
    private final List<String> events = new ArrayList<>();
    private final List<MediationRewardedAd> ads = new ArrayList<>();

    /**
     * The fields read through this helper are static, so set(null, …) and get(null, …) need no
     * instance.
     */
    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The controller and the SDK are one per process: each test starts them anew. */
    @Before
    public void startAnew() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the stored distributor id and any listeners still waiting on a start, so a test
        // never joins a start from an earlier test.
        field("com.draratix.android.DraraTixInitController", "distributorID").set(null, null);
        ((List<?>) field("com.draratix.android.DraraTixInitController", "initListeners").get(null)).clear();
        // With the state at NOT_INITIALIZED, the next load starts the SDK; placements are cleared
        // so that no ad from an earlier test is available.
        setSdkState(DraraTixState.NOT_INITIALIZED);
        ((Map<?, ?>) field("com.draratix.android.sdk.core.DraraTix", "placements").get(null)).clear();
    }

    private static void setSdkState(DraraTixState state) throws Exception {
        field("com.draratix.android.sdk.core.DraraTix", "state").set(null, state);
    }

    /** Loads as the mobile ads SDK does, writing each callback to events. */
    private void load(Context context, String parameter, int childDirected) {
        Bundle serverParameters = new Bundle();
        // A null parameter leaves the key out of the bundle, which is the absent case of
        // getParametersFromBundle.
        if (parameter != null) serverParameters.putString("parameter", parameter);
        // Records each callback by method name with its argument; a RewardItem becomes type then
        // amount, for example "coins 10".
        final MediationRewardedAdCallback adCallback = (MediationRewardedAdCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MediationRewardedAdCallback.class}, (proxy, method, args) -> {
                    Object argument = args == null ? "" : args[0];
                    if (argument instanceof RewardItem) argument = ((RewardItem) argument).getType() + " " + ((RewardItem) argument).getAmount();
                    events.add(method.getName() + "(" + argument + ")");
                    return null;
                });
        // childDirected fills the configuration's child-directed tag.
        new DraraTixCustomEventRewarded().loadRewardedAd(
                new MediationRewardedAdConfiguration(context, "", serverParameters, new Bundle(), false, null, childDirected, -1, "", ""),
                new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
                    @Override public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
                        events.add("loaded");
                        ads.add(ad);
                        return adCallback;
                    }
                    @Override public void onFailure(String message) { events.add("failed: " + message); }
                });
    }

    @Test
    public void loadStartsTheSdkAndReportsTheAdLoaded() {
        load(activity, PARAMETERS, 0);
        // Right after the load the SDK is INITIALIZING and no callback has arrived yet.
        assertEquals(DraraTixState.INITIALIZING, DraraTix.INSTANCE.getInitializationState());
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("loaded"), events);
        assertTrue(DraraTix.INSTANCE.getPlacement("Rewarded").isAdAvailable());
        // The provider string ends with ADAPTER_VERSION, 6.4.2.1.
        assertEquals("admob /6.4.2.1", DraraTix.INSTANCE.getMediationProvider());
    }

    @Test
    public void showForwardsTheAdsEventsAndReward() {
        load(activity, PARAMETERS, 0);
        ShadowLooper.idleMainLooper();
        ads.get(0).showAd(activity);
        // The full sequence from one show: opened, video start, impression, a reward of 10 coins,
        // video complete, then closed.
        assertEquals(Arrays.asList("loaded", "onAdOpened()", "onVideoStart()", "reportAdImpression()",
                "onUserEarnedReward(coins 10)", "onVideoComplete()", "onAdClosed()"), events);
    }

    @Test
    public void adapterInitializesAtOnceAndTellsItsVersions() {
        DraraTixCustomEventRewarded adapter = new DraraTixCustomEventRewarded();
        adapter.initialize(activity, new InitializationCompleteCallback() {
            @Override public void onInitializationSucceeded() { events.add("initialized"); }
            @Override public void onInitializationFailed(String message) { events.add("failed: " + message); }
        }, Collections.emptyList());
        assertEquals(Collections.singletonList("initialized"), events);
        VersionInfo adapterVersion = adapter.getVersionInfo();
        VersionInfo sdkVersion = adapter.getSDKVersionInfo();
        assertEquals("6.4.201", adapterVersion.getMajorVersion() + "." + adapterVersion.getMinorVersion() + "." + adapterVersion.getMicroVersion());
        assertEquals("6.4.2", sdkVersion.getMajorVersion() + "." + sdkVersion.getMinorVersion() + "." + sdkVersion.getMicroVersion());
    }

    @Test
    public void loadFailsWithoutActivityParametersOrDistributor() {
        // The five loads are, in order: a context that is not an Activity, an absent parameter, a
        // parameter that is not JSON, a missing distributorId, and a blank one. optString gives ""
        // for the missing id and ifBlank maps both that and the blank id to null, so the last two
        // share one message.
        load(activity.getApplicationContext(), PARAMETERS, 0);
        load(activity, null, 0);
        load(activity, "not json", 0);
        load(activity, "{\"placementName\":\"Rewarded\"}", 0);
        load(activity, "{\"distributorId\":\"  \"}", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("failed: Context is invalid", "failed: Server parameters are null",
                "failed: Server parameters are null", "failed: Distributor is invalid, initialization failed",
                "failed: Distributor is invalid, initialization failed"), events);
        // None of these loads got far enough to start the SDK.
        assertEquals(DraraTixState.NOT_INITIALIZED, DraraTix.INSTANCE.getInitializationState());
    }

    @Test
    public void onlyAChildDirectedTagOfOneMakesTheUserAgeRestricted() {
        // A tag of 1 sets age restriction, and a later load with -1 clears it, so the flag follows
        // each load.
        load(activity, PARAMETERS, 1);
        assertTrue(DraraTix.INSTANCE.isAgeRestrictedUser());
        load(activity, PARAMETERS, -1);
        assertFalse(DraraTix.INSTANCE.isAgeRestrictedUser());
    }

    @Test
    public void theSdkStartsOncePerDistributorId() throws Exception {
        // Two loads with d-1 share one start; a load with d-2 while that start is running fails at
        // once, before the looper is idled, and both d-1 loads succeed afterwards.
        load(activity, PARAMETERS, 0);
        load(activity, PARAMETERS, 0);
        load(activity, "{\"distributorId\":\"d-2\"}", 0);
        assertEquals(Collections.singletonList("failed: Initialization Failed"), events);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("failed: Initialization Failed", "loaded", "loaded"), events);

        // After a failed start, the next load starts the SDK again.
        events.clear();
        // The state is forced through reflection, as in startAnew.
        setSdkState(DraraTixState.INITIALIZATION_FAILED);
        load(activity, PARAMETERS, 0);
        assertEquals(DraraTixState.INITIALIZING, DraraTix.INSTANCE.getInitializationState());
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("loaded"), events);
    }

    @Test
    public void anExpiredOrMissingAdFailsToShow() {
        load(activity, PARAMETERS, 0);
        ShadowLooper.idleMainLooper();
        // Idling the looper an hour ahead lets the ad's expiry run before the show, which then
        // reports the expiry and, as a second failure, that no ad is available.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        ads.get(0).showAd(activity);
        assertEquals(Arrays.asList("loaded", "onAdFailedToShow(Ad Expired for placement Rewarded.)",
                "onAdFailedToShow(No ad available when requesting to show a rewarded ad.)"), events);
    }
}
