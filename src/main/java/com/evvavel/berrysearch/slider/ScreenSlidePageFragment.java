/*
 * Shows one slide by inflating the layout resource whose id was passed in through newInstance, so
 * each page's content comes entirely from that layout.
 */
package com.evvavel.berrysearch.slider;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ScreenSlidePageFragment extends Fragment {
    public static ScreenSlidePageFragment newInstance(int slideId) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        // Storing the id in the argument Bundle lets it survive when the system recreates the
        // fragment.
        args.putInt("slideId", slideId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int slideId = getArguments().getInt("slideId", 0);
        ViewGroup rootView = (ViewGroup)inflater.inflate(slideId, container, false);
        return rootView;
    }
}
