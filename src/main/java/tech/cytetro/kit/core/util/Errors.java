/*
 * Turns a Throwable into a user-facing title and message taken from string resources, choosing the
 * message by checking the error's type in a fixed order and falling back to a caller string or a
 * default.
 */
package tech.cytetro.kit.core.util;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import tech.cytetro.kit.R;

public class Errors {

    private final Context mContext;

    public Errors(Context context) {
        mContext = context;
    }

    /**
     * Walks the cause chain recursively, stopping at null or at a throwable that is its own cause,
     * so a wrapped timeout is still found.
     */
    private static boolean isCausedByTimeout(@Nullable Throwable error) {
        if (error == null) {
            return false;
        }

        if (error instanceof SocketTimeoutException) {
            return true;
        }

        Throwable cause = error.getCause();
        if (cause == error) {
            return false;
        }

        return isCausedByTimeout(cause);
    }

    /**
     * The error is ignored; every error gets the same generic title.
     */
    public String getTitle(Throwable error) {
        return mContext.getString(R.string.error);
    }

    public String getMessage(Throwable error) {
        return getMessage(error, null);
    }

    public String getMessage(Throwable error, @Nullable String fallback) {
        // Checked first because it also inspects causes, so a wrapped timeout wins over the type
        // checks below.
        if (isCausedByTimeout(error)) {
            return mContext.getString(R.string.error_message_timeout);
        }
        if (error instanceof SocketException) {
            return mContext.getString(R.string.error_message_connection_failed);
        }
        // UnknownHostException and SocketException are IOException subtypes, so they must be
        // tested before the general I/O branch.
        if (error instanceof UnknownHostException) {
            return mContext.getString(R.string.error_message_network_offline);
        }
        if (error instanceof JsonParseException) {
            return mContext.getString(R.string.error_message_parse_response);
        }
        if (error instanceof IOException) {
            return mContext.getString(R.string.error_message_general_io);
        }
        // The fallback is only reached for errors that match none of the network or parse cases
        // above.
        if (fallback != null) {
            return fallback;
        }

        return mContext.getString(R.string.error_message_default);
    }
}
