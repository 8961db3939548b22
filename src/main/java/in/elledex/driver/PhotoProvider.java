package in.elledex.driver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Gives the camera a content Uri through which it writes the photo into this
 * app's own cache.  The file is replaced on every capture, so only the newest
 * attempt ever exists.
 */
public class PhotoProvider extends ContentProvider {

    private static Uri photo(Context c) {
        // The authority must match the one this provider is registered under, or the camera cannot
        // open the Uri.
        return Uri.parse("content://" + c.getPackageName() + ".photos/photo.jpg");
    }

    private static File file(Context c) {
        return new File(c.getCacheDir(), "photo.jpg");
    }

    /** Empties the slot a fresh capture will be written into.  Returns null if
     *  the old photo could not be removed — writing over it instead would risk
     *  handing back a picture left behind by an earlier attempt. */
    static Uri newPhoto(Context c) {
        File f = file(c);
        if (f.exists() && !f.delete()) return null;
        return photo(c);
    }

    /** Whether a non-empty photo is waiting in the cache. */
    static boolean hasPhoto(Context c) {
        File f = file(c);
        return f.exists() && f.length() > 0;
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because the file is looked up on each call.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every Uri maps to the one cached file. The mode is passed through so the camera can
        // write it and the WebView can read it.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.parseMode(mode));
    }

    // Reports the photo's name and current size.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[] { "_display_name", "_size" });
        // The size is 0 while no photo exists.
        c.addRow(new Object[] { "photo.jpg", file(getContext()).length() });
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, update and delete do nothing. The file changes only through newPhoto and
        // openFile.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
