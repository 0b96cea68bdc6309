/*
 * OkHttp interceptor that, for requests aimed at the configured API URL, adds the IQ-* headers and
 * rewrites JSON event-log bodies as form data; other requests pass through unchanged. intercept
 * checks the URL against App's configuration and builds headers from device info, the last known
 * location, the locale, App's age and gender, and the current time. If the request is a JSON
 * request to /log/events, it parses the body into an EventList and reposts it form-encoded. App
 * must be initialised before any request passes through, because getInstance throws otherwise.
 */
package tech.cytetro.kit.core.api;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okio.Buffer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.mime.FormUrlEncodedTypedOutput;

import tech.cytetro.kit.App;
import tech.cytetro.kit.KitConfiguration;
import tech.cytetro.kit.core.util.DeviceInfo;
import tech.cytetro.kit.core.util.LocationUtils;
import tech.cytetro.kit.core.util.StringUtils;
import tech.cytetro.kit.core.model.EventList;

public class ApiRequestInterceptor implements Interceptor {

    private static final String TAG = "ApiRequestInterceptor";

    private static char[] symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456879".toCharArray();

    private final DateTimeFormatter dateFormatter;
    private final Locale locale;

    private final Context context;
    private final Gson gson;
    private final DeviceInfo deviceInfo;

    private final SecureRandom secureRandom = new SecureRandom();
    private final Random random = new Random();
    private int counter = 0;

    public ApiRequestInterceptor(@NonNull Context context, DeviceInfo deviceInfo, Gson gson) {

        this.context = context;
        // The locale is read once here, so later locale changes do not reach IQ-LOCALE.
        this.locale = context.getResources().getConfiguration().locale;
        // Joda's ISO ordinal format gives the year, the day of the year, the time and the offset,
        // with no milliseconds.
        this.dateFormatter = ISODateTimeFormat.ordinalDateTimeNoMillis();
        this.deviceInfo = deviceInfo;
        this.gson = gson;

    }

    /**
     * Writes the body into an okio Buffer and decodes it as UTF-8. A null body gives null, and an
     * IOException is logged and also gives null.
     */
    private static String readBody(@Nullable RequestBody body) {
        if (body == null) {
            return null;
        }

        Buffer buffer = new Buffer();
        String ret = null;

        try {
            body.writeTo(buffer);
            ret = buffer.readUtf8();
        } catch (IOException e) {
            Log.e(TAG, "error getting request body" + e);
        }

        return ret;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();


        // add headers conditionally
        if (isApiRequest(request)) {

            Request.Builder requestWithHeaders = request.newBuilder();

            Map<String, String> headers = buildHeaders(request);

            for (String key : headers.keySet()) {
                // addHeader appends, so a header already on the request is kept alongside the new
                // one.
                requestWithHeaders.addHeader(key, headers.get(key));
            }

            EventList obj = parseEventList(request);

            if (obj != null) {
                // FormSerializer may return null, and then the JSON body is kept.
                FormUrlEncodedTypedOutput body = FormSerializer.toFormBody(obj);

                if (body != null) {
                    Log.d(TAG, "converting body to form url encoded format");
                    MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
                    // The original JSON body's length is used only as a starting capacity; the
                    // stream grows if the form body is larger.
                    ByteArrayOutputStream os = new ByteArrayOutputStream((int) request.body().contentLength());

                    body.writeTo(os);

                    String bodyString = os.toString("UTF-8");

                    RequestBody formBody = RequestBody.create(mediaType, bodyString);

                    // The new form body replaces the JSON one and makes the request a POST.
                    requestWithHeaders.post(formBody);
                }
            }

            request = requestWithHeaders.build();

        }

        return chain.proceed(request);
    }

    private EventList parseEventList(Request request) {
        RequestBody body = request.body();

        if (body == null) {
            return null;
        }

        MediaType type = body.contentType();

        // Only JSON bodies are considered, and the body is parsed only when the path is exactly
        // /log/events.
        if (!type.toString().contains("application/json")) {
            return null;
        }

        Log.d(TAG, "path: " + request.url().getPath());

        String requestBody = readBody(request.body());

        if (request.url().getPath().equals("/log/events")) {
            return gson.fromJson(requestBody, EventList.class);

        }

        return null;
    }

    private boolean isApiRequest(Request request) {
        String apiUrl = getApiConfig().getApiUrl();
        String requestUrl = request.urlString();

        return requestUrl.contains(apiUrl);
    }

    private KitConfiguration getApiConfig() {
        return App.getInstance().getConfig();
    }

    private Map<String, String> buildHeaders(Request request) {
        Map<String, String> map = new HashMap();
        Location location = LocationUtils.getLastKnownLocation(context);
        App app = App.getInstance();
        DateTime now = DateTime.now();

        // IQ-API-VERSION is sent only when the request has no Version-Check header or that header
        // is empty.
        if (StringUtils.isNullOrEmpty(request.header("Version-Check"))) {
            map.put("IQ-API-VERSION", KitConfiguration.getSdkVersion());
        }

        map.put("IQ-APP-ID", getApiConfig().getAppId());
        map.put("IQ-APP-VERSION", Integer.toString(deviceInfo.getVersionCode()));
        map.put("IQ-DEVICE-ID", deviceInfo.getAndroidId());
        map.put("IQ-DEVICE-TYPE", "Android");

        // Latitude and longitude are sent only when a last known location exists.
        if (location != null) {
            map.put("IQ-LAT", Double.toString(location.getLatitude()));
            map.put("IQ-LONG", Double.toString(location.getLongitude()));
        }

        map.put("IQ-LOCALE", locale.toString());
        map.put("IQ-META-AGE", app.getAge() == null ? null : app.getAge().toString());
        map.put("IQ-META-GENDER", app.getGender());
        map.put("IQ-ISO-DATE", dateFormatter.print(now));
        map.put("IQ-OS", "Android");
        map.put("IQ-PLATFORM", "Android");

        // missing values are sent as empty strings
        for (String key : map.keySet()) {
            if (map.get(key) == null) {
                // Putting a value under a key already in the map is not a structural change, so
                // the loop over keySet keeps going.
                map.put(key, "");
            }
        }

        Log.d(TAG, "request HEADERS: " + map);

        return map;
    }

}
