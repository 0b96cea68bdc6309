/*
 * Builds the Retrofit api SearchService against the configured endpoint. It uses the Gson and HTTP
 * client from KitComponent, a NullSafeGsonConverter and an error handler that rewrites
 * RetrofitErrors into app exception types before callers see them.
 */
package tech.cytetro.kit.core.util;

import android.util.Log;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.ConversionException;

import tech.cytetro.kit.App;
import tech.cytetro.kit.KitComponent;
import tech.cytetro.kit.core.api.ApiNetworkException;
import tech.cytetro.kit.core.api.NotFoundException;
import tech.cytetro.kit.core.converter.NullSafeGsonConverter;

public class ApiFactory {

    public static tech.cytetro.kit.core.api.SearchService createApi(KitComponent kitComponent) {
        // The endpoint is read from App's config each time createApi runs, so a changed endpoint
        // affects only adapters built afterwards.
        return createRestAdapterBuilder(kitComponent)
                .setEndpoint(App.getInstance().getConfig().getApiUrl())
                .build().create(tech.cytetro.kit.core.api.SearchService.class);
    }

    private static RestAdapter.Builder createRestAdapterBuilder(KitComponent kitComponent) {
        return new RestAdapter.Builder()
                .setConverter(new NullSafeGsonConverter(kitComponent.getGson()))
                .setLogLevel(createLogLevel())
                .setClient(kitComponent.getClient())
                .setErrorHandler(createErrorHandler());
    }

    private static RestAdapter.LogLevel createLogLevel() {
        if ("".equals("full")) {
            return RestAdapter.LogLevel.FULL;
        } else {
            return RestAdapter.LogLevel.BASIC;
        }
    }

    private static ErrorHandler createErrorHandler() {
        return new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                try {
                    // A conversion failure becomes ApiNetworkException wrapping the converter's
                    // own cause and an HTTP 404 becomes NotFoundException; every other status, or
                    // a failure with no response, is returned as the original RetrofitError.
                    final Throwable throwable = cause.getCause();
                    if (throwable instanceof ConversionException) {
                        return new ApiNetworkException(throwable.getCause());
                    } else if (cause.getResponse() != null) {
                        final int status = cause.getResponse().getStatus();
                        if (status == 404) {
                            return new NotFoundException(cause);
                        }
                        return cause;
                    } else {
                        return cause;
                    }
                } catch (final Exception ex) {
                    Log.e("ApiFactory", "error in error handler" + ex);
                    return cause;
                }
            }
        };
    }

}
