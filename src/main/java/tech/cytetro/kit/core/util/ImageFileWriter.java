/*
 * Turns a bitmap into a Retrofit TypedFile for upload by writing it as a temporary JPEG through
 * BitmapUtils and tagging it image/jpeg; a null bitmap yields null.
 */
package tech.cytetro.kit.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import java.io.File;

import retrofit.mime.TypedFile;

public final class ImageFileWriter {

    public static TypedFile toTypedFile(final Context context, @Nullable final Bitmap bitmap) {
        if (bitmap == null) return null;
        final File file = BitmapUtils.saveToTempFile(context, bitmap);
        return new TypedFile("image/jpeg", file);
    }

}
