/*
 * Robolectric tests drive the contacts channel through a Host, after seeding the provider with two
 * raw contacts in different accounts. One has a structured name and a mobile phone; the other has
 * a name and a homepage website. Each test sends a method call and checks the reply value, or its
 * error code and message. Together they pin down the maps built by ContactRecord.toMap and the
 * error text that BaseHandler adds.
 */
package dev.tellme.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Settings;

import dev.tellme.example.Host;
import dev.tellme.example.Reply;
import dev.tellme.example.Seed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
  /**
   * Each entry is an account with its data rows. data2 is the label type column: 2 is
   * Phone.TYPE_MOBILE and 1 is Website.TYPE_HOMEPAGE, which is why the tests expect "mobile" and
   * "homepage".
   */
  static final String SEED = "["
    + "{\"account\": {\"name\": \"ann@example.com\", \"type\": \"com.google\"}, \"rows\": ["
    + "{\"mimetype\": \"vnd.android.cursor.item/name\", \"data2\": \"Ann\", \"data3\": \"Lee\"},"
    + "{\"mimetype\": \"vnd.android.cursor.item/phone_v2\", \"data1\": \"555 0100\", \"data2\": \"2\"}]},"
    + "{\"account\": {\"name\": \"local\", \"type\": \"local\"}, \"rows\": ["
    + "{\"mimetype\": \"vnd.android.cursor.item/name\", \"data2\": \"Bob\", \"data3\": \"Stone\"},"
    + "{\"mimetype\": \"vnd.android.cursor.item/website\", \"data1\": \"https://bob.example\", \"data2\": \"1\"}]}]";

  Host host;

  @Before
  public void start() throws Exception {
    host = new Host(true);
    // Every test starts from the same two seeded contacts.
    Seed.load(host.activity.getContentResolver(), SEED);
  }

  Reply call(String method, Object arguments) {
    return host.call("contacts", method, arguments);
  }

  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> contacts(Reply reply) {
    return (List<Map<String, Object>>) reply.value;
  }

  @Test
  public void getContactsReadsTheNamedProperties() {
    // Only phone and website are requested, so name comes back null while displayName is still
    // sent. The expected ids 2 and 4 follow the seed order of the data rows.
    List<Map<String, Object>> all = contacts(call("getContacts", Map.of("properties", List.of("phone", "website"))));
    assertEquals(2, all.size());
    assertEquals("Ann Lee", all.get(0).get("displayName"));
    assertEquals(List.of(Map.of("id", "2", "number", "555 0100", "label", labelMap("mobile"))), all.get(0).get("phones"));
    assertEquals(List.of(Map.of("id", "4", "url", "https://bob.example", "label", labelMap("homepage"))), all.get(1).get("websites"));
    assertEquals(null, all.get(0).get("name"));
  }

  /**
   * Built with HashMap because Map.of rejects null values, and toMap sends "custom" as null for
   * listed types.
   */
  static Map<String, Object> labelMap(String type) {
    Map<String, Object> label = new java.util.HashMap<>();
    label.put("type", type);
    label.put("custom", null);
    return label;
  }

  @Test
  public void getContactsKeepsLimitAccountAndFilter() {
    assertEquals(1, contacts(call("getContacts", Map.of("limit", 1))).size());
    // Restricting to the local account leaves only the second seeded contact.
    List<Map<String, Object>> local = contacts(call("getContacts", Map.of("account", Map.of("name", "local", "type", "local"))));
    assertEquals(List.of("Bob Stone"), local.stream().map(c -> c.get("displayName")).toList());
    // The phone filter matches on part of the number.
    List<Map<String, Object>> byPhone = contacts(call("getContacts", Map.of("filter", Map.of("phone", "0100"))));
    assertEquals(List.of("Ann Lee"), byPhone.stream().map(c -> c.get("displayName")).toList());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void getContactByIdOrLookupKeyAndMissingIdErrs() {
    Map<String, Object> ann = (Map<String, Object>) call("getContact", Map.of("id", "1", "properties", List.of("name"))).value;
    assertEquals("Ann", ((Map<String, Object>) ann.get("name")).get("first"));
    // With lookup set, the id is read as a lookup key instead of a contact id.
    Map<String, Object> bob = (Map<String, Object>) call("getContact", Map.of("id", "r2", "lookup", true)).value;
    assertEquals("Bob Stone", bob.get("displayName"));
    Reply missing = call("getContact", Map.of("id", "7"));
    assertEquals("flutter_contacts_error", missing.errorCode);
    // There is no "Failed to handle" prefix here, so this message is sent directly rather than
    // coming from a thrown exception.
    assertEquals("Contact with ID 7 not found", missing.errorMessage);
    // Contact 1 belongs to the other account, so restricting the call to the local account makes
    // it an error.
    Reply otherAccount = call("getContact", Map.of("id", "1", "account", Map.of("name", "local", "type", "local")));
    assertEquals("flutter_contacts_error", otherAccount.errorCode);
  }

  @Test
  public void deleteContactRemovesOne() {
    assertTrue(call("deleteContact", Map.of("id", "1")).done);
    assertEquals(List.of("Bob Stone"), contacts(call("getContacts", null)).stream().map(c -> c.get("displayName")).toList());
  }

  @Test
  public void deleteContactsGoesPastNineHundredIds() {
    ContentResolver resolver = host.activity.getContentResolver();
    // Ids mix String and Integer; with 950 more raw contacts there are 953 in all, and every one
    // must be deleted with no error.
    List<Object> ids = new ArrayList<>(List.of("1", "2", 3));
    for (int i = 0; i < 950; i++) {
      ids.add(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
    }
    Reply reply = call("deleteContacts", Map.of("ids", ids));
    assertTrue(reply.done && reply.errorCode == null);
    // The reply value is an empty list once every contact is gone.
    assertEquals(List.of(), call("getContacts", null).value);
  }

  @Test
  public void permissionStatus() {
    ShadowApplication application = shadowOf(host.activity.getApplication());
    // "notDetermined" comes before any grant or rationale flag. A rationale flag for
    // WRITE_CONTACTS turns readWrite into "denied". Granting only READ_CONTACTS makes read
    // "granted" while readWrite stays "denied".
    assertEquals("notDetermined", call("permissionStatus", Map.of("type", "read")).value);
    shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, true);
    assertEquals("denied", call("permissionStatus", Map.of("type", "readWrite")).value);
    application.grantPermissions(Manifest.permission.READ_CONTACTS);
    assertEquals("granted", call("permissionStatus", Map.of("type", "read")).value);
    assertEquals("denied", call("permissionStatus", Map.of("type", "readWrite")).value);
    Reply unknown = call("permissionStatus", Map.of("type", "camera"));
    assertEquals("flutter_contacts_error", unknown.errorCode);
    // An unknown type throws, so the reply carries BaseHandler's prefix followed by the exception
    // message.
    assertEquals("Failed to handle permissionStatus: Unknown permission type: camera", unknown.errorMessage);
  }

  @Test
  public void openAppSettingsStartsDetailsIntent() {
    assertTrue(call("openAppSettings", null).done);
    Intent started = shadowOf(host.activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    // The intent's data is "package:" followed by the app's package name.
    assertEquals("package:dev.tellme.app", started.getDataString());
  }
}
