// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks: a small working provider over SQLite with the URIs, columns and batch operations that the
// contacts code uses. Each raw contact gets a contact of its own (no aggregation); a contact's
// display name follows its structured-name row; display photos are files.
package provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Routes each URI through the matcher to one in-memory SQLite database, reads data rows through a
 * view that joins in contact and account columns, and re-derives every contact's display name
 * after each data insert, update or delete.
 */
public final class ContactsProviderStandIn extends ContentProvider {
  private static final int CONTACTS = 1, CONTACT = 2, RAW_CONTACTS = 3, RAW_CONTACT = 4, DISPLAY_PHOTO = 5, DATA = 6;
  private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
    URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
    URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
    URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
    URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/display_photo", DISPLAY_PHOTO);
    URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
  }

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT)");
    db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
      + " account_type TEXT, raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0)");
    StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
      + " mimetype TEXT, is_read_only INTEGER NOT NULL DEFAULT 0, is_primary INTEGER NOT NULL DEFAULT 0");
    for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
    db.execSQL(data.append(", data15 BLOB)").toString());
    db.execSQL("CREATE VIEW data_view AS SELECT data.*, contact_id, account_name, account_type"
      + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    switch (URIS.match(uri)) {
      case CONTACTS:
        return db.query("contacts", projection, selection, args, null, null, sortOrder);
      case CONTACT:
        // The selection and sort order passed with a single contact or raw contact URI are ignored
        // here, while the platform provider combines a given selection with the id.
        return db.query("contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
      case RAW_CONTACTS:
        return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
      case RAW_CONTACT:
        return db.query("raw_contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
      case DATA:
        return db.query("data_view", projection, selection, args, null, null, sortOrder);
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  /** A raw contact gets a new contact; a data row updates its contact's display name. */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    switch (URIS.match(uri)) {
      case RAW_CONTACTS: {
        long contactId = db.insertOrThrow("contacts", "display_name", new ContentValues());
        values = new ContentValues(values);
        values.put("contact_id", contactId);
        long id = db.insertOrThrow("raw_contacts", null, values);
        db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", new Object[]{"r" + id, contactId});
        return Uri.withAppendedPath(uri, String.valueOf(id));
      }
      case DATA: {
        long id = db.insertOrThrow("data", null, values);
        updateDisplayNames();
        return Uri.withAppendedPath(uri, String.valueOf(id));
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // Only the data URI can be updated here, while the platform provider also updates contacts and
    // raw contacts.
    if (URIS.match(uri) != DATA) throw new IllegalArgumentException("Unknown URI " + uri);
    int count = db.update("data", values, dataRows(selection), args);
    updateDisplayNames();
    return count;
  }

  /** Deleting a contact or raw contact deletes its data; a contact goes with its last raw contact. */
  @Override
  public int delete(Uri uri, String selection, String[] args) {
    int count;
    switch (URIS.match(uri)) {
      case CONTACT:
        selection = "contact_id = ?";
        args = new String[]{uri.getLastPathSegment()};
        // Falls through: a contact's raw contacts are deleted.
      case RAW_CONTACTS:
        String rawIds = "SELECT _id FROM raw_contacts" + (selection != null ? " WHERE " + selection : "");
        db.delete("data", "raw_contact_id IN (" + rawIds + ")", args);
        // Raw contacts are removed at once here, while the platform provider, for a caller that is
        // not a sync adapter, only marks them deleted.
        count = db.delete("raw_contacts", selection, args);
        db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
        return count;
      case DISPLAY_PHOTO:
        return photoFile(uri).delete() ? 1 : 0;
      case DATA:
        count = db.delete("data", dataRows(selection), args);
        updateDisplayNames();
        return count;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  /** The display photo of a raw contact; writing replaces it. */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (URIS.match(uri) != DISPLAY_PHOTO) throw new FileNotFoundException(uri.toString());
    File file = photoFile(uri);
    if (!mode.contains("w")) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
      | ParcelFileDescriptor.MODE_TRUNCATE);
  }

  /** A batch is applied whole or not at all. */
  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
    throws OperationApplicationException {
    db.beginTransaction();
    try {
      ContentProviderResult[] results = super.applyBatch(operations);
      db.setTransactionSuccessful();
      return results;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public String getType(Uri uri) {
    // Always null here, while the platform provider returns a MIME type for each of these URIs.
    return null;
  }

  /** A data-table selection of the rows that [selection] picks in the data view. */
  private static String dataRows(String selection) {
    return "_id IN (SELECT _id FROM data_view" + (selection != null ? " WHERE " + selection : "") + ")";
  }

  private File photoFile(Uri uri) {
    return new File(getContext().getFilesDir(), "display_photo_" + uri.getPathSegments().get(1));
  }

  private void updateDisplayNames() {
    db.execSQL("UPDATE contacts SET display_name = (SELECT COALESCE(data1, TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')))"
      + " FROM data_view WHERE data_view.contact_id = contacts._id AND mimetype = ? ORDER BY _id LIMIT 1)",
      new Object[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
  }
}
