/*
 * Loads installed launcher apps and device contacts into shared static lists, then answers search
 * queries over them. init loads both lists on a background thread and afterwards calls the
 * registered listener. addPackage and removePackage keep the app list current and need that list
 * to be loaded already. search builds a newest-apps and favorites view for an empty query.
 * Otherwise it matches normalized titles against character combinations built from a ';'-separated
 * query, reusing the previous results when the new query extends the last one.
 */
package com.evvavel.berrysearch.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.evvavel.berrysearch.BerryApplication;
import com.evvavel.berrysearch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SearchManager {

    /**
     * Called on the main thread after init has reloaded both lists.
     */
    public interface OnDataFetchedListener {
        public void onDataFetched();
    }

    /**
     * There is a single listener slot; setting a new listener replaces the old one.
     */
    private static OnDataFetchedListener mOnDataFetchedListener = null;

    /**
     * The master lists are null until the first background load publishes them, and search treats
     * null as not loaded.
     */
    private static ArrayList<Item> mAllApps = null;
    /**
     * Cached head of mAllApps for the empty query; it is reset to null whenever the app list
     * changes, so search rebuilds it.
     */
    private static ArrayList<Item> mNewestApps = null;
    private static ArrayList<Item> mAllContacts = null;
    private static ArrayList<Item> mFavoriteContacts = null;
    /**
     * Keyed by searchable title and used while loading to fold contacts with the same normalized
     * name into one entry.
     */
    private static HashMap<String, ItemContact> mAllContactsMap = null;

    /**
     * The results, terms and query of the last non-empty search, reused when the next query
     * extends it.
     */
    private static ArrayList<Item> mPreviousSearchApps = null;
    private static ArrayList<Item> mPreviousSearchContacts = null;
    private static String[] mPreviousSearchTerms = null;
    private static String mPreviousQuery = "";

    public static void setOnDataFetchedListener(OnDataFetchedListener onDataFetchedListener) {
        mOnDataFetchedListener = onDataFetchedListener;
    }

    public static void init() {

        // The load runs off the main thread; onPostExecute runs back on the main thread, where the
        // listener is notified.
        final AsyncTask<Void, Void, Void> backgroundTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Apps load before contacts, and each fetch publishes its lists only after they
                // are complete.
                fetchApps();
                fetchContacts();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                mNewestApps = null; // set to null, so it's recalculated from the new list

                if (mOnDataFetchedListener != null) {
                    mOnDataFetchedListener.onDataFetched();
                }
            }

        };
        backgroundTask.execute();

    }

    /**
     * Reads the label, icon and install time for one package. On any failure, such as an unknown
     * package, nothing is added. mAllApps must already be loaded.
     */
    public static void addPackage(String packageName) {
        ItemApp item = new ItemApp();
        item.setPackageName(packageName);

        PackageManager pm = getContext().getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, 0);
            item.setTitle(info.applicationInfo.loadLabel(pm).toString());
            item.setIcon(info.applicationInfo.loadIcon(pm));
            item.setFirstInstallTime(info.firstInstallTime);
        } catch (Exception e) {
            return;
        }

        // No duplicate check is made, so adding a package that is already present gives two
        // entries.
        mAllApps.add(item);

        // Keeps mAllApps newest first, the same order fetchApps leaves it in.
        Collections.sort(mAllApps, new ItemApp.RecentlyInstalledComparator());

        mNewestApps = null; // set to null, so it's recalculated when necessary
    }

    /**
     * Removes the first entry with this package name; an unknown name changes nothing.
     */
    public static void removePackage(String packageName) {
        Item itemToRemove = getItemByPackage(packageName);
        if (itemToRemove != null) {
            mAllApps.remove(itemToRemove);
            Collections.sort(mAllApps, new ItemApp.RecentlyInstalledComparator());
            mNewestApps = null; // set to null, so it's recalculated when necessary
        }
    }

    /**
     * A linear scan returns the first entry whose package name matches exactly, or null.
     */
    private static Item getItemByPackage(String packageName) {
        for (Item item : mAllApps) {
            if (((ItemApp) item).getPackageName().equals(packageName)) {
                return item;
            }
        }
        return null;
    }

    private static void fetchApps() {
        // Filled here and published only when complete, so a search on the UI thread never reads
        // a list that is still being filled.
        ArrayList<Item> allApps = new ArrayList<Item>();

        PackageManager pm = getContext().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // There is one result per launcher activity, so a package with two launcher activities
        // yields two entries.
        List<ResolveInfo> packages = pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);

        for (ResolveInfo info : packages) {
            ItemApp item = new ItemApp();

            // If a read fails, the fields set so far stay and the rest keep their defaults. For
            // example, an install time of 0 sorts the entry last.
            try {
                item.setTitle(info.activityInfo.applicationInfo.loadLabel(pm).toString());
                item.setPackageName(info.activityInfo.applicationInfo.packageName);
                item.setIcon(info.activityInfo.applicationInfo.loadIcon(pm));
                PackageInfo extraInfo = pm.getPackageInfo(item.getPackageName(), 0);
                item.setFirstInstallTime(extraInfo.firstInstallTime);
            } catch (Exception ex) {
                // the item is added with whatever could be read
            }

            allApps.add(item);
        }

        // Sorted newest first before publishing.
        Collections.sort(allApps, new ItemApp.RecentlyInstalledComparator());
        mAllApps = allApps;
    }

    /**
     * Walks every contact row and folds rows whose names normalize alike into one entry. It
     * gathers each entry's phone numbers and e-mail addresses and keeps only entries that gained
     * at least one of them.
     */
    private static void fetchContacts() {
        final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        final String _ID = ContactsContract.Contacts._ID;
        final String LOOKUP_KEY = ContactsContract.Contacts.LOOKUP_KEY;
        final String STARRED = ContactsContract.Contacts.STARRED;
        final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        final String PHOTO_URI = ContactsContract.Contacts.PHOTO_URI;
        final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

        final Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        final String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
        final String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;

        final Uri EmailCONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        final String EmailCONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
        final String DATA = ContactsContract.CommonDataKinds.Email.DATA;

        final Uri DataCONTENT_URI = ContactsContract.Data.CONTENT_URI;
        final String DataCONTACT_ID = ContactsContract.Data.CONTACT_ID;
        final String DataMIMETYPE = ContactsContract.Data.MIMETYPE;
        final String DataDATA3 = ContactsContract.Data.DATA3;
        final String Data_ID = ContactsContract.Data._ID;

        Context context = getContext();

        // Localized labels appended to numbers to show their type.
        final String PHONETYPEWORK = context.getString(R.string.number_type_work);
        final String PHONETYPEHOME = context.getString(R.string.number_type_home);
        final String PHONETYPEMOBILE = context.getString(R.string.number_type_mobile);

        // Like the apps, both lists are published only when complete.
        ArrayList<Item> allContacts = new ArrayList<Item>();
        ArrayList<Item> favoriteContacts = new ArrayList<Item>();
        // Unlike the lists, the map is replaced at once and filled as rows are read.
        mAllContactsMap = new HashMap<String, ItemContact>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // isMerged marks a row folded into an earlier entry; hasData marks that this row
                // added a number or address.
                boolean isMerged = false;
                boolean hasData = false;

                String contact_id = cursor.getString(cursor.getColumnIndex(_ID));
                String lookup_key = cursor.getString(cursor.getColumnIndex(LOOKUP_KEY));
                String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                String starred = cursor.getString(cursor.getColumnIndex(STARRED));
                String photoUri = cursor.getString(cursor.getColumnIndex(PHOTO_URI));

                if (name == null || name.contains("@")) { // skip unnamed contacts and names that look like e-mail addresses
                    continue;
                }

                ItemContact contact = new ItemContact();
                contact.setTitle(name);
                // The lookup URI is set on the fresh entry; if the row is merged below, the
                // earlier entry keeps its own URI.
                contact.setLookupUri(ContactsContract.Contacts.getLookupUri(Long.parseLong(contact_id), lookup_key));

                // Example: rows named "Ann Lee" and "ann lee" both normalize to "annlee". The
                // second row's numbers and addresses go into the first entry, and the second row
                // is not listed again.
                if (mAllContactsMap.containsKey(contact.getSearchableTitle())) {
                    contact = mAllContactsMap.get(contact.getSearchableTitle());
                    isMerged = true;
                }

                // For a merged entry, this row's starred value overwrites the stored flag.
                // Membership in favoriteContacts is decided only when the entry is first added.
                contact.setIsFavorite(starred.equals("1"));

                // An empty or missing photo leaves any earlier icon in place.
                if (photoUri != null && photoUri.length() > 0) {
                    contact.setIconUri(Uri.parse(photoUri));
                }

                // Phone numbers, the extra data rows and e-mail addresses are all read only inside
                // this branch. A contact with no phone number therefore never gains data and is
                // left out.
                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));
                if (hasPhoneNumber > 0) {
                    Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?", new String[]{contact_id}, null);
                    while (phoneCursor.moveToNext()) {
                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
                        String phoneType = phoneCursor.getString(phoneCursor.getColumnIndex(TYPE));
                        String phoneTypeLetter = "";
                        // Rows with no type are skipped entirely, since the add below sits inside
                        // this check.
                        if (phoneType != null) {
                            int phoneTypeVal = Integer.parseInt(phoneType);

                            // Example: a home number "555 1234" is stored as that text followed by
                            // the home label; types not listed here get no label.
                            switch (phoneTypeVal) {
                                case Phone.TYPE_WORK:
                                case Phone.TYPE_COMPANY_MAIN:
                                case Phone.TYPE_WORK_MOBILE:
                                    phoneTypeLetter = PHONETYPEWORK;
                                    break;

                                case Phone.TYPE_HOME:
                                    phoneTypeLetter = PHONETYPEHOME;
                                    break;

                                case Phone.TYPE_MOBILE:
                                    phoneTypeLetter = PHONETYPEMOBILE;
                                    break;

                                // The continue targets the enclosing while loop, so fax rows are
                                // dropped and reading moves on to the next phone row.
                                case Phone.TYPE_FAX_HOME:
                                case Phone.TYPE_FAX_WORK:
                                case Phone.TYPE_OTHER_FAX:
                                    // fax numbers are skipped
                                    continue;

                                default:
                                    break;
                            }
                            phoneNumber += phoneTypeLetter;
                            // Duplicates are checked after the label is appended, so the same
                            // number stored under two types is kept twice.
                            if (phoneNumber != null
                                    && phoneNumber.length() != 0
                                    && !contact.phoneNumbers.contains(phoneNumber)) {
                                contact.phoneNumbers.add(phoneNumber);
                                hasData = true;
                            }
                        }
                    }
                    phoneCursor.close();

                    // Rows of one fixed MIME type for this contact; each row is tied to a stored
                    // number by the last four characters of its DATA3 value.
                    Cursor dataCursor = contentResolver.query(
                            DataCONTENT_URI,
                            null,
                            DataCONTACT_ID + " = ? AND " + DataMIMETYPE + " = 'vnd.android.cursor.item/vnd.com.whatsapp.profile'",
                            new String[]{contact_id},
                            null
                    );
                    while (dataCursor.moveToNext()) {
                        try {
                            String dataId = dataCursor.getString(dataCursor.getColumnIndex(Data_ID));
                            String num = dataCursor.getString(dataCursor.getColumnIndex(DataDATA3));

                            for (int i = 0; i < contact.phoneNumbers.size(); i++) {
                                String phoneNumber = contact.phoneNumbers.get(i);
                                // Example: a DATA3 of "+15551234" gives "1234", which matches
                                // "555-1234" once spaces and hyphens are stripped. The first such
                                // number gets ";wid=" and the row id appended. A null value, or
                                // one shorter than four characters, throws, and the catch skips
                                // that row.
                                if (phoneNumber.replace(" ", "").replace("-", "").contains(num.substring(num.length() - 4))) {
                                    contact.phoneNumbers.set(i, phoneNumber + ";wid=" + dataId);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    dataCursor.close();

                    // Empty or duplicate addresses are ignored.
                    Cursor emailCursor = contentResolver.query(EmailCONTENT_URI, null, EmailCONTACT_ID + " = ?", new String[]{contact_id}, null);
                    while (emailCursor.moveToNext()) {
                        String email = emailCursor.getString(emailCursor.getColumnIndex(DATA));
                        if (email != null && email.length() > 0 && !contact.emailAddresses.contains(email)) {
                            contact.emailAddresses.add(email);
                            hasData = true;
                        }
                    }
                    emailCursor.close();
                }

                // A merged row never adds a second entry. A new entry with no data is also kept
                // out of the map, so a later row with the same name starts a fresh entry.
                if (!isMerged && hasData) {
                    allContacts.add(contact);
                    mAllContactsMap.put(contact.getSearchableTitle(), contact);
                    if (contact.getIsFavorite()) {
                        favoriteContacts.add(contact);
                    }
                }
            }
        }
        cursor.close();

        // Both lists are sorted by normalized name before being published.
        Collections.sort(allContacts, new ItemContact.TitleComparator());
        Collections.sort(favoriteContacts, new ItemContact.TitleComparator());
        mAllContacts = allContacts;
        mFavoriteContacts = favoriteContacts;
    }

    /**
     * Splits the query on ';' and returns every string made by taking one character from each
     * token in order. Example: "ab;cd" gives "ac", "ad", "bc" and "bd", while "abc" alone gives
     * "a", "b" and "c".
     */
    private static String[] getSearchPermutations(String query) {
        ArrayList<String> permutations = new ArrayList<String>();
        // String.split drops trailing empty tokens, so "ab;" acts like "ab". An empty token in the
        // middle, as in "ab;;cd", yields no strings at all.
        String tokens[] = query.split(";");
        addPermutations(permutations, "", tokens, 0);
        String permArray[] = new String[permutations.size()];
        permArray = permutations.toArray(permArray);
        return permArray;
    }

    /**
     * Depth-first step that appends each character of tokens[start] to prefix. At the last token
     * it records the result; otherwise it recurses to the next token. The number of results is the
     * product of the token lengths.
     */
    private static void addPermutations(ArrayList<String> permutations, String prefix, String tokens[], int start) {
        if (tokens.length > start) {
            for (int i = 0; i < tokens[start].length(); i++) {
                String newPrefix = prefix + tokens[start].charAt(i);
                if (start == tokens.length - 1) {
                    permutations.add(newPrefix);
                } else {
                    addPermutations(permutations, newPrefix, tokens, start + 1);
                }
            }
        }
    }

    /**
     * Keeps, in input order, each app whose normalized title contains any of the terms. The break
     * adds each app at most once. Every element must be an ItemApp.
     */
    public static ArrayList<Item> searchApps(ArrayList<Item> appList, String q, String[] terms) {
        q = q.toLowerCase();

        ArrayList<Item> apps = new ArrayList<Item>();

        for (Item item : appList) {
            ItemApp app = (ItemApp) item;
            for (String s : terms) {
                if (app.getSearchableTitle().contains(s)) {
                    apps.add(app);
                    break;
                }
            }
        }
        return apps;
    }

    /**
     * Applies the same matching as searchApps to contact entries; every element must be an
     * ItemContact.
     */
    public static ArrayList<Item> searchContacts(ArrayList<Item> contactList, String q, String[] terms) {
        q = q.toLowerCase();

        ArrayList<Item> contacts = new ArrayList<Item>();

        for (Item item : contactList) {
            ItemContact contact = (ItemContact) item;
            for (String s : terms) {
                if (contact.getSearchableTitle().contains(s)) {
                    contacts.add(contact);
                    break;
                }
            }
        }
        return contacts;
    }

    /**
     * An empty query gives the newest apps and favorite contacts under section headers. Any other
     * query gives matching apps and contacts under their own sections. Until the first init has
     * loaded both lists, any query gives an empty list.
     */
    public static ArrayList<Item> search(String q) {
        q = q.trim().toLowerCase();

        ArrayList<Item> items = new ArrayList<Item>();

        if (q.length() == 0) {
            if (mAllContacts != null && mAllApps != null) {
                // Rebuilt only after a reload or a package change has cleared it.
                if (mNewestApps == null) {
                    Log.d("BerryLog", "Get newest apps");
                    // Sorting first puts the most recently installed apps at the head of the list.
                    Collections.sort(mAllApps, new ItemApp.RecentlyInstalledComparator());

                    // Example: a resource value of 5 gives all 3 apps when only 3 are loaded, and
                    // the 5 newest when 20 are loaded.
                    int maxNewestApps = BerryApplication.getContext().getResources().getInteger(R.integer.newest_apps);
                    mNewestApps = new ArrayList<Item>();
                    for (int i = 0; i < maxNewestApps; i++) {
                        if (mAllApps.size() > i) {
                            mNewestApps.add(mAllApps.get(i));
                        }
                    }
                }
                if (mNewestApps.size() > 0) {
                    // The anonymous subclass sets the header title in its instance initializer.
                    items.add(new ItemSection() {
                        {
                            setTitle(getContext().getString(R.string.section_apps_newest));
                        }
                    });
                    items.addAll(mNewestApps);
                }
                if (mFavoriteContacts.size() > 0) {
                    items.add(new ItemSection() {
                        {
                            setTitle(getContext().getString(R.string.section_contacts_favorite));
                        }
                    });
                    items.addAll(mFavoriteContacts);
                }
            }
        } else if (mAllContacts != null && mAllApps != null) {
            // Progressive only when the new query strictly extends a non-empty previous query.
            boolean isProgressiveSearch = mPreviousQuery != null && mPreviousQuery.length() > 0
                    && q.startsWith(mPreviousQuery) && q.length() > mPreviousQuery.length();

            String[] terms;
            ArrayList<Item> appList;
            ArrayList<Item> contactList;

            // Every new term extends a previous term, so any item that matches it also matched the
            // previous search. Filtering the previous results therefore gives the same answer as
            // scanning the full lists.
            if (isProgressiveSearch) {
                appList = mPreviousSearchApps;
                contactList = mPreviousSearchContacts;
                ArrayList<String> permutations = new ArrayList<String>();
                // skip the ';' separating the previous query from the new token
                String newQueryToken = q.substring(mPreviousQuery.length() + 1);
                // Example: previous terms "a" and "b" with the new token "cd" give "ac", "bc",
                // "ad" and "bd", the same set a full rebuild of "ab;cd" produces.
                for (int i = 0; i < newQueryToken.length(); i++) {
                    char chr = newQueryToken.charAt(i);
                    for (String s : mPreviousSearchTerms) {
                        permutations.add(s + chr);
                    }
                }
                String permArray[] = new String[permutations.size()];
                terms = permutations.toArray(permArray);
            } else {
                appList = mAllApps;
                contactList = mAllContacts;
                terms = getSearchPermutations(q);
            }

            ArrayList<Item> apps = searchApps(appList, q, terms);
            ArrayList<Item> contacts = searchContacts(contactList, q, terms);

            // State is saved for every non-empty query, including one that matched nothing; its
            // empty results then seed any extension of it.
            mPreviousQuery = q;
            mPreviousSearchApps = apps;
            mPreviousSearchContacts = contacts;
            mPreviousSearchTerms = terms;

            if (apps.size() > 0) {
                items.add(new ItemSection() {
                    {
                        setTitle(getContext().getString(R.string.section_apps));
                    }
                });
                items.addAll(apps);
            }

            if (contacts.size() > 0) {
                items.add(new ItemSection() {
                    {
                        setTitle(getContext().getString(R.string.section_contacts));
                    }
                });
                items.addAll(contacts);
            }
        }

        // Each call returns a fresh list, but its entries are the shared objects from the master
        // lists.
        return items;
    }

    /**
     * Shorthand for the application-wide context used for package, contact and resource lookups.
     */
    private static Context getContext() {
        return BerryApplication.getContext();
    }
}
