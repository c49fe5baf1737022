/*
 * Shows that ScreenSlidePagerAdapter gives a ViewPager one page per layout id it is handed. The
 * pager is put in a bare FragmentActivity and given an id and the adapter. The main looper is then
 * idled so the pages are built before the checks.
 */
package com.evvavel.berrysearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.evvavel.berrysearch.slider.ScreenSlidePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pager component that nothing in the app uses: this is its one example. */
@RunWith(RobolectricTestRunner.class)
public class SliderTest {

    @Test
    public void pagerShowsOnePagePerLayout() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(R.id.container);
        activity.setContentView(pager);
        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(activity.getSupportFragmentManager(),
                new int[]{R.layout.dialog_about, R.layout.row_section});
        pager.setAdapter(adapter);
        // ViewPager builds the current page and, with its default offscreen limit of one, the next
        // page too, so both pages of a two-page adapter exist.
        Device.idle();

        assertEquals(2, adapter.getCount());
        assertEquals(2, pager.getChildCount());
        // Each page is inflated from its layout: the About dialog's links are on the first, and
        // the section row's text view is on the second.
        assertNotNull(pager.getChildAt(0).findViewById(R.id.openGoogle));
        assertNotNull(pager.getChildAt(1).findViewById(R.id.itemText));
    }
}
