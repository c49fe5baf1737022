/*
 * Describes a launcher app by package name, icon and first-install time;
 * RecentlyInstalledComparator orders such entries newest first.
 */
package com.evvavel.berrysearch.model;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class ItemApp extends Item {
	private String mPackageName = "";
	private Drawable mIcon = null;
	private long mFirstInstallTime = 0;

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public long getFirstInstallTime() {
		return mFirstInstallTime;
	}

	public void setFirstInstallTime(long firstInstallTime) {
		mFirstInstallTime = firstInstallTime;
	}

	public static class RecentlyInstalledComparator implements Comparator<Item> {
		public int compare(Item left, Item right) {
			ItemApp app1 = (ItemApp)left;
			ItemApp app2 = (ItemApp)right;
			// The larger install time sorts first, so times 200 and 100 compare as -1 and 200
			// comes earlier. Both arguments are cast to ItemApp, so only app entries may be
			// compared.
			return (app1.getFirstInstallTime() == app2.getFirstInstallTime() ? 0 : (app1.getFirstInstallTime() > app2.getFirstInstallTime() ? -1 : 1));
		}
	}

}
