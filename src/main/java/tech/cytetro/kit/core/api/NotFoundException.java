/*
 * IOException that can keep a RetrofitError so its body can be parsed; getBodyAs returns null when
 * the exception was built without one.
 */
package tech.cytetro.kit.core.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.RetrofitError;

public class NotFoundException extends IOException {
    
    private @Nullable RetrofitError error;

    public NotFoundException() {
    }

    public NotFoundException(@NonNull RetrofitError ex) {
        // The cause is the RetrofitError's own cause, not the RetrofitError itself.
        super(ex.getCause());
        error = ex;
    }

    @Nullable
    public Object getBodyAs(@NonNull Type type) {
        return (error != null) ? error.getBodyAs(type) : null;
    }
}
