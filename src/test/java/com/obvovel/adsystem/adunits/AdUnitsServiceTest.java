/*
 * Drives AdUnitsService through a fake unit that writes its Load, Show and ResetIfObsolete calls
 * to a shared log and has loaded, loading, showing and obsolete flags for tests to set. The
 * service builds units through the overridden CreateAdUnit factory and keeps them in a map from id
 * to unit, which tests read through GetAdUnits to check or change a unit's state. The tests cover
 * the id list, availability, rewards, passing on the player id, the choice of a unit when no id is
 * given, and resetting obsolete units before the busy checks.
 */
package com.obvovel.adsystem.adunits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdUnitsServiceTest {
    private final List<String> log = new ArrayList<>();
    /**
     * Ids compare by their text: the first test registers a separate new AdUnitId("rewarded") and
     * still finds it through this one.
     */
    private final AdUnitId rewarded = new AdUnitId("rewarded");
    private final AdUnitId banner = new AdUnitId("banner");

    /** A unit as the game's ad network code makes it, writing each call to log. */
    class Unit implements AdUnitsService.AdUnit {
        final AdUnitId id;
        boolean loaded, loading, showing, obsolete;
        String playerId;

        Unit(AdUnitId id) { this.id = id; }
        @Override public void ResetIfObsolete() {
            log.add("reset " + id);
            // Resetting an obsolete unit clears both flags, so the checks that follow see a unit
            // with nothing loaded.
            if (obsolete) loaded = obsolete = false;
        }
        @Override public void Load() { log.add("load " + id); loaded = true; }
        /**
         * Showing uses up the loaded ad, so the unit is no longer available until it loads again.
         */
        @Override public boolean Show() { log.add("show " + id); loaded = false; return true; }
        @Override public void SetPlayerId(String newPlayerId) { playerId = newPlayerId; }
        @Override public boolean IsLoaded() { return loaded; }
        @Override public boolean IsLoading() { return loading; }
        @Override public boolean IsShowing() { return showing; }
        @Override public AdUnitId GetId() { return id; }
        @Override public String GetRewardCurrency() { return "gems"; }
        @Override public float GetRewardAmount() { return 5; }
    }

    private final AdUnitsService service = new AdUnitsService() {
        // Called for each id the service has no unit for yet.
        @Override public AdUnit CreateAdUnit(AdUnitId adUnitId) { return new Unit(adUnitId); }
    };

    private Unit unit(AdUnitId id) {
        // The cast holds because every unit in the service comes from the factory above.
        return (Unit) service.GetAdUnits().get(id);
    }

    @Test
    public void unitsLoadShowAndReward() throws Exception {
        service.SetAdUnitIds(Arrays.asList(new AdUnitId("rewarded"), banner));
        // The order of GetAllAdUnitIds is not relied on, so the names are sorted before comparing.
        assertEquals(Arrays.asList("banner", "rewarded"), sorted(service.GetAllAdUnitIds()));
        assertEquals(2, service.GetAllAdUnitIdsJson().length());
        assertFalse(service.IsAvailable(rewarded));

        service.Load(rewarded);
        assertTrue(service.IsAvailable(rewarded));
        service.OnPlayerIdChanged("p1");
        // The player id also reaches a unit that was never loaded.
        assertEquals("p1", unit(banner).playerId);
        assertEquals("gems", service.GetRewardCurrency(rewarded));
        assertEquals(5f, service.GetRewardAmount(rewarded), 0);
        assertTrue(service.Show(rewarded));
        assertFalse(service.IsAvailable(rewarded));

        AdUnitId unknown = new AdUnitId("unknown");
        // For an unknown id the service gives a null currency, an amount of 0 and a refused Show.
        assertNull(service.GetRewardCurrency(unknown));
        assertEquals(0f, service.GetRewardAmount(unknown), 0);
        assertFalse(service.Show(unknown));
    }

    private static List<String> sorted(List<AdUnitId> ids) {
        List<String> names = new ArrayList<>();
        for (AdUnitId id : ids) names.add(id.toString());
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void setAdUnitIdsKeepsExistingUnitsAndDropsAbsentOnes() {
        service.SetAdUnitIds(Arrays.asList(rewarded, banner));
        Unit kept = unit(rewarded);
        // rewarded keeps its existing unit, banner is dropped and the duplicate "video" yields a
        // single unit.
        service.SetAdUnitIds(Arrays.asList(rewarded, new AdUnitId("video"), new AdUnitId("video")));
        assertSame(kept, unit(rewarded));
        assertEquals(Arrays.asList("rewarded", "video"), sorted(service.GetAllAdUnitIds()));
    }

    @Test
    public void aNullIdPicksALoadedUnit() {
        service.SetAdUnitIds(Arrays.asList(rewarded, banner));
        // With no id and no loaded unit, nothing is available and Show returns false.
        assertFalse(service.IsAvailable(null));
        assertFalse(service.Show(null));
        service.Load(banner);
        assertTrue(service.IsAvailable(null));
        // Once banner is loaded, a null id picks it, as the logged "show banner" confirms.
        assertTrue(service.Show(null));
        assertTrue(log.contains("show banner"));
    }

    @Test
    public void loadAndShowSkipBusyUnitsAfterResettingObsoleteOnes() {
        service.SetAdUnitIds(Arrays.asList(rewarded));
        Unit unit = unit(rewarded);
        unit.loading = true;
        service.Load(rewarded);
        unit.loading = false;
        unit.loaded = true;
        service.Load(rewarded);
        // Both Load calls only reset: a unit that is loading or already loaded gets no "load"
        // call.
        assertEquals(Arrays.asList("reset rewarded", "reset rewarded"), log);

        unit.showing = true;
        assertFalse(service.Show(rewarded));
        unit.showing = false;

        // An obsolete ad is reset before the checks, so it is loaded again and not shown.
        unit.obsolete = true;
        // obsolete is set again before each call, because the reset inside each call clears it.
        assertFalse(service.IsAvailable(rewarded));
        unit.obsolete = true;
        assertFalse(service.Show(rewarded));
        unit.obsolete = true;
        service.Load(rewarded);
        // After the reset the unit counts as unloaded, so Load goes through.
        assertEquals("load rewarded", log.get(log.size() - 1));
    }
}
