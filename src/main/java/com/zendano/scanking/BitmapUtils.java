package com.zendano.scanking;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /** Decodes the image at a content uri (a photo the camera wrote, or one picked in the gallery). */
    public static Bitmap getBitmapFromContentUri(ContentResolver contentResolver, Uri imageUri) throws IOException {
        try (InputStream in = contentResolver.openInputStream(imageUri)) {
            // openInputStream can return null instead of throwing; this turns that case into an
            // IOException like the other failures.
            if (in == null) throw new FileNotFoundException(String.valueOf(imageUri));
            // decodeStream returns null when the data cannot be decoded as an image.
            return BitmapFactory.decodeStream(in);
        }
    }
}
