/*
 * Holds a display title for list entries plus a normalized copy of it, which is used for matching
 * and for TitleComparator's ordering.
 */
package com.evvavel.berrysearch.model;

import java.util.Comparator;

public abstract class Item {

		private String mTitle = "";
		private String mSearchableTitle = "";

		public boolean isSection() {
			return false;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
			// Example: " Mail App" becomes "mailapp".
			mSearchableTitle = title.trim().toLowerCase().replace(" ", "");
		}

		public String getSearchableTitle() {
			return mSearchableTitle;
		}

	public static class TitleComparator implements Comparator<Item>
	{
		public int compare(Item left, Item right) {
			return left.getSearchableTitle().compareTo(right.getSearchableTitle());
		}
	}
}
