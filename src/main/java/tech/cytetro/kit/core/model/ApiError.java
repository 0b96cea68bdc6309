/*
 * Turns the body of a failed network call into a code, message and details object, and resolves
 * its error codes into localized text. fromError parses the body of a NotFoundException or
 * RetrofitError. getErrors flattens the details into raw codes through getApiErrors and maps each
 * known code to a string resource through the static table. getErrorString joins the resolved
 * strings with commas. The code table is built once when the class loads and then wrapped as
 * unmodifiable, so every instance reads the same table.
 */
package tech.cytetro.kit.core.model;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;

import tech.cytetro.kit.R;
import tech.cytetro.kit.core.api.NotFoundException;

/**
 * Object representing an API error.
 */
public class ApiError {

    private static final String TAG = "ApiError";

    /**
     * Maps server error codes to string resource ids. Lookups are exact and case-sensitive, and a
     * code missing from this table is shown to the user as its raw text.
     */
    private static Map<String, Integer> sErrorMap;
    static {
        Map<String, Integer> errorMap = new HashMap<>();
        // Global
        errorMap.put("INVALID", R.string.api_invalid);
        errorMap.put("NOT_EMAIL", R.string.api_email_not_valid);
        errorMap.put("NOT_UNIQUE", R.string.api_email_not_unique);
        errorMap.put("NOT_IMAGE", R.string.api_not_image);
        errorMap.put("INVALID_IMAGE", R.string.api_invalid_image);
        errorMap.put("FIRST_NAME_INVALID", R.string.api_first_name_invalid);
        errorMap.put("GENDER_INVALID", R.string.api_gender_invalid);
        errorMap.put("BIRTHDATE_INVALID", R.string.api_birthdate_invalid);
        errorMap.put("PASSWORD_INVALID", R.string.api_password_invalid);
        // Validation API errors
        errorMap.put("V_PASSWORDS_NOT_MATCHED", R.string.api_passwords_not_matched);
        errorMap.put("V_PASSWORD_TOO_SHORT", R.string.api_password_too_short);
        errorMap.put("V_PASSWORD_TOO_LONG", R.string.api_password_too_long);
        errorMap.put("V_PASSWORD_TOO_SIMPLE", R.string.api_password_too_simple);
        // General API errors
        errorMap.put("E_INVALID_ARG", R.string.api_invalid_arg);
        errorMap.put("E_NOT_ALLOWED", R.string.api_not_allowed);
        errorMap.put("E_NOT_AUTHED", R.string.api_not_authed);
        errorMap.put("E_NOT_FOUND", R.string.api_not_found);
        // Client specific errors
        errorMap.put("CLIENT_E_UNKNOWN", R.string.api_client_unknown);
        errorMap.put("CLIENT_E_USER_NOT_FOUND", R.string.api_user_not_found);
        errorMap.put("CLIENT_E_NOT_REGISTERED", R.string.api_client_unregistered);
        errorMap.put("CLIENT_E_FACEBOOK_ERROR", R.string.api_facebook_error);
        errorMap.put("CLIENT_E_TOKEN_FAILED", R.string.api_token_failed);
        errorMap.put("CLIENT_E_NONCE_FAILED", R.string.api_nonce_failed);
        // Make map un-modifiable
        sErrorMap = Collections.unmodifiableMap(errorMap);
    }

    /**
     * These fields are filled from the JSON keys code, message and details. For an Object field,
     * Gson yields a String, a List or a Map for a JSON string, array or object, and getApiErrors
     * branches on exactly those types.
     */
    @SerializedName("code") @Nullable
    String mCode;
    @SerializedName("message") @Nullable
    String mMessage;
    @SerializedName("details") @Nullable
    Object mDetails;

    /** Possibly null if parsing failed or the error type is unknown */
    public static @Nullable ApiError fromError(@NonNull Throwable throwable) {
        // Only these two throwable types are parsed. Any other throwable, or any exception while
        // reading the body, returns null, so callers must check for null.
        try {
            if (throwable instanceof NotFoundException) {
                Log.d(TAG, "response is not found exception, attempting to parse");
                // getBodyAs returns an untyped object, hence the cast.
                return (ApiError) ((NotFoundException) throwable).getBodyAs(ApiError.class);
            } else if (throwable instanceof RetrofitError) {
                Log.d(TAG, "response is retrofit error, attempting to parse");
                return (ApiError) ((RetrofitError) throwable).getBodyAs(ApiError.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "response not a valid api error" + e);
        }
        return null;
    }

    /**
     * A body that parses but has no code, such as an empty JSON object, does not count as an
     * error.
     */
    public boolean isError() {
        return mCode != null;
    }

    /**
     * Example: resolved errors ["A", "B"] build "A,B,", and the trailing comma is then stripped to
     * give "A,B". With no errors the result is "".
     */
    public @NonNull String getErrorString(Context context) {
        StringBuilder builder = new StringBuilder();
        List<String> errors = getErrors(context);
        for (String error: errors) {
            builder.append(error).append(",");
        }
        String errorString = builder.toString();
        if (errorString.endsWith(",")) {
            errorString = errorString.substring(0, errorString.length() - ",".length()); // Removes last ","
        }
        return errorString;
    }

    /**
     * Keeps the order from getApiErrors. "NOT_EMAIL" becomes the text of api_email_not_valid,
     * while an unmapped code such as "X_NEW" is passed through literally.
     */
    public @NonNull List<String> getErrors(Context context) {
        Resources resources = context.getResources();
        List<String> resolvedList = new ArrayList<>();

        for (String error: getApiErrors()) {
            if (sErrorMap.containsKey(error)) {
                resolvedList.add(resources.getString(sErrorMap.get(error)));
            } else {
                resolvedList.add(error);
            }
        }

        return resolvedList;
    }

    /**
     * The message field is never used here, and when details are present the code itself is not
     * added. Example: details {"email": ["NOT_EMAIL"], "password": "V_PASSWORD_TOO_SHORT"} give
     * ["NOT_EMAIL", "V_PASSWORD_TOO_SHORT"]. The field names are dropped, and the order follows
     * the map's iteration order. Details of any other type, such as a number, give an empty list.
     */
    private @NonNull List<String> getApiErrors() {
        // Errors can be categorized into these three categories
        // 1. A single error not related to any fields
        // 2. A single error related to one field (indicated by the details object)
        // 3. Multiple fields - each associated with an error (indicated by the details object)

        List<String> errors = new ArrayList<>();
            if (mDetails == null) {
                // Case 1: Return the code
                if (mCode != null) {
                    errors.add(mCode);
                }
            } else if (mDetails instanceof String) {
                // Case 2: Add details string
                errors.add((String) mDetails);
            } else if (mDetails instanceof List) {
                // The details array must hold only strings, because each element is later used as
                // a table key and as display text.
                List<String> details = (List) mDetails;
                errors.addAll(details);
            } else if (mDetails instanceof Map) {
                // Cast and go through all the entry sets
                Map<String, Object> details = (Map) mDetails; // String key will be field name
                Set<String> entriesKeys = details.keySet();
                for (String entryKey : entriesKeys) {
                    Object detailsValue = details.get(entryKey);
                    // A field value that is neither a string nor a list, such as a number or a
                    // nested object, is skipped.
                    if (detailsValue instanceof String) {
                        errors.add((String) detailsValue);
                    } else if (detailsValue instanceof List) {
                        errors.addAll((List) detailsValue);
                    }
                }
            }
        return errors;
    }
}
