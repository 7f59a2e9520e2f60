package dev.tellme.example;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads contacts into the contacts provider as a device's own contacts would be there: a JSON list
 * of raw contacts, each {"account": {"name", "type"}, "readOnly": bool, "rows": [{column: value}]}
 * with data-table columns (mimetype, data1..., is_read_only) in each row.
 */
public final class Seed {
  private Seed() {
  }

  public static void load(ContentResolver resolver, String json) throws JSONException {
    JSONArray contacts = new JSONArray(json);
    for (int i = 0; i < contacts.length(); i++) {
      JSONObject contact = contacts.getJSONObject(i);
      ContentValues raw = new ContentValues();
      JSONObject account = contact.optJSONObject("account");
      if (account != null) {
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.getString("name"));
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.getString("type"));
      }
      raw.put(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, contact.optBoolean("readOnly") ? 1 : 0);
      Uri rawUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw);
      JSONArray rows = contact.getJSONArray("rows");
      for (int j = 0; j < rows.length(); j++) {
        JSONObject row = rows.getJSONObject(j);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawUri.getLastPathSegment()));
        for (Iterator<String> columns = row.keys(); columns.hasNext(); ) {
          String column = columns.next();
          values.put(column, row.getString(column));
        }
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
      }
    }
  }
}
