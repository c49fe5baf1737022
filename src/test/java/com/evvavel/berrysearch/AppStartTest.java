package com.evvavel.berrysearch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the app on a device with apps and contacts, as a user does, and prints the panel's first
 * list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstListShowsNewestAppsAndFavouriteContacts() throws Exception {
        Device.setUp();
        FloatingService service = Device.startApp();

        List<String> rows = Device.rows(service);
        for (String row : rows) System.out.println(row);
        assertEquals(Arrays.asList("# Newest apps", "Camera", "Calendar", "Maps", "Radio 24",
                "BerrySearch",
                "# Favourite contacts", "Anna Bell"), rows);
    }
}
