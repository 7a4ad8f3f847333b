/*
 * Star image view that picks its drawable from the themed background colour. After the base class
 * refreshes its style values, a white background gets the plain star and any other background gets
 * the bordered star.
 */
package com.pelnenix.bearing.game.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.util.StyleConstants;

public class BorderedStarImageView extends StyledImageView{

    public BorderedStarImageView(Context context) {
        super(context);
    }

    public BorderedStarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderedStarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void refreshThemeValues() {
        super.refreshThemeValues();

        // With no BACKGROUND style entry, the image set earlier is left unchanged.
        if(styleValues.get(StyleConstants.BACKGROUND) != null) {
            // The stored style value is a colour resource id, resolved to a colour here before
            // comparing.
            int backgroundColor = getContext().getResources().getColor(styleValues.get(StyleConstants.BACKGROUND));
            if(RGBColor.matches(Color.WHITE, backgroundColor)) {
                setImageResource(R.drawable.icon_star);
            } else {
                setImageResource(R.drawable.icon_star_bordered);
            }
        }
    }
}
