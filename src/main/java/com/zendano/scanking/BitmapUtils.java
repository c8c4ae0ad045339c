package com.zendano.scanking;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class BitmapUtils {

    /** Decodes the image at a content uri (a photo the camera wrote, or one picked in the gallery). */
    public static Bitmap getBitmapFromContentUri(ContentResolver contentResolver, Uri imageUri) throws IOException {
        return MediaStore.Images.Media.getBitmap(contentResolver, imageUri);
    }
}
