/*
 * Robolectric tests that drive the contacts channel's updateContact through a test Host over
 * seeded contact data. Before each test, a fresh host is created and SEED is loaded into its
 * content resolver. Each test fetches a contact with getContact, edits the returned map, sends it
 * back, and then fetches again to check what was stored or that the stored data stayed the same.
 */
package dev.tellme.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dev.tellme.example.Host;
import dev.tellme.example.Reply;
import dev.tellme.example.Seed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateContactTest {
  /**
   * Two contacts: contact 1 has a name, a phone and a note; contact 2 has one phone row flagged
   * is_read_only.
   */
  static final String SEED = "["
    + "{\"rows\": [{\"mimetype\": \"vnd.android.cursor.item/name\", \"data2\": \"Ann\", \"data3\": \"Lee\"},"
    + "{\"mimetype\": \"vnd.android.cursor.item/phone_v2\", \"data1\": \"555 0100\", \"data2\": \"2\"},"
    + "{\"mimetype\": \"vnd.android.cursor.item/note\", \"data1\": \"Met at the conference\"}]},"
    + "{\"rows\": [{\"mimetype\": \"vnd.android.cursor.item/phone_v2\", \"data1\": \"555 0111\", \"data2\": \"3\", \"is_read_only\": 1}]}]";
  static final List<String> PROPERTIES = List.of("name", "phone", "website", "note", "photo");

  Host host;

  @Before
  public void start() throws Exception {
    host = new Host(true);
    Seed.load(host.activity.getContentResolver(), SEED);
  }

  @SuppressWarnings("unchecked")
  Map<String, Object> get(String id) {
    // The reply value is copied into a HashMap so tests can put and replace properties on the
    // fetched contact.
    return new HashMap<>((Map<String, Object>) host.call("contacts", "getContact", Map.of("id", id, "properties", PROPERTIES)).value);
  }

  Reply update(Map<String, Object> contact) {
    return host.call("contacts", "updateContact", Map.of("contact", contact));
  }

  /**
   * Builds a map from alternating keys and values, so "custom" can be null, which Map.of rejects.
   * An odd argument count throws ArrayIndexOutOfBoundsException.
   */
  static Map<String, Object> row(Object... keysAndValues) {
    Map<String, Object> row = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) row.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return row;
  }

  @Test
  public void fetchedContactChangedAndSentBackIsWritten() {
    Map<String, Object> ann = get("1");
    // Phone id 2 is kept, so the existing phone row is changed rather than a new row being added.
    ann.put("phones", List.of(row("id", "2", "number", "555 0199", "label", row("type", "work", "custom", null))));
    ann.put("websites", List.of(row("url", "https://ann.example", "label", row("type", "blog", "custom", null))));
    ann.put("notes", List.of());
    assertNull(update(ann).errorCode);
    Map<String, Object> after = get("1");
    assertEquals(List.of(row("id", "2", "number", "555 0199", "label", row("type", "work", "custom", null))), after.get("phones"));
    // The new website row has no id when it is sent and comes back with id 5, while the emptied
    // notes list removes the note.
    assertEquals(List.of(row("id", "5", "url", "https://ann.example", "label", row("type", "blog", "custom", null))),
      after.get("websites"));
    assertEquals(List.of(), after.get("notes"));
    assertEquals(ann.get("name"), after.get("name"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void photoIsSetThenCleared() {
    Map<String, Object> ann = get("1");
    byte[] photo = {1, 2, 3, 4};
    ann.put("photo", row("fullSize", photo));
    assertNull(update(ann).errorCode);
    // The bytes must come back unchanged, and sending a null photo afterwards must remove it.
    assertArrayEquals(photo, (byte[]) ((Map<String, Object>) get("1").get("photo")).get("fullSize"));
    ann.put("photo", null);
    assertNull(update(ann).errorCode);
    assertNull(get("1").get("photo"));
  }

  @Test
  public void readOnlyRowsRejectTheUpdate() {
    Map<String, Object> other = get("2");
    other.put("phones", List.of());
    Reply reply = update(other);
    assertEquals("read_only_contact", reply.errorCode);
    assertEquals("Contact 2 has read-only properties that cannot be updated", reply.errorMessage);
    // errorDetails names the read-only property kinds, and the follow-up fetch shows the phone row
    // was left in place.
    assertEquals(Map.of("properties", List.of("phone")), reply.errorDetails);
    assertEquals(1, ((List<?>) get("2").get("phones")).size());
  }

  @Test
  public void contactsThatCannotBeUpdatedAreErrors() {
    // Each case fails at a different check: no id, no metadata, metadata with an empty property
    // list, and an id with no raw contacts.
    assertEquals("Contact ID is required for update", update(row("displayName", "Nobody")).errorMessage);
    assertEquals("Failed to handle updateContact: Contact must have metadata. Contact must be fetched using getContact() or"
      + " getAllContacts() before updating.", update(row("id", "1")).errorMessage);
    assertEquals("Failed to handle updateContact: Contact metadata contains no properties. Contact must be fetched with at"
      + " least one property before updating.", update(row("id", "1", "metadata", row("properties", List.of()))).errorMessage);
    Reply missing = update(row("id", "9", "metadata", row("properties", List.of("phone"))));
    assertEquals("flutter_contacts_error", missing.errorCode);
    assertEquals("No raw contacts found for contact: 9", missing.errorMessage);
  }
}
