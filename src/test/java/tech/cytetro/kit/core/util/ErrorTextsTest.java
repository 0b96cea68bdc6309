/*
 * Checks how failures become texts shown to users. ErrorMessages from KitComponent and Errors from
 * IQKitComponent get the same throwables and must give the same text. Two ApiError types are built
 * from Retrofit HTTP failures whose bodies go through NullSafeGsonConverter with the component's
 * Gson: core.model.ApiError maps error codes and details to strings, and core.api.ApiError reads
 * version headers into available and required flags. setUp starts both components because Errors
 * comes from IQKitComponent.
 */
package tech.cytetro.kit.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import tech.cytetro.kit.IQKitComponent;
import tech.cytetro.kit.KitComponent;
import tech.cytetro.kit.TestKit;
import tech.cytetro.kit.core.api.NotFoundException;
import tech.cytetro.kit.core.converter.NullSafeGsonConverter;
import tech.cytetro.kit.core.model.ApiError;

@RunWith(RobolectricTestRunner.class)
public class ErrorTextsTest {

    private static final String PARSE = "The server sent a response that could not be read.";
    private static final String DEFAULT = "Something went wrong. Please try again.";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestKit.init("http://127.0.0.1:1/");
        // TestKit.init does not start IQKitComponent, so it is started here for the Errors
        // instance.
        IQKitComponent.init(context);
    }

    @Test
    public void messagesForEachKindOfFailure() {
        final ErrorMessages messages = KitComponent.getInstance().getErrorMessages();
        final Errors errors = IQKitComponent.instance().getErrors();
        // Its cause is itself; the expected DEFAULT text shows the cause search ends instead of
        // looping.
        final Exception selfCaused = new Exception() {
            @Override
            public synchronized Throwable getCause() {
                return this;
            }
        };
        // The timeout sits two wrappers deep, and its timeout text shows causes are searched
        // through nested exceptions.
        final Throwable[] failures = {new RuntimeException(new IOException(new SocketTimeoutException())),
                new SocketException(), new UnknownHostException(), new JsonParseException("x"), new IOException(),
                new IllegalStateException(), selfCaused};
        final String[] texts = {"The server took too long to respond. Please try again.",
                "Could not connect to the server. Please try again.",
                "You appear to be offline. Please check your internet connection.", PARSE,
                "A network error occurred. Please try again.", DEFAULT, DEFAULT};
        // Each failure pairs with the text at the same index; IllegalStateException has no
        // specific text and gets DEFAULT.
        for (int i = 0; i < failures.length; i++) {
            assertEquals(texts[i], messages.getErrorMessage(failures[i], null));
            assertEquals(texts[i], errors.getMessage(failures[i]));
        }
        // An unexpected RetrofitError counts as a response that could not be read.
        assertEquals(PARSE, messages.getErrorMessage(RetrofitError.unexpectedError("http://x/", new Exception()), null));
        // A non-null fallback replaces DEFAULT when no specific text applies.
        assertEquals("fallback", messages.getErrorMessage(new IllegalStateException(), "fallback"));
        assertEquals("fallback", errors.getMessage(new IllegalStateException(), "fallback"));
        assertEquals("Error", errors.getTitle(new IOException()));
    }

    /** A failed call as Retrofit reports it, with the converter ApiFactory gives the service. */
    private static RetrofitError httpError(int status, String body, Header... headers) {
        // The body is labelled JSON whatever its text, so a body such as "<html>" reaches the
        // converter unchanged.
        final Response response = new Response("http://127.0.0.1:1/search/image", status, "", Arrays.asList(headers),
                new TypedByteArray("application/json", body.getBytes()));
        return RetrofitError.httpError(response.getUrl(), response,
                new NullSafeGsonConverter(KitComponent.getInstance().getGson()), Object.class);
    }

    private String errorString(String body) {
        // All errorString cases use status 400, so only the body varies.
        return ApiError.fromError(httpError(400, body)).getErrorString(context);
    }

    @Test
    public void apiErrorBodiesToTexts() {
        final NotFoundException notFound = new NotFoundException(httpError(404, "{\"code\":\"E_NOT_FOUND\"}"));
        // A 404 wrapped in NotFoundException still yields an ApiError, and code E_NOT_FOUND gives
        // "Nothing was found."
        assertEquals("Nothing was found.", ApiError.fromError(notFound).getErrorString(context));
        // A string in details picks the text: INVALID with NOT_EMAIL gives the email message.
        assertEquals("The email address is not valid.", errorString("{\"code\":\"INVALID\",\"details\":\"NOT_EMAIL\"}"));
        // An unknown code with no details comes back as the raw code.
        assertEquals("X_NEW", errorString("{\"code\":\"X_NEW\"}"));
        // A details list is mapped entry by entry and joined with commas, and unknown entries stay
        // raw.
        assertEquals("The password is too short.,X_NEW",
                errorString("{\"code\":\"E\",\"details\":[\"V_PASSWORD_TOO_SHORT\",\"X_NEW\"]}"));
        // A map of fields: lists and strings in order, other values skipped.
        assertEquals(Arrays.asList("The email address is not valid.", "This email address is already in use.",
                "The passwords do not match."), ApiError.fromError(httpError(400, "{\"code\":\"E\",\"details\":"
                + "{\"email\":[\"NOT_EMAIL\",\"NOT_UNIQUE\"],\"age\":3,\"password\":\"V_PASSWORDS_NOT_MATCHED\"}}"))
                .getErrors(context));
        // A numeric details value gives an empty string.
        assertEquals("", errorString("{\"code\":\"E\",\"details\":3}"));
        // "{}" parses but has no code, so isError is false.
        assertFalse(ApiError.fromError(httpError(400, "{}")).isError());
        // A body that is not JSON gives null instead of an exception.
        assertNull(ApiError.fromError(httpError(500, "<html>")));
        assertNull(ApiError.fromError(new IOException()));
    }

    private static tech.cytetro.kit.core.api.ApiError versions(int status, Header... headers) {
        return tech.cytetro.kit.core.api.ApiError.fromError(httpError(status, "", headers));
    }

    @Test
    public void apiVersionStatus() {
        // Status 501 alone marks an update both required and available, with no headers needed.
        assertTrue(versions(501).getRequired() && versions(501).getAvailable());
        final tech.cytetro.kit.core.api.ApiError latest = versions(400, new Header("IQ-APP-VERSION-LATEST", "57"));
        // A LATEST header of 57 marks an update available but not required.
        assertTrue(latest.getAvailable());
        assertFalse(latest.getRequired());
        // The header with null name and value is passed over; the MIN header still marks the
        // update required.
        assertTrue(versions(400, new Header("IQ-APP-VERSION-MIN", "57"), new Header(null, null)).getRequired());
        final tech.cytetro.kit.core.api.ApiError current = versions(400, new Header("IQ-APP-VERSION-MIN", "56"));
        // A minimum of 56 sets neither flag, while 57 above sets required.
        assertFalse(current.getAvailable() || current.getRequired());
        assertEquals("available: false, required: false",
                new tech.cytetro.kit.core.api.ApiError.ApiErrorEvent(current).toString());
        // A network error has no response to read, so no version status results.
        assertNull(tech.cytetro.kit.core.api.ApiError.fromError(RetrofitError.networkError("http://x/", new IOException())));
        assertNull(tech.cytetro.kit.core.api.ApiError.fromError(new IOException()));
    }
}
