/*
 * Section header entry whose title uses its own field, so the inherited searchable title is never
 * set.
 */
package com.evvavel.berrysearch.model;

public class ItemSection extends Item {
	private String mTitle = "";

	@Override
	public boolean isSection() {
		return true;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
