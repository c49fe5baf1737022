package com.evvavel.berrysearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Class extending FrameLayout to intercept hard back button and
 * report it to a listener.
 * 
 */
public class CustomPanel extends FrameLayout {

	private PanelEventsListener mListener = null;
	/**
	 * Time of the last reported back press in ms; 0 lets the first press through.
	 */
	private long mLastBackDate = 0L;
	
	public interface PanelEventsListener {
		public void onPanelBack();
	};

	public CustomPanel(Context context) {
		super(context);
	}

	public CustomPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEventListener(PanelEventsListener listener) {
		mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isConsumed = false;
		// Back is always consumed, even with no listener, so it never reaches the parent; other
		// keys go to FrameLayout.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mListener != null) {
				// Ignore back events repeated within 200 ms.
				if (System.currentTimeMillis() - mLastBackDate > 200) {
					mLastBackDate = System.currentTimeMillis();
					mListener.onPanelBack();
				}
			}
			isConsumed = true;
		} else
			isConsumed = super.dispatchKeyEvent(event);
		return isConsumed;
	}
}
