/*
 * Keeps a map of ad units keyed by id and routes load, show, availability and reward queries to
 * them; the subclass creates each unit through CreateAdUnit. The map is locked on itself only long
 * enough to read, copy or change it. Work on a unit then runs under that unit's own monitor, so
 * different units can proceed on separate threads. SetAdUnitIds brings the map in line with an id
 * list, keeping existing units and creating only the new ones. With a null id, Show and
 * IsAvailable pick the first loaded unit in the map's iteration order.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class AdUnitsService
{
    /**
     * Public, but every method here synchronizes on this map, so outside code touching it directly
     * has to do the same.
     */
    @NonNull
    public final Map<AdUnitId, AdUnit> adUnits = new HashMap<>();

    public void Load(@Nullable final AdUnitId targetAdUnit)
    {
        AdUnit adUnit;

        //limiting scope of the lock
        synchronized(adUnits)
        {
            adUnit = adUnits.get(targetAdUnit);
        }

        //having one ad unit locked and another gives threads concurrency
        if(adUnit != null)
        {
            synchronized(adUnit)
            {
                // The reset runs before the state checks, so they see the unit as it is after any
                // reset.
                adUnit.ResetIfObsolete();

                // Skips units that are already loaded or loading, so repeated Load calls don't
                // start duplicate loads.
                if(!adUnit.IsLoaded() && !adUnit.IsLoading())
                {
                    adUnit.Load();
                }
            }
        }
    }

    public boolean Show(@Nullable final AdUnitId targetAdUnit)
    {
        Map<AdUnitId, AdUnit> currentAdUnits;
        //limiting scope of the lock
        synchronized(adUnits)
        {
            // The copy lets the scan and the show below run without holding the map lock.
            currentAdUnits = new HashMap<>(adUnits);
        }

        AdUnit adUnit = null;
        if(targetAdUnit == null)
        {
            // HashMap iteration order is unspecified, so with several loaded units the one chosen
            // is not predictable.
            for(final AdUnit currentAdUnit : currentAdUnits.values())
            {
                if(currentAdUnit.IsLoaded())
                {
                    adUnit = currentAdUnit;
                    break;
                }
            }
        }
        else
        {
            adUnit = currentAdUnits.get(targetAdUnit);
        }

        boolean result = false;

        if(adUnit != null)
        {
            //having one ad unit locked and another gives threads concurrency
            synchronized(adUnit)
            {
                adUnit.ResetIfObsolete();

                // The result stays false for a unit that isn't loaded or is already showing.
                if(adUnit.IsLoaded() && !adUnit.IsShowing())
                {
                    result = adUnit.Show();
                }
            }
        }

        return result;
    }

    public boolean IsAvailable(@Nullable final AdUnitId targetAdUnit)
    {
        Map<AdUnitId, AdUnit> currentAdUnits;
        //limiting scope of the lock
        synchronized(adUnits)
        {
            currentAdUnits = new HashMap<>(adUnits);
        }

        AdUnit adUnit = null;
        if(targetAdUnit == null)
        {
            for(final AdUnit currentAdUnit : currentAdUnits.values())
            {
                if(currentAdUnit.IsLoaded())
                {
                    adUnit = currentAdUnit;
                    break;
                }
            }
        }
        else
        {
            adUnit = currentAdUnits.get(targetAdUnit);
        }

        if(adUnit != null)
        {
            // Unlike Show, this step does not lock the unit and relies on AdUnit implementations
            // being thread safe.
            adUnit.ResetIfObsolete();
        }

        return adUnit != null && adUnit.IsLoaded();
    }

    public void OnPlayerIdChanged(@Nullable final String playerId)
    {
        synchronized(adUnits)
        {
            for(final AdUnit adUnit : adUnits.values())
            {
                // Runs under the map lock, so SetAdUnitIds cannot add or remove units during this
                // loop.
                adUnit.SetPlayerId(playerId);
            }
        }
    }

    public void SetAdUnitIds(@NonNull final List<AdUnitId> adUnitIds)
    {
        synchronized(adUnits)
        {
            // Drops every unit whose id is missing from the new list.
            for(final Iterator<Map.Entry<AdUnitId, AdUnit>> it = adUnits.entrySet().iterator(); it.hasNext(); )
            {
                final Map.Entry<AdUnitId, AdUnit> entry = it.next();
                if(!adUnitIds.contains(entry.getKey()))
                {
                    it.remove();
                }
            }

            for(final AdUnitId adUnitId : adUnitIds)
            {
                // An existing unit keeps its state, and an id listed twice creates only one unit.
                if(adUnits.containsKey(adUnitId))
                {
                    continue;
                }

                adUnits.put(adUnitId, CreateAdUnit(adUnitId));
            }
        }
    }

    @Nullable
    public String GetRewardCurrency(@Nullable final AdUnitId adUnitId)
    {
        final AdUnit adUnit;
        synchronized(adUnits)
        {
            adUnit = adUnits.get(adUnitId);
        }

        String result = null;
        if(adUnit != null)
        {
            result = adUnit.GetRewardCurrency();
        }
        return result;
    }

    public float GetRewardAmount(@Nullable final AdUnitId adUnitId)
    {
        final AdUnit adUnit;
        synchronized(adUnits)
        {
            adUnit = adUnits.get(adUnitId);
        }

        // Zero when no unit has this id.
        float result = 0;
        if(adUnit != null)
        {
            result = adUnit.GetRewardAmount();
        }
        return result;
    }

    /**
     * Called while the adUnits lock is held, so map access from other threads waits until it
     * returns.
     */
    public abstract AdUnit CreateAdUnit(@NonNull final AdUnitId adUnitId);

    @NonNull
    public Map<AdUnitId, AdUnit> GetAdUnits()
    {
        synchronized(adUnits)
        {
            // A shallow snapshot: the map is new, but the AdUnit objects are the same instances.
            return new HashMap<>(adUnits);
        }
    }

    @NonNull
    public ArrayList<AdUnitId> GetAllAdUnitIds()
    {
        final ArrayList<AdUnitId> result = new ArrayList<>();
        synchronized(adUnits)
        {
            result.addAll(adUnits.keySet());
        }
        return result;
    }

    @NonNull
    public JSONArray GetAllAdUnitIdsJson()
    {
        final JSONArray result = new JSONArray();
        synchronized(adUnits)
        {
            for(final AdUnitId id : adUnits.keySet())
            {
                // Ids are stored as their toString form.
                result.put(id.toString());
            }
        }
        return result;
    }

    //all implementations of its methods must be thread safe
    public interface AdUnit
    {
        void ResetIfObsolete();
        void Load();
        boolean Show();
        void SetPlayerId(@Nullable final String playerId);

        boolean IsLoaded();
        boolean IsLoading();
        boolean IsShowing();
        AdUnitId GetId();
        @Nullable
        String GetRewardCurrency();
        float GetRewardAmount();
    }
}
