/*
 * Supplies pager pages, one per layout id in the array and in array order, creating each page
 * fragment on demand.
 */
package com.evvavel.berrysearch.slider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    private int[] mSlideIds;

    public ScreenSlidePagerAdapter(FragmentManager fm, int[] slideIds) {
        super(fm);
        this.mSlideIds = slideIds;
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built on each request.
        return ScreenSlidePageFragment.newInstance(mSlideIds[position]);
    }

    @Override
    public int getCount() {
        return mSlideIds.length;
    }
}
