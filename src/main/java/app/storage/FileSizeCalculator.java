package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;

/** The size in bytes of a file the user picked. */
public class FileSizeCalculator {
    private final Context context;

    public FileSizeCalculator(Context context) {
        this.context = context;
    }

    /** The size the content provider gives, else the bytes read from it; 0 when it can't be read. */
    public long getFileSize(Uri uri) {
        // Only OpenableColumns.SIZE is asked for, so it is column 0. A null size falls through to
        // counting the bytes, as does a missing row.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
        } catch (RuntimeException e) {
            // not a content provider's file: read it below
        }
        // This reads the whole stream, so a large file takes as long as reading it. A null stream
        // gives 0.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? 0 : in.transferTo(java.io.OutputStream.nullOutputStream());
        } catch (IOException e) {
            return 0;
        }
    }
}
