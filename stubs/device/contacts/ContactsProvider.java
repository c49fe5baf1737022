/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: an in-memory SQLite database with a contacts table and a data table. It answers
 * the URIs that SearchManager.fetchContacts reads, and insert adds rows as a device's contacts app
 * would. A run registers it with Robolectric.setupContentProvider.
 */
package device.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Keeps contacts and data rows in an in-memory SQLite database and matches each URI to a table,
 * throwing IllegalArgumentException on unknown ones. The phone and e-mail URIs read data rows,
 * with their MIME type added as the first selection argument. Insert picks its table by URI, and
 * getType gives a data row's stored mimetype. Delete and update throw
 * UnsupportedOperationException here, whereas the device's contacts provider carries them out.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int EMAILS = 4;
    private static final int DATA_ROW = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " starred INTEGER DEFAULT 0, photo_uri TEXT, has_phone_number INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String mimeType;
        switch (match(uri)) {
            case CONTACTS:
                return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                mimeType = Phone.CONTENT_ITEM_TYPE;
                break;
            default:
                mimeType = Email.CONTENT_ITEM_TYPE;
        }
        // The phone and e-mail URIs are the data rows of their MIME type.
        String where = "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")");
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = mimeType;
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return mDb.query("data", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow(match(uri) == CONTACTS ? "contacts" : "data", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // An intent on a data row resolves to that row's MIME type.
        if (MATCHER.match(uri) != DATA_ROW) return null;
        try (Cursor row = mDb.query("data", new String[]{"mimetype"}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }
}
