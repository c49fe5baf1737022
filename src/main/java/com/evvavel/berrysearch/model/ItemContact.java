/*
 * Describes a contact with phone numbers, e-mail addresses, a photo URI, a starred flag and a
 * lookup URI; the public lists are filled directly by SearchManager.
 */
package com.evvavel.berrysearch.model;

import android.net.Uri;

import java.util.ArrayList;

public class ItemContact extends Item {
	
	/**
	 * An entry may carry a type label and a ";wid=" suffix appended during loading.
	 */
	public ArrayList<String> phoneNumbers = new ArrayList<String>();
	public ArrayList<String> emailAddresses = new ArrayList<String>();
	
	private Uri mIconUri = null;
	private boolean mIsFavorite = false;
    private Uri mLookupUri = null;
	
	public Uri getIconUri() {
		return mIconUri;
	}

	public void setIconUri(Uri iconUri) {
		mIconUri = iconUri;
	}

	public boolean getIsFavorite() {
		return mIsFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		mIsFavorite = isFavorite;
	}

    public Uri getLookupUri() {
        return mLookupUri;
    }

    public void setLookupUri(Uri lookupUri) {
        mLookupUri = lookupUri;
    }
}
