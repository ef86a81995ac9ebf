/*
 * Sends one JSON request body through a Connection, which supplies an HttpURLConnection for each
 * address index and validates the response. The request can run on the calling thread (Sync,
 * SyncWithoutValidation) or on a background thread (Start) that reports to a Listener. Data builds
 * the body once, when the request is constructed. SendRequest walks the address indices. A timeout
 * either uses up the retry budget or is thrown. Any other I/O error moves on to the next address.
 * Once the addresses run out, the walk starts over from index 0 only if the last attempt timed
 * out. Cancel interrupts the thread, and the loop then ends with InterruptedIOException.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

@Keep
public class Request
{
    /**
     * Used by both the synchronous calls and the Start thread, for building each connection and
     * for validation.
     */
    @NonNull
    private final Connection asConnection;
    /**
     * Fixed in the constructor, so later changes to the Data object or to the shared defaults do
     * not affect this request.
     */
    @NonNull
    private final String requestString;
    @Nullable
    private Listener listener = null;
    @Nullable
    private Thread thread = null;
    /**
     * Kept between sends and not reset after a success, so the next send begins at the address
     * that last answered.
     */
    private int index = 0;
    //-1 means unlimited retries on timeout
    private int retryCount = -1;
    @NonNull
    private final Object listenerLock = new Object();

    @Keep
    public enum ECode
    {
        TIMEOUT(0),
        NO_INTERNET(1),
        CANNOT_CONNECT(2),
        UNRESOLVED_HOST(3),
        UNKNOWN(4),
        ;

        private final int value;

        ECode(final int newValue)
        {
            value = newValue;
        }

        public int asInt() { return value; }
    }

    @Keep
    public static class Data
    {
        /**
         * Shared by every Data instance, and merged into the body by Build when addDefaults is
         * set.
         */
        @NonNull
        public static JSONObject _defaultData = new JSONObject();
        @NonNull
        private JSONObject data;
        private boolean addDefaults = true;
        @Nullable
        private String rawData = null;

        /**
         * A null argument gives empty defaults; otherwise the defaults become the result of
         * Utils.JSONCopy.
         */
        public static void ResetDefaultData(@Nullable final JSONObject newDefaultData)
        {
            if(newDefaultData == null)
            {
                _defaultData = new JSONObject();
            }
            else
            {
                _defaultData = Utils.JSONCopy(newDefaultData);
            }
        }

        /**
         * Merges the new fields into the existing defaults through JSONExtend, unlike
         * ResetDefaultData, which replaces them.
         */
        public static void ApplyDefaultData(@NonNull final JSONObject newDefaultData)
        {
            _defaultData = Utils.JSONExtend(_defaultData, newDefaultData, true);
        }

        @Keep
        public Data()
        {
            data = new JSONObject();
        }

        @Keep
        public Data(@NonNull final String newRawData)
        {
            data = new JSONObject();
            rawData = newRawData;
        }

        @Keep
        public Data(@NonNull final JSONObject newData)
        {
            data = newData;
        }

        @Keep
        public Data(@NonNull final JSONObject newData,
                final boolean newAddDefaults)
        {
            data = newData;
            addDefaults = newAddDefaults;
        }

        @Keep
        public void SetData(@Nullable final JSONObject newData)
        {
            data = newData == null ? new JSONObject() : newData;
        }

        @Keep
        public void SetRawData(@Nullable final String newRawData)
        {
            rawData = newRawData;
        }

        @Keep
        public void SetAddDefaults(final boolean newAddDefaults)
        {
            addDefaults = newAddDefaults;
        }

        /**
         * A raw string takes priority over everything else: Data("x") builds "x" whatever the
         * defaults hold. Otherwise the data object is merged with the defaults, or serialized
         * alone when addDefaults is false.
         */
        @CheckResult
        @Keep
        @NonNull
        public String Build()
        {
            String result = rawData;
            if(result == null)
            {
                if(addDefaults)
                {
                    result = Utils.JSONExtend(_defaultData, data).toString();
                }
                else
                {
                    result = data.toString();
                }
            }
            return result;
        }
    }

    @Keep
    public Request(
            @NonNull final Data newData,
            @NonNull final Connection newAsConnection)
    {
        asConnection = newAsConnection;
        requestString = newData.Build();
    }

    /**
     * Start invokes these on its own thread while holding listenerLock; every default does
     * nothing.
     */
    @Keep
    public static class Listener
    {
        /**
         notifications will no longer be sent
         by this point
         \param error
         */
        public void OnRequestFailed(@NonNull final Error error)
        {
        }

        public void OnRequestCanceled()
        {
        }

        /**
         *
         * @return Should return true if further processing has to be executed
         */
        public boolean OnResponseReceived(@NonNull final Pair<String, String> response)
        {
            // Returning false makes Start stop without validating and without any further
            // callback.
            return true;
        }

        public void OnResponseValidated(@NonNull final String response)
        {
        }

        public void OnResponseValidationFailed(@NonNull final Pair<String, String> response)
        {
        }
    }

    /**
     * Start clears the listener after a failure or a cancel, so a new one has to be set before
     * notifications resume.
     */
    @Keep
    public void SetListener(@Nullable final Listener newListener)
    {
        synchronized(listenerLock)
        {
            listener = newListener;
        }
    }

    /**
     * Read on each timeout inside SendRequest, so a change affects the attempts still to come.
     */
    @Keep
    public void SetRetryCount(final int newRetryCount)
    {
        retryCount = newRetryCount;
    }

    /**
     * Sends request and validates the response content.
     * Returns downloaded data.
     * @return string with downloaded data or null if transfer and/or validation failed
     * returned data is relative to whatever was returned by server at the time
     */
    @CheckResult
    @Keep
    @Nullable
    public String Sync()
    {
        // A transfer failure returns before Validate, so Validate only ever sees a received
        // response.
        final Pair<String, String> response = SyncWithoutValidation();
        if(response == null)
        {
            return null;
        }

        return asConnection.Validate(response);
    }

    /**
     * Sends request and does NOT validate a response.
     * @return response body and content hash, or null if transfer failed
     * returned data is relative to whatever was returned by server at the time
     */
    @CheckResult
    @Keep
    @Nullable
    public Pair<String, String> SyncWithoutValidation()
    {
        // Timeouts, cancellation and other I/O errors all collapse into null, so the caller cannot
        // tell them apart.
        try
        {
            return SendRequest();
        }
         catch(IOException ignored)
        {
        }

        return null;
    }

    @Keep
    public void Start()
    {
        // Each call creates a new thread and overwrites the field, so Cancel reaches only the
        // latest one.
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                Pair<String, String> response;
                try
                {
                    response = SendRequest();
                }
                catch(SocketTimeoutException exception)
                {
                    // SocketTimeoutException extends InterruptedIOException, so this catch has to
                    // come first, or timeouts would be reported as cancellations.
                    synchronized(listenerLock)
                    {
                        if(listener != null)
                        {
                            listener.OnRequestFailed(new Error("Couldn't get response", exception));
                        }
                        // Clearing the listener ensures no further notification reaches it, as
                        // OnRequestFailed documents.
                        listener = null;
                    }
                    return;
                }
                catch(InterruptedIOException exception)
                {
                    synchronized(listenerLock)
                    {
                        if(listener != null)
                        {
                            listener.OnRequestCanceled();
                        }
                        listener = null;
                    }
                    return;
                }
                catch(IOException exception)
                {
                    synchronized(listenerLock)
                    {
                        if(listener != null)
                        {
                            listener.OnRequestFailed(new Error("Couldn't get response", exception));
                        }
                        listener = null;
                    }
                    return;
                }

                // The lock is held through validation and every callback, so the listener cannot
                // change between them.
                synchronized(listenerLock)
                {
                    if(listener == null)
                    {
                        return;
                    }

                    if(!listener.OnResponseReceived(response))
                    {
                        return;
                    }

                    final String parsedResponse = asConnection.Validate(response);
                    if(parsedResponse != null)
                    {
                        listener.OnResponseValidated(parsedResponse);
                    }
                    else
                    {
                        listener.OnResponseValidationFailed(response);
                    }
                }
            }
        });
        thread.start();
    }

    @Keep
    public void Cancel()
    {
        // Before Start the field is null, and Cancel then does nothing.
        final Thread currentThread = thread;
        if(currentThread == null)
        {
            return;
        }
        // SendRequest checks the interrupt flag only before each attempt, so an attempt already in
        // progress runs until it returns or fails.
        currentThread.interrupt();
    }

    /**
     * \return server response data and content hash as a pair
     * \throws SocketTimeoutException
     * \throws InterruptedIOException
     * \throws IOException
     */
    @CheckResult
    @NonNull
    private Pair<String, String> SendRequest() throws IOException
    {
        // A null connection means there is no address at that index.
        HttpURLConnection urlConnection = asConnection.BuildUrlConnection(requestString, index);

        // Thread.interrupted clears the flag as it reads it.
        while(!Thread.interrupted())
        {
            if(urlConnection == null)
            {
                throw new IOException("No addresses provided");
            }

            boolean connectionFailure = false;
            try
            {
                final int responseCode = urlConnection.getResponseCode();
                // A 504 is treated like a timeout, so it uses up the retry budget and can trigger
                // the restart from index 0.
                if(responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                {
                    throw new SocketTimeoutException("504 Gateway timeout");
                }

                final String response = Utils.InputStreamToString(urlConnection.getInputStream());

                // A missing header becomes an empty string, so the second element of the pair is
                // never null.
                String contentHash = urlConnection.getHeaderField("Content-Hash");
                if(contentHash == null)
                {
                    contentHash = "";
                }

                return Pair.create(response, contentHash);
            }
            catch(SocketTimeoutException exception)
            {
                if(retryCount == 0)
                {
                    throw exception;
                }

                if(retryCount > 0)
                {
                    --retryCount;
                }
                connectionFailure = true;
            }
            catch(IOException ignored)
            {
            }

            // Every failure, a timeout or any other I/O error, advances to the next address.
            ++index;

            urlConnection = asConnection.BuildUrlConnection(requestString, index);

            // Example with addresses 0 and 1: if 1 times out, index 2 gives null,
            // connectionFailure is true, and the walk restarts at 0. If 1 had failed with some
            // other I/O error, "No more addresses" is thrown instead.
            if(urlConnection == null)
            {
                if(!connectionFailure)
                {
                    //addresses ran out and the last one did not time out
                    throw new IOException("No more addresses");
                }

                //after a timeout start over from the first address
                index = 0;
                // If index 0 also gives null, the next pass throws "No addresses provided".
                urlConnection = asConnection.BuildUrlConnection(requestString, index);
            }
        }

        // Start maps this to OnRequestCanceled, while SyncWithoutValidation turns it into null.
        throw new InterruptedIOException("Canceled");
    }
}
