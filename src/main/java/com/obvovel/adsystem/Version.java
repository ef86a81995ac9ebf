/*
 * Holds the library version parts, and GetVersion joins them as major.minor.patch-prerelease,
 * giving 5.2.0-alpha.14.
 */
package com.obvovel.adsystem;

public class Version
{
    private static final String VERSION_MAJOR = "5";
    private static final String VERSION_MINOR = "2";
    private static final String VERSION_PATCH = "0";
    private static final String VERSION_PRERELEASE = "alpha.14";

    public static String GetVersion()
    {
        return VERSION_MAJOR + '.' + VERSION_MINOR + '.' + VERSION_PATCH + '-' + VERSION_PRERELEASE;
    }
}
