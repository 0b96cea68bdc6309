/*
 * Retrofit Gson converter that delegates parsing to GsonConverter and turns any exception into a
 * null result, so callers must treat null as a failed conversion.
 */
package tech.cytetro.kit.core.converter;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

/**
 * GSON Converter which will not throw on an error, and simply returns null instead.
 */
public class NullSafeGsonConverter extends GsonConverter {

    public NullSafeGsonConverter(Gson gson) {
        super(gson);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) {
        try {
            return super.fromBody(body, type);
        } catch (Exception e) {
            // return null on error.
            return null;
        }
    }
}
