/*
 * Reads an HTTP error response to decide whether a newer app version is available or required,
 * taking the response from a RetrofitError through fromError. ApiErrorEvent wraps one result and
 * prints both flags.
 */
package tech.cytetro.kit.core.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class ApiError {

    private boolean available;
    private boolean required;

    public ApiError(@NonNull Response response) {
        parseHeaders(response);
    }

    @Nullable
    public static ApiError fromError(@Nullable Throwable e) {
        // Only errors that carry an HTTP response can be read. A network failure with no response,
        // or any other throwable, gives null.
        if (e instanceof RetrofitError) {
            final Response response = ((RetrofitError) e).getResponse();
            return (response != null) ? new ApiError(response) : null;
        }

        return null;
    }

    public boolean getAvailable() {
        return available;
    }

    public boolean getRequired() {
        return required;
    }

    private void parseHeaders(@NonNull Response response) {
        // Status 501 sets both flags to true and skips the headers entirely.
        if (response.getStatus() == 501) {
            available = true;
            required = true;
        } else {
            for (Header header : response.getHeaders()) {
                if (header.getName() != null && header.getValue() != null) {
                    final boolean isMin = "IQ-APP-VERSION-MIN".equals(header.getName());
                    final boolean isLatest = "IQ-APP-VERSION-LATEST".equals(header.getName());

                    if (isMin || isLatest) {
                        // A non-numeric header value throws NumberFormatException out of the
                        // constructor. For example, 20057 gives 20057 % 10000 = 57, which is above
                        // 56, so the flags change, while 10040 gives 40 and leaves them as they
                        // were.
                        final int version = Integer.valueOf(header.getValue());
                        final int major = version % 10000;

                        if (major > 56) {
                            // Only the minimum-version header sets required, and once set it stays
                            // true for later headers. Either header sets available.
                            required = required || isMin;
                            available = true;
                        }
                    }
                }
            }
        }
    }

    public static class ApiErrorEvent {
        @NonNull
        private final ApiError status;

        public ApiErrorEvent(@NonNull ApiError status) {
            this.status = status;
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("available: %s, required: %s", status.getAvailable(), status.getRequired());
        }
    }
}
