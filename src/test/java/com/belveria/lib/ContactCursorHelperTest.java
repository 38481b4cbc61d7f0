/*
 * Tests ContactCursorHelper against a small contacts provider backed by an in-memory SQLite
 * database and registered under the contacts authority. Each test inserts rows straight into that
 * database, then calls prepare() and reads id, name, first mobile number and photo, or nulls where
 * a contact lacks them.
 */
package com.belveria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContactCursorHelperTest {

    /** The host's contacts provider, which Robolectric lacks: contacts with their photo, and phone rows. */
    public static class Contacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) makes a database in memory; each provider instance has its
         * own, and setUp builds a new provider for every test.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Column names match the ContactsContract ones: has_phone_number, data15 for the
            // photo, and in phones contact_id, data1 for the number and data2 for its type.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, data15 BLOB)");
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A path starting with data goes to the phone rows with the caller's selection,
            // ordered by rowid so rows come back in insertion order; any other path is read as
            // contacts/<id> and matched by that id alone, ignoring the selection and sort.
            if (uri.getPathSegments().get(0).equals("data")) {
                return db.query("phones", projection, selection, selectionArgs, null, null, "rowid");
            }
            return db.query("contacts", projection, "_id = ?", new String[] {uri.getPathSegments().get(1)}, null, null, null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Contacts contacts;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        // Registering under ContactsContract.AUTHORITY makes the resolver send contacts URIs to
        // this provider.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void contactYieldsNamePhotoAndFirstMobileNumber() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        contacts.db.execSQL("INSERT INTO contacts VALUES (7, 'Ann', 1, ?)", new Object[] {png.toByteArray()});
        // One home and two mobile numbers: the helper must take the first mobile by row order,
        // 555-0101.
        contacts.db.execSQL("INSERT INTO phones VALUES (7, '555-0100', ?), (7, '555-0101', ?), (7, '555-0102', ?)",
                new Object[] {Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_MOBILE});

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7);
        // Both constructors, by URI and by id, must read the same contact.
        for (ContactCursorHelper contact : new ContactCursorHelper[] {
                new ContactCursorHelper(resolver, uri), new ContactCursorHelper(resolver, 7)}) {
            contact.prepare();
            assertEquals(7, contact.getID());
            assertEquals("Ann", contact.getDisplayName());
            assertEquals("555-0101", contact.getNumber());
            // The photo decodes to the 3 by 2 bitmap stored above.
            assertEquals(3, contact.getPhoto().getWidth());
        }
    }

    @Test
    public void contactWithoutMobileNumberOrPhotoYieldsNulls() {
        // Bob has has_phone_number 0 and no photo; Cid has a number, but only a work one.
        contacts.db.execSQL("INSERT INTO contacts VALUES (1, 'Bob', 0, NULL), (2, 'Cid', 1, NULL)");
        contacts.db.execSQL("INSERT INTO phones VALUES (2, '555-0200', ?)", new Object[] {Phone.TYPE_WORK});

        ContactCursorHelper noPhone = new ContactCursorHelper(resolver, 1);
        noPhone.prepare();
        assertEquals("Bob", noPhone.getDisplayName());
        assertNull(noPhone.getNumber());
        assertNull(noPhone.getPhoto());

        ContactCursorHelper workOnly = new ContactCursorHelper(resolver, 2);
        workOnly.prepare();
        assertNull(workOnly.getNumber());
    }
}
