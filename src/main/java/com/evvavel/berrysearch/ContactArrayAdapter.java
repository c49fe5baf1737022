/*
 * List adapter that turns each contact entry string into a row with call, SMS, WhatsApp and e-mail
 * buttons. getView splits an entry into its displayed text and an optional WhatsApp data id, and
 * strips the type labels to get the raw value used in intents. It stores both values in the row's
 * Holder and shows only the buttons that fit. Each button's click listener is created once per
 * inflated row and reads the Holder at click time. After starting its activity, each button
 * notifies the optional action listener.
 */
package com.evvavel.berrysearch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter to show a contact actions(call, mail, sms, WhatsApp) to a selected Contact
 * Items have the form: <number or e-mail>;wid=<WhatsApp contact data id>
 * 
 */
public class ContactArrayAdapter extends ArrayAdapter<String> {

	private Context mContext = null;
	private List<String> mValues = null;

	/**
	 * Static, so every adapter instance shares one listener, and setting it on any adapter
	 * replaces it for all.
	 */
	private static OnActionSelectedListener mOnActionSelectedListener = null;

	public ContactArrayAdapter(Context context, List<String> values) {
		super(context, R.layout.row_contact, values);
		mContext = context;
		mValues = values;

	}

	/**
	 * Event raised when an action is taken by the user. It can me used to
	 * make something following an action.
	 * 
	 * @param listener Listener
	 */
	public void setOnActionSelectedListener(OnActionSelectedListener listener) {
		mOnActionSelectedListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String itemValue = mValues.get(position);
		// For example "123;wid=7" gives ["123", "7"], while an entry without the marker gives a
		// one-element array and widValue stays empty.
		String[] splitItemValue = itemValue.split(";wid=");
		String titleValue = splitItemValue[0];
		// The localized mobile, work and home labels are removed so that only the number or
		// address goes into the tel:, sms: and e-mail intents, while the row text keeps the
		// labels.
		final String touchValue = titleValue.replace(mContext.getString(R.string.number_type_mobile), "")
				.replace(mContext.getString(R.string.number_type_work), "").replace(mContext.getString(R.string.number_type_home), "");
		String widValue = "";
		if (splitItemValue.length > 1) {
			widValue = splitItemValue[1];
		}

		View rowView = convertView;
		final Holder holder;

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_contact, parent, false);
			holder = new Holder();
			holder.layout = (ViewGroup) rowView.findViewById(R.id.layout);
			holder.itemText = (TextView) rowView.findViewById(R.id.itemText);
			holder.startCall = (ImageButton) rowView.findViewById(R.id.startCall);
			holder.sendSms = (ImageButton) rowView.findViewById(R.id.sendSms);
			holder.sendWhatsapp = (ImageButton) rowView.findViewById(R.id.sendWhatsapp);
			holder.sendEmail = (ImageButton) rowView.findViewById(R.id.sendEmail);

			// Listeners are attached once, when the row is first inflated, and act on the values
			// that the holder keeps for the row's current item; each notifies the action listener
			// after starting its activity.
			holder.startCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_CALL dials at once without a confirmation screen and needs the
					// CALL_PHONE permission.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + holder.touchValue));
					// FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity; without
					// it startActivity throws.
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(callIntent);
					if (mOnActionSelectedListener != null) {
						mOnActionSelectedListener.onActionSelected();
					}
				}
			});

			holder.sendSms.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					smsIntent.setData(Uri.parse("sms:" + holder.touchValue));
					smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(smsIntent);
					if (mOnActionSelectedListener != null) {
						mOnActionSelectedListener.onActionSelected();
					}
				}
			});

			holder.sendWhatsapp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
					// Views the contacts data row with this id, letting whichever app handles that
					// row type open the chat.
					whatsappIntent.setData(Uri.parse("content://com.android.contacts/data/" + holder.whatsappContactId));
					whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(whatsappIntent);
					if (mOnActionSelectedListener != null) {
						mOnActionSelectedListener.onActionSelected();
					}
				}
			});

			holder.sendEmail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { holder.touchValue });
					// The message/rfc822 type limits the chooser to apps that handle e-mail.
					emailIntent.setType("message/rfc822");
					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(emailIntent);
					if (mOnActionSelectedListener != null) {
						mOnActionSelectedListener.onActionSelected();
					}
				}
			});

			rowView.setTag(holder);
		} else {
			holder = (Holder) rowView.getTag();
		}

		// Reassigned on every bind, because a recycled row keeps its old listeners; without this,
		// a click would act on the item the row showed before.
		holder.touchValue = touchValue;
		holder.whatsappContactId = widValue;
		holder.itemText.setText(titleValue);

		// An entry is treated as an e-mail address only if its text contains '@'; otherwise it
		// counts as a phone number.
		boolean isEmail = titleValue.contains("@");
		holder.startCall.setVisibility(isEmail ? View.GONE : View.VISIBLE);
		holder.sendSms.setVisibility(isEmail ? View.GONE : View.VISIBLE);
		// The WhatsApp button depends only on a non-empty id, so an entry with ";wid=" but nothing
		// after it hides it.
		holder.sendWhatsapp.setVisibility(widValue.length() != 0 ? View.VISIBLE : View.GONE);
		holder.sendEmail.setVisibility(isEmail ? View.VISIBLE : View.GONE);

		return rowView;
	}

	public class Holder {
		ViewGroup layout;
		TextView itemText;
		ImageButton startCall;
		ImageButton sendSms;
		ImageButton sendWhatsapp;
		ImageButton sendEmail;
		String touchValue;
		String whatsappContactId;
	}

	@Override
	public int getViewTypeCount() {
		// Every row uses the same layout, so any recycled row can be rebound to any position.
		return 1;
	}

	public interface OnActionSelectedListener {

		public void onActionSelected();

	}

}
