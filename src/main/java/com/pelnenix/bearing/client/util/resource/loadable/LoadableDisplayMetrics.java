package com.pelnenix.bearing.client.util.resource.loadable;

import android.util.DisplayMetrics;

/**
 * A class to test for the proper sizes of images given the device the right size.
 */
public class LoadableDisplayMetrics {
    /**
     * Returns one of the 'icon_size' values.
     */
    public static int iconDimension(final boolean isTabletSize, final int densityDpi) {
        // 48 is the fallback for any density not listed below.
        int dim = 48;

        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                dim = 36;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dim = 48;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dim = 72;
                break;
            // These cases are 320 and 480 dpi, giving 96 and 144.
            case DisplayMetrics.DENSITY_XHIGH:
                dim = 96;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                dim = 144;
                break;
        }

        // Phone and tablet sizes are both kept as they are, so the same density gives
        // 72 at high density.
        return dim * modifier(isTabletSize);
    }

    private static int modifier(boolean useTabletSize) {
        return 1;
    }
}
