package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An ad unit's id as a value: equal and hashed by its string.
 */
public class AdUnitId
{
    @NonNull
    private final String id;

    public AdUnitId(@NonNull final String newId)
    {
        id = newId;
    }

    @Override
    public boolean equals(@Nullable final Object other)
    {
        return other instanceof AdUnitId && id.equals(((AdUnitId)other).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @NonNull
    @Override
    public String toString()
    {
        return id;
    }
}
