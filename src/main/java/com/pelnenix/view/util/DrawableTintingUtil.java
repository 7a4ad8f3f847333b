package com.pelnenix.view.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

public class DrawableTintingUtil {

	/**
	 * Mutable and shared; tinting maps this gray to the themed color.
	 */
	public static int MIDDLE_GRAY = Color.parseColor("#838383");

	/**
	 * Some images are a default gray, but need to be themed. A color matrix
	 * filter maps the search color to the replace color.
	 *
	 * @param srcDrawable the drawable to tint
	 * @param searchColor the color to search for
	 * @param replaceColor the color to convert it to
	 */
	public static void tintDrawable(Drawable srcDrawable, int searchColor, int replaceColor) {
		if (srcDrawable != null) {
			srcDrawable.setColorFilter(new ColorMatrixColorFilter(generateColorMatrix(searchColor, replaceColor)));
		}
	}

	/**
	 * Builds a per-channel matrix so searchColor maps exactly to replaceColor while alpha is kept.
	 * Gray 131 to red 200 gives ratio 200/131 and offset 0.
	 */
	public static ColorMatrix generateColorMatrix(int searchColor, int replaceColor) {

		// get the replacement color
		int newRed = Color.red(replaceColor);
		int newGreen = Color.green(replaceColor);
		int newBlue = Color.blue(replaceColor);

		// get the search color channels
		int oldRed = Color.red(searchColor);
		int oldGreen = Color.green(searchColor);
		int oldBlue = Color.blue(searchColor);

		// Calculate ratio for red.
		float[] redMatrixArray = {
				//	R	   G      B     A      Const
				getColorChannelRatio(oldRed, newRed), 0f, 0f, 0f, getColorChannelOffset(oldRed, newRed),
		};
		// Calculate ratio for green.
		float[] greenMatrixArray = {
				//	R	   G      B     A      Const
				0f, getColorChannelRatio(oldGreen, newGreen), 0f, 0f, getColorChannelOffset(oldGreen, newGreen),
		};
		// Calculate ratio for blue.
		float[] blueMatrixArray = {
				//	R	   G      B     A      Const
				0f, 0f, getColorChannelRatio(oldBlue, newBlue), 0f, getColorChannelOffset(oldBlue, newBlue),
		};
		// don't modify the alpha
		float[] alphaMatrixArray = {
				//	R	   G      B     A      Const
				0f, 0f, 0f, 1f, 0f,
		};
		// get the ratios into one array
		float[] matrixArray = new float[20];
		// ColorMatrix expects 20 floats in row order R, G, B, A, five per row.
		System.arraycopy(redMatrixArray, 0, matrixArray, 0, redMatrixArray.length);
		System.arraycopy(greenMatrixArray, 0, matrixArray, redMatrixArray.length, greenMatrixArray.length);
		System.arraycopy(blueMatrixArray, 0, matrixArray, redMatrixArray.length + greenMatrixArray.length, blueMatrixArray.length);
		System.arraycopy(alphaMatrixArray, 0, matrixArray, redMatrixArray.length + greenMatrixArray.length + blueMatrixArray.length, alphaMatrixArray.length);
		return new ColorMatrix(matrixArray);
	}

	/**
	 * Calculates the channel ratio that when multiplied with the channel
	 * color of the original image, and then added with the channel
	 * offset yields our target color.
	 *
	 * @param oldColor - the channel color that needs to be converted
	 * @param newColor - the value that the old color should be
	 * @return the calculated ratio
	 */
	private static float getColorChannelRatio(final int oldColor, final int newColor) {
		float resultRatio = 1.0f;
		// at either end of the range scaling won't work, so the ratio stays 1 and an offset is used
		if (oldColor > 0 && oldColor < 255) {
			// we can scale the old color up, down or neither
			if (newColor >= oldColor) {
				float ratioUp = ((float) newColor / (float) oldColor);
				resultRatio = ratioUp;
			} else {
				// Scales the distance from white, so 255 stays 255. 131 to 100 gives 155/124 =
				// 1.25.
				float ratioDown = ((float) (255 - newColor) / (float) (255 - oldColor));
				resultRatio = ratioDown;
			}
		}
		return resultRatio;
	}

	/**
	 * Calculates the channel offset that when added to the channel
	 * color of the original image, yields our target color.
	 *
	 * @param oldColor - the channel color that needs to be converted
	 * @param newColor - the value that the old color should be
	 * @return the calculate offset
	 */
	private static float getColorChannelOffset(final int oldColor, final int newColor) {
		float resultOffset = 0f;
		if (oldColor > 0 && oldColor < 255) {
			// scaling will work for the new color
			if (newColor < oldColor) {
				// Paired with the downward ratio so old maps to new: 131 to 100 gives
				// (-31/124)*255 = -63.75, and 131*1.25 - 63.75 = 100.
				float ratioDown = ((float) (newColor - oldColor) / (float) (255 - oldColor));
				resultOffset = (ratioDown * 255f);
			}
		} else {
			// scaling won't work for the new color, just use an offset
			resultOffset = (float) (newColor - oldColor);
		}
		return resultOffset;
	}

	/**
	 * Some images are a default gray, but need to be themed. If the loadable
	 * is tintable, the middle gray of the drawable is converted to the
	 * loadable's themed tint color.
	 *
	 * @param loadable the loadable that decides tinting and its color
	 * @param drawable the drawable to tint
	 * @return the drawable passed in.
	 */
	public static Drawable tintDrawable(ILoadable loadable, Drawable drawable) {
		if (drawable != null && loadable != null && loadable.isTintable()) {
			// Drops any earlier filter so tinting a reused drawable does not stack.
			drawable.clearColorFilter();
			tintDrawable(drawable, DrawableTintingUtil.MIDDLE_GRAY, loadable.getThemedTintColor());
		}
		return drawable;
	}
}
