// Stands in for the device's media store provider (authority "media"), which Robolectric lacks,
// for the Downloads collection only: insert keeps a row and reserves a real file
// <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>, openFile opens that file, update applies
// IS_PENDING or MIME_TYPE, query lists the rows (pending ones too) with _data = the file path.
// Register with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.quaderix.aynaremote.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private static final String ID = MediaStore.MediaColumns._ID;
    private static final String NAME = MediaStore.MediaColumns.DISPLAY_NAME;
    private static final String PATH = MediaStore.MediaColumns.RELATIVE_PATH;
    private static final String PENDING = MediaStore.MediaColumns.IS_PENDING;
    private static final String MIME = MediaStore.MediaColumns.MIME_TYPE;
    private static final String DATA = MediaStore.MediaColumns.DATA;
    private static final String SIZE = MediaStore.MediaColumns.SIZE;
    private static final List<String> COLUMNS = Arrays.asList(ID, NAME, PATH, PENDING, MIME, DATA, SIZE);
    private static final List<String> INSERTABLE = Arrays.asList(NAME, PATH, PENDING, MIME);
    /**
     * Unlike the platform MediaStore, which on Android 10 and later also lets update change
     * DISPLAY_NAME and RELATIVE_PATH to rename or move an item, this stub rejects any key outside
     * this list with IllegalArgumentException.
     */
    private static final List<String> UPDATABLE = Arrays.asList(PENDING, MIME);

    /** One item: its file and the values that can change. */
    private static final class Row {
        final long id;
        final String volume;
        final String name;
        final String relativePath;
        final File file;
        String mimeType;
        int pending;

        Row(long id, String volume, String name, String relativePath, File file) {
            this.id = id;
            this.volume = volume;
            this.name = name;
            this.relativePath = relativePath;
            this.file = file;
        }

        Object value(String column) {
            switch (column) {
                case ID: return id;
                case NAME: return name;
                case PATH: return relativePath;
                case PENDING: return pending;
                case MIME: return mimeType;
                case DATA: return file.getAbsolutePath();
                case SIZE: return file.length();
                default: throw new IllegalArgumentException("Invalid column " + column);
            }
        }
    }

    private final Map<Long, Row> rows = new TreeMap<>();
    private long nextId = 1;
    private File root;

    @Override public boolean onCreate() {
        root = Environment.getExternalStorageDirectory();
        return true;
    }

    /** The volume name of a Downloads URI; the id is checked by the callers that need one. */
    private static String volumeOf(Uri uri, boolean item) {
        List<String> segments = uri.getPathSegments();
        boolean shape = AUTHORITY.equals(uri.getAuthority())
            && segments.size() == (item ? 3 : 2) && "downloads".equals(segments.get(1));
        if (!shape) throw new IllegalArgumentException("Unsupported URI (only the Downloads collection is stood in for): " + uri);
        return segments.get(0);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 3;
    }

    private static void checkColumns(ContentValues values, List<String> allowed) {
        for (String key : values.keySet()) {
            if (!allowed.contains(key)) throw new IllegalArgumentException("Column " + key + " is not supported here; allowed: " + allowed);
        }
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        String volume = volumeOf(uri, false);
        checkColumns(values, INSERTABLE);
        String name = values.getAsString(NAME);
        if (name == null || name.isEmpty() || name.contains("/")) throw new IllegalArgumentException("Invalid display name: " + name);
        String relativePath = normalize(values.getAsString(PATH));
        // A taken name becomes "a (1).txt", then "a (2).txt", as on the device.
        File directory = new File(root, relativePath);
        File file = new File(directory, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) file = new File(directory, base + " (" + n + ")" + extension);
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
            if (!file.createNewFile()) throw new IOException("Cannot create " + file);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create the item's file", e);
        }
        Row row = new Row(nextId++, volume, file.getName(), relativePath, file);
        row.mimeType = values.getAsString(MIME);
        Integer pending = values.getAsInteger(PENDING);
        row.pending = pending == null ? 0 : pending;
        rows.put(row.id, row);
        return ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(volume), row.id);
    }

    /** "Download/AynaRemote" becomes "Download/AynaRemote/"; the top folder must be Download. */
    private static String normalize(String relativePath) {
        String path = relativePath == null ? Environment.DIRECTORY_DOWNLOADS : relativePath;
        while (path.startsWith("/")) path = path.substring(1);
        if (!path.endsWith("/")) path = path + "/";
        List<String> segments = Arrays.asList(path.split("/"));
        if (!segments.get(0).equals(Environment.DIRECTORY_DOWNLOADS)) {
            throw new IllegalArgumentException("Primary directory " + segments.get(0) + " not allowed for the Downloads collection; allowed: [Download]");
        }
        if (segments.contains("..") || segments.contains(".")) throw new IllegalArgumentException("Invalid relative path: " + relativePath);
        return path;
    }

    /** The rows a URI and an optional selection ("column = ?" terms joined by AND) name. */
    private List<Row> select(Uri uri, String selection, String[] selectionArgs) {
        String volume = volumeOf(uri, isItem(uri));
        List<Row> matches = new ArrayList<>();
        if (isItem(uri)) {
            Row row = rows.get(ContentUris.parseId(uri));
            if (row != null && row.volume.equals(volume)) matches.add(row);
        } else {
            for (Row row : rows.values()) if (row.volume.equals(volume)) matches.add(row);
        }
        if (selection == null || selection.trim().isEmpty()) return matches;
        // The platform provider hands the selection to SQLite, so any WHERE clause works there;
        // this stub accepts only "column = ?" terms joined by AND and matches each row by
        // comparing String.valueOf of its value with the argument, so IS_PENDING matches "1" but
        // not "01".
        String[] terms = selection.trim().split("(?i)\\s+AND\\s+");
        if (selectionArgs == null || selectionArgs.length != terms.length) {
            throw new IllegalArgumentException("Each selection term needs one argument: " + selection);
        }
        for (int i = 0; i < terms.length; i++) {
            String[] sides = terms[i].split("=");
            String column = sides[0].trim().toLowerCase(Locale.ROOT);
            if (sides.length != 2 || !sides[1].trim().equals("?") || !COLUMNS.contains(column)) {
                throw new UnsupportedOperationException("Only \"column = ?\" terms joined by AND are supported: " + selection);
            }
            String wanted = selectionArgs[i];
            matches.removeIf(row -> !String.valueOf(row.value(column)).equals(wanted));
        }
        return matches;
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
        for (String column : columns) {
            if (!COLUMNS.contains(column)) throw new IllegalArgumentException("Invalid column " + column + "; supported: " + COLUMNS);
        }
        // Rows come in _id order; sortOrder is not applied.
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Row row : select(uri, selection, selectionArgs)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.value(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkColumns(values, UPDATABLE);
        List<Row> matches = select(uri, selection, selectionArgs);
        for (Row row : matches) {
            if (values.containsKey(MIME)) row.mimeType = values.getAsString(MIME);
            if (values.containsKey(PENDING)) {
                Integer pending = values.getAsInteger(PENDING);
                row.pending = pending == null ? 0 : pending;
            }
        }
        return matches.size();
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Row> matches = select(uri, selection, selectionArgs);
        for (Row row : matches) {
            rows.remove(row.id);
            row.file.delete();
        }
        return matches.size();
    }

    @Override public synchronized String getType(Uri uri) {
        if (!isItem(uri)) return null;
        List<Row> matches = select(uri, null, null);
        return matches.isEmpty() ? null : matches.get(0).mimeType;
    }

    /**
     * No permission or ownership check is made here, unlike the platform provider, which limits
     * access to other apps' items; any existing row's file opens in the parsed mode, and a row
     * that has been deleted gives FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        synchronized (this) {
            if (!isItem(uri)) throw new FileNotFoundException("Not an item URI: " + uri);
            List<Row> matches = select(uri, null, null);
            if (matches.isEmpty()) throw new FileNotFoundException("No item for " + uri);
            file = matches.get(0).file;
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
