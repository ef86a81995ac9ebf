package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad system server's addresses, tried in order by index, and the check of its responses.
 */
@Keep
public class Connection
{
    @NonNull
    private final List<String> addresses;
    private final int timeout;

    /**
     * @param newAddresses server URLs, in the order they are tried
     * @param newTimeout connect and read timeout in milliseconds
     */
    @Keep
    public Connection(@NonNull final List<String> newAddresses, final int newTimeout)
    {
        addresses = new ArrayList<>(newAddresses);
        timeout = newTimeout;
    }

    /**
     * A GET of the index-th address carrying the request as its "request" query parameter, not yet
     * opened; null past the last address.
     */
    @Nullable
    public HttpURLConnection BuildUrlConnection(@NonNull final String request, final int index) throws IOException
    {
        if(index >= addresses.size())
        {
            return null;
        }
        final String address = addresses.get(index);
        final String url = address + (address.contains("?") ? '&' : '?') + "request=" +
                URLEncoder.encode(request, "UTF-8");
        final HttpURLConnection urlConnection = (HttpURLConnection)new URL(url).openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);
        return urlConnection;
    }

    /**
     * @return the body when the Content-Hash is the lowercase hex SHA-256 of its UTF-8 bytes, else
     * null
     */
    @Nullable
    public String Validate(@NonNull final Pair<String, String> response)
    {
        return Sha256Hex(response.first).equals(response.second) ? response.first : null;
    }

    @NonNull
    private static String Sha256Hex(@NonNull final String text)
    {
        try
        {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder result = new StringBuilder();
            for(final byte value : digest)
            {
                result.append(String.format("%02x", value));
            }
            return result.toString();
        }
        catch(NoSuchAlgorithmException exception)
        {
            throw new IllegalStateException(exception);
        }
    }
}
