/*
 * Decodes, downsamples, orients and saves bitmaps. decodeSampledBitmap reads a content Uri twice,
 * first for bounds only and then for pixels, with calculateSampleSize picking a power-of-two
 * inSampleSize, and can then apply rotateByExif and a centre crop. saveToTempFile reserves a cache
 * file and hands it to saveBitmap for JPEG output. Each public method catches any Throwable and
 * passes it to rethrowUnchecked, so I/O failures escape as undeclared throws.
 */
package tech.cytetro.kit.core.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class BitmapUtils {

    @NonNull
    public static File saveToTempFile(@NonNull final Context context, @NonNull final Bitmap bitmap) {
        try {
            // The temp file only reserves a unique name in the cache directory; saveBitmap then
            // reopens it by parent path and name and overwrites it with quality-75 JPEG data.
            final File file = File.createTempFile("bitmap", "jpg", context.getCacheDir());
            file.deleteOnExit();
            saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 75, file.getParentFile().getAbsolutePath(), file.getName(), true);
            return file;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static boolean saveBitmap(@NonNull final Bitmap bitmap,
                                     @NonNull final Bitmap.CompressFormat compressFormat,
                                     final int quality,
                                     final String filepath,
                                     final String filename,
                                     boolean deleteOnExit) {
        try {

            // The results of mkdirs and createNewFile are ignored, so an existing file is reused
            // and truncated by the FileOutputStream below.
            new File(filepath).mkdirs();
            final File file = new File(filepath, filename);
            file.createNewFile();

            if (deleteOnExit) {
                file.deleteOnExit();
            }


            final FileOutputStream outputStream = new FileOutputStream(file);

            try {
                return bitmap.compress(compressFormat, quality, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }


    @Nullable
    public static Bitmap decodeSampledBitmap(@NonNull final Context context, @NonNull final Uri selectedImage, final int desiredMaxDimension, boolean shouldRotate, boolean square) {
        try {



            // First decode with inJustDecodeBounds=true to check dimensions
            final InputStream in1 = context.getContentResolver().openInputStream(selectedImage);
            if (in1 == null) return null;

            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inDither = true;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;

            BitmapFactory.decodeStream(in1, null, o);
            in1.close();

            final int originalWidth = o.outWidth;
            final int originalHeight = o.outHeight;

            // BitmapFactory reports -1 dimensions when the bounds pass could not decode the
            // stream, so null is returned before any second read.
            if (originalWidth == -1 || originalHeight == -1) return null;

            int maxDimension = originalHeight > originalWidth ? originalHeight : originalWidth;
            double ratio;
            if (maxDimension > desiredMaxDimension) {
                // Both operands are ints, so the quotient truncates before widening: a 4000x3000
                // image with desiredMaxDimension 1024 gives 4000/1024 = 3, which
                // calculateSampleSize turns into 2, decoding at about 2000x1500.
                ratio = maxDimension / desiredMaxDimension;
            } else {
                ratio = 1;
            }

            final BitmapFactory.Options o2 = new BitmapFactory.Options();

            o2.inSampleSize = calculateSampleSize(ratio);
            o2.inDither = true;
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // A fresh stream is needed because the bounds pass consumed and closed the first one.
            final InputStream in2 = context.getContentResolver().openInputStream(selectedImage);
            if (in2 == null) return null;
            Bitmap b = BitmapFactory.decodeStream(in2, null, o2);
            in2.close();

            if (shouldRotate) {
                b = rotateByExif(context, selectedImage, b);
            }

            if (square) {
                // extractThumbnail centre-crops to the shorter side, so a 2000x1500 bitmap becomes
                // 1500x1500.
                int minDimension = Math.min(b.getWidth(), b.getHeight());
                b = ThumbnailUtils.extractThumbnail(b, minDimension, minDimension);
            }

            return b;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private static Bitmap rotateByExif(Context context, Uri selectedImage, Bitmap bitmap) {
        // The angle comes from the MediaStore ORIENTATION column of the Uri's row, in degrees;
        // only a positive value produces a rotated copy, otherwise (also with no row or no such
        // column) the input bitmap is returned as is.
        final Cursor cursor = context.getContentResolver().query(selectedImage, new String[] { MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null) {
            try {
                final int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                int orientation = cursor.moveToFirst() && column >= 0 ? cursor.getInt(column) : 0;
                if (orientation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); //rotating bitmap
                }
            } finally {
                cursor.close();
            }
        }
        return bitmap;
    }


    private static int calculateSampleSize(final double ratio) {
        // Largest power of two that does not exceed the ratio.
        int inSampleSize = Integer.highestOneBit((int) Math.floor(ratio));

        // A ratio below 1 floors to 0, and highestOneBit(0) is 0, which is not a usable sample
        // size, so 1 is returned; a ratio of 5 gives 4 above.
        if (inSampleSize == 0) {
            return 1;
        }

        return inSampleSize;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable) throws T {
        // T is inferred as RuntimeException at each call site, so the unchecked cast lets a
        // checked Throwable escape; the RuntimeException return type lets callers write throw so
        // the compiler treats that path as ending.
        throw (T) throwable;
    }

}
