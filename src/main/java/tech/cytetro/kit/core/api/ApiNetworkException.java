/*
 * IOException type for network failures that can wrap the underlying cause.
 */
package tech.cytetro.kit.core.api;

import java.io.IOException;

public class ApiNetworkException extends IOException {
    public ApiNetworkException() {
    }

    public ApiNetworkException(Throwable ex) {
        super(ex);
    }
}
