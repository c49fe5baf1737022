/*
 * Checks the loading rules for contacts and apps by filling a device, starting the app, and
 * reading what SearchManager then holds. contacts() queries one group of all 26 letters, which the
 * test uses to reach every loaded contact. It prints each contact's title with its numbers and
 * e-mail addresses. The expectations pin down which contacts and numbers are dropped, how
 * same-named contacts merge, and how a WhatsApp row is tied to a number.
 */
package com.evvavel.berrysearch;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.evvavel.berrysearch.model.Item;
import com.evvavel.berrysearch.model.ItemContact;
import com.evvavel.berrysearch.model.SearchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that loading and searching rest on, through SearchManager as the service starts it. */
@RunWith(RobolectricTestRunner.class)
public class SearchManagerTest {

    /** Every loaded contact, with its numbers and e-mails. */
    private static List<String> contacts() {
        List<String> found = new ArrayList<>();
        for (Item item : SearchManager.search("abcdefghijklmnopqrstuvwxyz")) {
            // Apps and section headers in the results are skipped; only contacts are printed.
            if (item instanceof ItemContact) {
                ItemContact contact = (ItemContact) item;
                found.add(contact.getTitle() + " " + contact.phoneNumbers + " " + contact.emailAddresses);
            }
        }
        return found;
    }

    @Test
    public void fetchContactsRules() {
        Device.setUpEmpty();
        long fax = Device.addContact("Dan Fax", false, true);
        Device.addData(fax, Phone.CONTENT_ITEM_TYPE, "555 0505", Phone.TYPE_MOBILE, null);
        // The home fax number is expected to be dropped, while the TYPE_OTHER number 555 0507
        // stays with no type label.
        Device.addData(fax, Phone.CONTENT_ITEM_TYPE, "555 0506", Phone.TYPE_FAX_HOME, null);
        Device.addData(fax, Phone.CONTENT_ITEM_TYPE, "555 0507", Phone.TYPE_OTHER, null);
        long first = Device.addContact("Eve Twin", false, true);
        Device.addData(first, Phone.CONTENT_ITEM_TYPE, "555 0601", Phone.TYPE_HOME, null);
        // The two contacts named Eve Twin are expected as one entry holding both numbers and the
        // e-mail.
        long second = Device.addContact("Eve Twin", false, true);
        Device.addData(second, Phone.CONTENT_ITEM_TYPE, "555 0602", Phone.TYPE_WORK, null);
        Device.addData(second, Email.CONTENT_ITEM_TYPE, "eve@example.com", Email.TYPE_HOME, null);
        long whatsapp = Device.addContact("Gus Chat", false, true);
        Device.addData(whatsapp, Phone.CONTENT_ITEM_TYPE, "555-0202", Phone.TYPE_HOME, null);
        Device.addData(whatsapp, Phone.CONTENT_ITEM_TYPE, "555 03-03", Phone.TYPE_WORK, null);
        // The WhatsApp row's number is expected on "555 03-03", the work number, despite the
        // different separators. It is shown as ";wid=" followed by this data row's id.
        long wid = Device.addData(whatsapp, Device.WHATSAPP, null, 0, "+15550303");
        // Nora Mail has no phone-number flag and is expected to be left out, e-mail and all.
        long noPhone = Device.addContact("Nora Mail", false, false);
        Device.addData(noPhone, Email.CONTENT_ITEM_TYPE, "nora@example.com", Email.TYPE_HOME, null);
        // A contact whose display name is an e-mail address is expected to be left out too.
        long mailName = Device.addContact("max@example.com", false, true);
        Device.addData(mailName, Phone.CONTENT_ITEM_TYPE, "555 0808", Phone.TYPE_MOBILE, null);
        Device.startApp();

        assertEquals(Arrays.asList(
                "Dan Fax [555 0505 (mobile), 555 0507] []",
                "Eve Twin [555 0601 (home), 555 0602 (work)] [eve@example.com]",
                "Gus Chat [555-0202 (home), 555 03-03 (work);wid=" + wid + "] []"), contacts());
    }

    @Test
    public void newestAppsAreAtMostFiveNewestFirst() throws Exception {
        Device.setUpEmpty();
        // Six apps, installed at times 1000 to 6000.
        for (int i = 1; i <= 6; i++) Device.installApp("com.example.app" + i, "App " + i, i * 1000);
        FloatingService service = Device.startApp();

        // Only the five newest are listed, newest first, so App 1 is left out. With no contacts,
        // no contact section follows.
        assertEquals(Arrays.asList("# Newest apps", "App 6", "App 5", "App 4", "App 3", "App 2"), Device.rows(service));
    }
}
