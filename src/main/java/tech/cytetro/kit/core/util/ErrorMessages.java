/*
 * Maps a Throwable to a user-facing string resource, testing for timeouts, socket failures,
 * unknown hosts, parse or Retrofit errors and other IOExceptions in that order, then falling back
 * to the caller's default or a generic message.
 */
package tech.cytetro.kit.core.util;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit.RetrofitError;

import tech.cytetro.kit.R;

public class ErrorMessages {

    private final Context context;

    public ErrorMessages(Context context) {
        this.context = context;
    }

    private static boolean isTimeout(@Nullable Throwable throwable) {
        if (throwable == null) {
            return false;
        }

        if (throwable instanceof SocketTimeoutException) {
            return true;
        }

        // Walks the cause chain recursively and stops at null or at a throwable that is its own
        // cause, so a timeout wrapped in another exception still counts.
        final Throwable cause = throwable.getCause();
        if (cause == throwable) {
            return false;
        }

        return isTimeout(cause);
    }


    public String getErrorMessage(Throwable e, @Nullable String defaultMessage) {
        // Order matters: SocketTimeoutException, SocketException and UnknownHostException are all
        // IOExceptions, so they must be tested before the general IOException branch; only the
        // timeout test looks at causes.
        if (isTimeout(e)) {
            return context.getString(R.string.error_message_timeout);
        } else if (e instanceof SocketException) {
            return context.getString(R.string.error_message_connection_failed);
        } else if (e instanceof UnknownHostException) {
            return context.getString(R.string.error_message_network_offline);
        } else if (e instanceof JsonParseException || e instanceof RetrofitError) {
            return context.getString(R.string.error_message_parse_response);
        } else if (e instanceof IOException) {
            return context.getString(R.string.error_message_general_io);
        } else if (defaultMessage != null) {
            return defaultMessage;
        } else {
            return context.getString(R.string.error_message_default);
        }
    }

}
