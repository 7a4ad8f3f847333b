package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.lang.ref.SoftReference;

/**
 * This class represents the launch item button presentation type. It loads the item specific image and dims it
 * while the button is pressed.
 *
 */
public class StyledLaunchButton extends StyledButton implements IThemeable {

	LaunchItem _item;
	/**
	 * Held softly so the button does not keep the handler alive; once it is collected,
	 * getBitmapHandler returns null and refreshThemeValues skips loading the icon.
	 */
	SoftReference<ILoadableHandler> _handler;

	public StyledLaunchButton(Context context) {
		super(context);
	}

	public StyledLaunchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set the launch item
	 * @param theLaunchItem launch item
	 */
	public void setLaunchItem(LaunchItem theLaunchItem) {
		this._item = theLaunchItem;
		if (_item != null) {
			this.setTag(theLaunchItem);
			this.setHint(theLaunchItem.getName());
			this.setText(theLaunchItem.getDisplayName());
		}
		// Runs even when the item is null, so the base theme is still applied; the icon is only
		// loaded when both item and handler are set.
		refreshThemeValues();
	}

	/**
	 * Sets the current loadable handler to handler to pick up the loadable image.
	 * @param handler object that implements the handler of the loadable image.
	 */
	public void setBitmapHandler(ILoadableHandler handler) {
		this._handler = new SoftReference<ILoadableHandler>(handler);
	}
	
	/**
	 * Getter for the object of the loadable handler that handles the loadable image.
	 * @return handler
	 */
	public ILoadableHandler getBitmapHandler() {
		return _handler != null ? _handler.get() : null;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		// Index 1 is the top compound drawable, the slot setThemedImage fills with the launch
		// icon.
		Drawable drawable = getCompoundDrawables()[1];
		if (drawable != null) {
			int alpha = 255;
			if (pressed) {
				// Pressed dims the icon to 100 of 255, about 39% opacity; released restores full
				// opacity.
				alpha = 100;
			}
			drawable.setAlpha(alpha);
		}
	}

	@Override
	public void setThemedImage(Drawable image) {
		// Padding is captured first because setting a compound drawable can change it.
		int left = getPaddingLeft();
		int right = getPaddingRight();
		int top = getPaddingTop();
		int bottom = getPaddingBottom();

		// restore the padding after setting the compound drawable
		setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
		this.setPadding(left, top, right, bottom);
	}

	@Override
	public void refreshThemeValues() {
		super.refreshThemeValues();

        // just try to load the icon, there is no fallback
		if (getBitmapHandler() != null && _item != null) {
			Drawable theBackground;
			ILoadable theLoadable = _item.getLoadable(getResources());

			// A loadable that does not exist yet is loaded with this button passed in, apparently
			// so the handler can deliver the image later; otherwise the two-argument load is used.
			if (theLoadable != null && !theLoadable.exists()) {
				theBackground = getBitmapHandler().load(theLoadable, this, null);
			} else {
				theBackground = getBitmapHandler().load(theLoadable, null);
			}
			setThemedImage(theBackground);
		}
	}

	@Override
	public Drawable getThemedImage() {
        //icon is the top compound drawable
        return getCompoundDrawables()[1];
	}
}
