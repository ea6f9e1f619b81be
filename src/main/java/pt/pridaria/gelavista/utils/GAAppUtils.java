/*
 * Keeps small app-wide helpers in one static class: a one-way "ignore login" flag held in the
 * private "prefs_app" preferences, and a loader that turns an image content Uri into a reduced
 * Bitmap. The flag is only ever set to true here and reads as false until setIgnoreLogin has run
 * once. The image loader queries the Uri for its id and file path, then decodes by path before
 * Android Q and through a MediaStore file descriptor from Q onward.
 */
package pt.pridaria.gelavista.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.IOException;

import pt.cytafen.core.ggutils.GGLogger;

public class GAAppUtils
{
    private static final String PREFS_APP           = "prefs_app";
    private static final String PREFS_APP_IGNORELOGIN = "ign_login";

    /**
     * Stores true asynchronously via apply(), so an immediate isIgnoreingLogin call in the same
     * process already sees the new value.
     */
    public static void setIgnoreLogin(Context ctx)
    {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_APP_IGNORELOGIN, true);
        editor.apply();
    }

    public static boolean isIgnoreingLogin(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFS_APP_IGNORELOGIN, false);
    }

    public static Bitmap getBitmapFromURI(Context context, Uri fileUri)
    {
        Bitmap bmp = null;

        ContentResolver resolver = context.getContentResolver();
        // Rows are sorted newest first by DATE_TAKEN and only the first row is used, so a Uri
        // matching several images yields the most recent one.
        Cursor cursor = resolver.query(fileUri,
                new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA},
                null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        if(cursor.moveToFirst())
        {
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // Decodes at one eighth of the width and height, so a 4000x3000 photo becomes about
            // 500x375, cutting memory by roughly 64 times.
            bmpFactoryOptions.inSampleSize = 8;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                // Column 1 is the DATA file path requested in the projection above.
                bmp = BitmapFactory.decodeFile(cursor.getString(1), bmpFactoryOptions);
            }
            else
            {
                // Column 0 is the _ID, appended to the external images Uri to get a per-item Uri
                // that can be opened for reading.
                Uri fileContentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getInt(0));

                try
                {
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileContentUri, "r");

                    if(pfd != null)
                    {
                        // The try-with-resources closes the descriptor once decoding ends, even if
                        // decoding throws.
                        try (ParcelFileDescriptor fd = pfd)
                        {
                            bmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, bmpFactoryOptions);
                        }
                    }
                }
                catch(IOException e)
                {
                    // On an IOException only the message is logged and null is returned, as it
                    // also is when the query finds no row.
                    GGLogger.log_e("GAAppUtils: ", e.getMessage());
                }
            }
        }
        cursor.close();

        return bmp;
    }

}
