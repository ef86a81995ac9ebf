package com.obvovel.adsystem;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * A deep copy: nothing in the result is shared with the source.
     */
    @NonNull
    public static JSONObject JSONCopy(@NonNull final JSONObject source)
    {
        try
        {
            return new JSONObject(source.toString());
        }
        catch(JSONException exception)
        {
            throw new IllegalArgumentException(exception);
        }
    }

    @NonNull
    public static JSONObject JSONExtend(@NonNull final JSONObject a, @NonNull final JSONObject b)
    {
        return JSONExtend(a, b, false);
    }

    /**
     * A new object with a's keys, then b's over them; neither argument changes. With deep set, an
     * object value present in both is merged the same way instead of replaced.
     */
    @NonNull
    public static JSONObject JSONExtend(@NonNull final JSONObject a, @NonNull final JSONObject b, final boolean deep)
    {
        final JSONObject result = JSONCopy(a);
        final JSONObject extension = JSONCopy(b);
        try
        {
            for(final Iterator<String> keys = extension.keys(); keys.hasNext(); )
            {
                final String key = keys.next();
                Object value = extension.opt(key);
                final Object current = result.opt(key);
                if(deep && value instanceof JSONObject && current instanceof JSONObject)
                {
                    value = JSONExtend((JSONObject)current, (JSONObject)value, true);
                }
                result.put(key, value);
            }
        }
        catch(JSONException exception)
        {
            throw new IllegalArgumentException(exception);
        }
        return result;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    @NonNull
    public static String InputStreamToString(@NonNull final InputStream inputStream) throws IOException
    {
        try(InputStream stream = inputStream)
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while((count = stream.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
