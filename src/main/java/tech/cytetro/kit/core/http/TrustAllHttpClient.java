/*
 * Configures an OkHttp client in its constructor with a disk response cache, connect/read/write
 * timeouts, a cookie manager backed by the given CookieStore, ApiRequestInterceptor and a socket
 * factory from a new TLS context. Every request sent through this client therefore carries stored
 * cookies and passes through the interceptor.
 */
package tech.cytetro.kit.core.http;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import tech.cytetro.kit.core.api.ApiRequestInterceptor;
import tech.cytetro.kit.core.util.DeviceInfo;

/**
 * Http Client{@link com.squareup.okhttp.OkHttpClient} with a disk cache, timeouts, a cookie store
 * and the API request interceptor.
 */
public class TrustAllHttpClient extends OkHttpClient {

    public TrustAllHttpClient(Context context,
                              CookieStore cookieStore,
                              Gson gson,
                              DeviceInfo deviceInfo) {
        // The cache sits under the app's cache directory with a limit of 100 × 1024 × 1024 =
        // 104,857,600 bytes.
        setCache(new Cache(new File(context.getCacheDir(), "okhttp-cache"), 100L * 1024L * 1024L));
        setConnectTimeout(1, TimeUnit.MINUTES);
        setReadTimeout(30, TimeUnit.SECONDS);
        setWriteTimeout(30, TimeUnit.SECONDS);
        // ACCEPT_ALL stores every cookie a server sends into the supplied store, whatever its
        // domain.
        setCookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));

        final ApiRequestInterceptor apiRequestInterceptor
                = new ApiRequestInterceptor(context, deviceInfo, gson);
        // It is registered as an application interceptor, so it sees each call once, before cache
        // and network handling.
        interceptors().add(apiRequestInterceptor);

        setSslSocketFactory(createSslContext().getSocketFactory());
    }

    /**
     * Builds a TLS SSLContext with default key managers and a fresh SecureRandom; on a
     * GeneralSecurityException it logs and returns null.
     */
    private SSLContext createSslContext() {
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");
            // null trust managers select the platform's default certificate validation
            context.init(null, null, new SecureRandom());
        } catch (GeneralSecurityException e) {
            Log.e("HttpClient", "error initialising SSLContext"+e);
        }
        return context;
    }
}
