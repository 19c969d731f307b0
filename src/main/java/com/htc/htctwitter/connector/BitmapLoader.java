/*
 * Decodes an image into a Bitmap from a "content:" URI, a "file:" URI or a plain filesystem path,
 * and can shrink large images while decoding. loadScaledBitmap calls decodeBitmap twice on one
 * Options object. The first call sets inJustDecodeBounds to read only the dimensions, and the
 * second sets a power-of-two inSampleSize to decode the pixels. Failures leave as an
 * OperationException, and a null bitmap counts as failure only when pixels were asked for, because
 * a bounds-only decode returns null by design.
 */
package com.htc.htctwitter.connector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.htc.sphere.exception.OperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Bitmap Loader for decoding bitmap
 */
public class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();

    /**
     * Decode bitmap by URI
     * @param context the application context for ContentResolver
     * @param uri url
     * @param options -- BitmapFactory.Options
     * @return bitmap
     * @throws OperationException
     */
    public static Bitmap decodeBitmap(Context context, String uri,
            BitmapFactory.Options options) throws OperationException {
        if (context == null) {
            throw new OperationException(1,
                    "empty context");
        }

        if (TextUtils.isEmpty(uri)) {
            throw new OperationException(1,
                    "Image is not existed");
        }

        Bitmap bitmap = null;
        // The source is chosen by string prefix: "content:" is opened through the ContentResolver,
        // "file:" is parsed with java.net.URI into a File, and anything else goes to decodeFile
        // unchanged as a path.
        if (uri.startsWith("content:")) {

            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                // Opens read-only; a missing or unreadable item throws FileNotFoundException,
                // reported as an OperationException before any decode is tried.
                parcelFileDescriptor = context.getContentResolver()
                        .openFileDescriptor(Uri.parse(uri), "r");
            } catch (FileNotFoundException e) {
                throw new OperationException(1,
                        "Open bitmap file failed1");
            }

            Log.i(TAG, "Decode URI");
            try {
                bitmap = BitmapFactory.decodeFileDescriptor(
                        parcelFileDescriptor.getFileDescriptor(), null,
                        options);
            } finally {
                // Each decode opens the descriptor anew, so it is closed whatever the result.
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    Log.w(TAG, "Close bitmap file failed", e);
                }
            }
            // options must not be null here because its flag is read; in bounds-only mode
            // BitmapFactory fills outWidth and outHeight and returns null, which is not an error.
            if (bitmap == null && !options.inJustDecodeBounds) {
                throw new OperationException(1,
                        "Create bitmap failed2");
            }
        } else {
            if (uri.startsWith("file:")) {
                File file = null;
                try {
                    file = new File(new URI(uri));
                    Log.i(TAG, "Decode file");
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (bitmap == null && !options.inJustDecodeBounds) {
                        throw new OperationException(1,
                                "Create bitmap failed3");
                    }
                } catch (URISyntaxException e) {
                    throw new OperationException(1,
                            "Upload failed");
                }
            } else {
                Log.i(TAG, "Open File");
                bitmap = BitmapFactory.decodeFile(uri, options);
                if (bitmap == null && !options.inJustDecodeBounds) {
                    throw new OperationException(1,
                            "Create bitmap failed4");
                }
            }
        }

        return bitmap;
    }

    /**
     * Load bitmap by scale down the size
     * @param path -- a bitmap file
     * @param context the application context for ContentResolver
     * @throws OperationException error
     * @return bitmap
     */
    public static Bitmap loadScaledBitmap(String path, Context context) throws OperationException {

    	// Logs the hashCode of the path rather than its text, or "null" for an empty path.
    	Log.i(TAG, "Send File: " + ((TextUtils.isEmpty(path) ? "null" : path.hashCode())));
    	
        if (context == null) {
            throw new OperationException(1, "empty context");
        }

        if (TextUtils.isEmpty(path)) {
            throw new OperationException(1, "Image is not existed");
        }

        // pre-decode bitmap in order to get its width and height
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The returned value is null and ignored; this call only fills options.outWidth and
        // options.outHeight.
        decodeBitmap(context, path, options);

        final int imageWidth = options.outWidth;
        final int imageHeight = options.outHeight;
        final int maxOutSize = 1024;

        final int maxLength = imageWidth > imageHeight ? imageWidth : imageHeight;
        int scale = 1;
        // Doubles scale until the longer side divided by it is at most 1024, using integer
        // division. For 3000x2000 the quotient goes 3000, 1500, then 750, so scale is 4 and the
        // result is about 750x500. A side of 1024 or less keeps scale 1, and 2049 stops at 2 since
        // 2049/2 is 1024.
        while ((maxLength / scale) > maxOutSize) {
            scale *= 2;
        }

        // calculate the optimized size of bitmap
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;

        // Reuses the same options, now with inJustDecodeBounds cleared, so this call decodes
        // pixels and throws if the result is null.
        return decodeBitmap(context, path, options);
    }
}
