/*
 * List adapter that shows apps, contacts and section headers in one list, using two row layouts.
 * getItemViewType sorts positions into section rows and item rows, and getViewTypeCount lets the
 * list recycle views only within the same type. Because of this, a reused Holder always matches
 * its layout. getView then fills the title, and for items the icon and icon background. Section
 * rows are also disabled so they can't be clicked.
 */
package com.evvavel.berrysearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavel.berrysearch.model.Item;
import com.evvavel.berrysearch.model.ItemApp;
import com.evvavel.berrysearch.model.ItemContact;
import com.evvavel.berrysearch.model.ItemSection;

import java.util.List;

/**
 * Adapter class to manage the View for the ListView used to show Apps, Contacts and section headers.
 * 
 */
public class ItemArrayAdapter extends ArrayAdapter<Item> {

	/**
	 * These values are returned by getItemViewType and must stay between 0 and getViewTypeCount()
	 * - 1.
	 */
	private final int ROW_TYPE_SECTION = 0;
	private final int ROW_TYPE_ITEM = 1;

	private Context mContext = null;
	private List<Item> mValues = null;

	public ItemArrayAdapter(Context context, List<Item> values) {
		super(context, R.layout.row_item, values);
		mContext = context;
		mValues = values;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Item item = mValues.get(position);

		View rowView = convertView;
		Holder holder = null;

		if (rowView == null) {
			int typeView = getItemViewType(position);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate((typeView == ROW_TYPE_SECTION) ? R.layout.row_section : R.layout.row_item, parent, false);
			holder = new Holder();
			holder.layout = (ViewGroup) rowView.findViewById(R.id.layout);
			holder.itemText = (TextView) rowView.findViewById(R.id.itemText);

			// Only item rows look up icon views, so a section row's Holder keeps icon and iconBg
			// null; binding an app or contact into a section layout would throw.
			if (getItemViewType(position) == ROW_TYPE_ITEM) {
				holder.icon = (ImageView) rowView.findViewById(R.id.icon);
				holder.iconBg = (ViewGroup) rowView.findViewById(R.id.iconBg);
			}

			rowView.setTag(holder);
		} else {
			holder = (Holder) rowView.getTag();
		}

		if (item instanceof ItemApp) {
			ItemApp itemApp = (ItemApp) item;
			holder.itemText.setText(itemApp.getTitle());
			holder.icon.setImageDrawable(itemApp.getIcon());
			// Clears any snow background left by a contact without a photo that this recycled row
			// showed before.
			holder.iconBg.setBackgroundResource(0);
		} else if (item instanceof ItemContact) {
			ItemContact itemContact = (ItemContact) item;
			holder.itemText.setText(itemContact.getTitle());
			if (itemContact.getIconUri() != null) {
				holder.icon.setImageURI(itemContact.getIconUri());
				holder.iconBg.setBackgroundResource(0);
			} else {
				holder.icon.setImageResource(R.drawable.ic_contact);
				// A contact with no photo URI gets the generic contact icon on a snow-coloured
				// background.
				holder.iconBg.setBackgroundColor(rowView.getResources().getColor(R.color.color_snow));
			}
		} else if (item instanceof ItemSection) {
			ItemSection itemSection = (ItemSection) item;
			holder.itemText.setText(itemSection.getTitle());
			// Disabling is never undone, which is harmless only because section views are recycled
			// solely for other sections.
			rowView.setEnabled(false);
			rowView.setOnClickListener(null);
		}

		return rowView;
	}

	public class Holder {
		ViewGroup layout;
		TextView itemText;
		ImageView icon;
		ViewGroup iconBg;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (mValues.get(position) instanceof ItemSection) ? ROW_TYPE_SECTION : ROW_TYPE_ITEM;
	}
}
