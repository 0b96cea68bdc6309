/*
 * Turns an object into a Retrofit URL-encoded form body by reading, through reflection, those
 * declared fields that carry Gson's SerializedName annotation. toFormBody first checks the
 * class-level marker. It then calls collectFields, which walks the object recursively and carries
 * the list of key segments seen so far. Each leaf value becomes one key/value entry, keyed by the
 * first segment followed by the rest in square brackets, and each element of a list of annotated
 * objects adds an index segment. Entries reach the form in the order collected, which follows
 * getDeclaredFields and is not specified by Java.
 */
package tech.cytetro.kit.core.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.mime.FormUrlEncodedTypedOutput;

/**
 * Serializes objects whose class carries {@link ApiModelMarker} into URL-encoded form bodies.
 * Fields annotated with {@link SerializedName} become form parameters; nested objects and lists
 * are flattened into bracketed keys such as {@code outer[inner]} and {@code list[0][inner]}.
 */
public class FormSerializer {

    /** Converts an object to a form body, returning null if its class lacks {@link ApiModelMarker} */
    @Nullable public static FormUrlEncodedTypedOutput toFormBody(@NonNull Object obj) {
        // A class without the marker yields null rather than an empty body, so callers must handle
        // a null result.
        if (!isFormEncoded(obj)) return null;
        final FormUrlEncodedTypedOutput form = new FormUrlEncodedTypedOutput();
        // Starting with an empty path makes top-level annotation values the bare keys.
        final List<Map.Entry<String, String>> fields = collectFields(obj, new ArrayList<String>());
        for (Map.Entry<String, String> field : fields) {
            form.addField(field.getKey(), field.getValue());
            // Every key and value is written to the debug log.
            Log.d("URLEncodedSerializer", "form body field: "+String.format("%s=%s",
                    field.getKey(), field.getValue()));
        }
        return form;
    }

    /** Checks for the ApiModelMarker annotation */
    public static boolean isFormEncoded(@NonNull Object obj) {
        return obj.getClass().isAnnotationPresent(ApiModelMarker.class);
    }

    /** Recursively descends the annotated fields and collects a URL-encoded entry */
    @SuppressWarnings("unchecked")
    private static List<Map.Entry<String, String>> collectFields(@NonNull Object wrapper,
                                                                @NonNull List<String> path) {
        final List<Map.Entry<String, String>> entries = new ArrayList<>();
        final Class<?> cls = wrapper.getClass();
        // Only fields declared on this exact class are visited; fields inherited from superclasses
        // are never serialized.
        final Field[] declaredFields = cls.getDeclaredFields();
        for (Field field : declaredFields) {
            final SerializedName sn = field.getAnnotation(SerializedName.class);
            // The annotation's value, not the Java field name, becomes the key segment.
            if (sn == null) continue;
            try {
                // setAccessible lets private fields be read; if reading still fails, the catch
                // below logs the error and the loop continues with the next field.
                field.setAccessible(true);
                final Object value = field.get(wrapper);
                // Null fields emit nothing, so the key is left out of the form rather than sent
                // empty.
                if (value == null) continue;
                if (value instanceof List<?>) {
                    // The index counts only serialized elements: in a list [a, "x", b] where only
                    // a and b have annotated fields, the keys use 0 and 1, and the string is
                    // dropped, so a plain list of strings produces no entries at all.
                    int i = 0;
                    for (Object o : (List<?>) value) {
                        if (!hasSerializedName(o.getClass())) continue;
                        // The index is a segment of its own, so path ["tags", "0", "name"] later
                        // becomes tags[0][name], and under an outer field outer[tags][0][name].
                        List<String> pathNext = extendPath(extendPath(path, sn.value()), String.valueOf(i++));
                        entries.addAll(collectFields(o, pathNext));
                    }
                } else if (hasSerializedName(value.getClass())) {
                    List<String> pathNext = extendPath(path, sn.value());
                    entries.addAll(collectFields(value, pathNext));
                } else {
                    StringBuilder keyBuilder = new StringBuilder();
                    // Leaf values are stringified with toString, so their text depends on each
                    // type's own toString.
                    String valueStr = value.toString();
                    List<String> pathNext = extendPath(path, sn.value());
                    // The first segment is written bare and the rest bracketed, e.g. [user,
                    // address, city] gives user[address][city]. Removing from pathNext is harmless
                    // because extendPath returned a fresh copy.
                    keyBuilder.append(pathNext.remove(0));
                    for (String p : pathNext) {
                        keyBuilder.append("[");
                        keyBuilder.append(p);
                        keyBuilder.append("]");
                    }

                    Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<>(
                            keyBuilder.toString(), valueStr);
                    entries.add(entry);
                }
            } catch (IllegalAccessException e) {
                Log.e("URLEncodedSerializer", "error serializing object"+e);
            }
        }
        return entries;
    }

    /** Returns a list having a new element added, without affecting the source */
    @NonNull
    private static List<String> extendPath(@NonNull List<String> path, @NonNull String key) {
        // Copying matters because the same path list is shared by every field at one level; adding
        // to it directly would leak one field's segment into its siblings' keys.
        final List<String> extended = new ArrayList<>(path);
        extended.add(key);
        return extended;
    }

    /** Checks that the class has at least one declared field having the SerializedName annotation */
    private static boolean hasSerializedName(@NonNull Class<?> cls) {
        // Only directly declared fields count, so a class whose annotated fields are all inherited
        // is treated as a leaf and stringified.
        for (Field field : cls.getDeclaredFields()) {
            if (field.getAnnotation(SerializedName.class) != null) return true;
        }
        return false;
    }
}
