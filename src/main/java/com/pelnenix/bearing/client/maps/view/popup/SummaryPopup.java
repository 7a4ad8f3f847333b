/*
 * Builds the summary popup for a map location. setItem derives a title, subtitle, extra text and
 * nx URL from the item's location; show inflates the popup view on first use and fills its text
 * views; dismiss fades the view out and then hides it. The view is reused across items, so setItem
 * and then show must run for each item. The context is held weakly, and the URL travels as the
 * view's tag for PopupHelper.navigateToDetail.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Suppresses the lint warning for String.format calls made without an explicit locale.
 */
@SuppressLint("DefaultLocale")
public class SummaryPopup implements IMapPopup {

    private static final String TAG = SummaryPopup.class.getSimpleName();

    final String _mapOid;
    /**
     * A weak reference does not keep the context alive; getContext returns null once it is
     * collected or if it was never set.
     */
    WeakReference<Context> _context;
    View _popupView;
    ILocationItem _item;
    final AtomicBoolean _isAnimating = new AtomicBoolean();
    /**
     * Kept so that a repeated dismiss can cancel a fade that is still running.
     */
    Animator _runningAnimation;

    /**
     * Set by initDetailUrlAndTitle and read by fillView; these keep their previous values when
     * setItem gets a null location.
     */
    String urlString;
    String subtitle;
    String title;
    String extraText;

    public SummaryPopup(Context context, String mapOid) {
        setContext(context);
        _mapOid = mapOid;
    }

    protected void setContext(Context context) {
        _context = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return _context == null ? null : _context.get();
    }

    public View getPopupView() {
        return _popupView;
    }

    /**
     * Returns the cached view if there is one; otherwise inflates it, using the parent only for
     * layout params without attaching it. Returns null when the parent or its context is null.
     */
    protected View getPopupView(ViewGroup parent) {
        if (_popupView == null
                && parent != null) {
            Context context = parent.getContext();
            if (context == null) return null;

            // the popup view is inflated once and reused afterwards
            _popupView = LayoutInflater.from(context).inflate(
                    R.layout.view_marker_info_window, parent, false);
            _popupView.setLayoutParams(getParams(_popupView));

        }

        return _popupView;
    }

    private ViewGroup.LayoutParams getParams(View view) {
        ViewGroup.LayoutParams params = null;

        params = getGeomapDefaultLayoutParams(view);
        return params;
    }

    private ViewGroup.LayoutParams getGeomapDefaultLayoutParams(View view) {
        return view.getLayoutParams();
    }

    /**
     * The item must be non-null, since its location is read at once.
     */
    public void setItem(ILocationItem item) {
        CCLogger.log(getClass(), "setItem", "");
        _item = item;
        initDetailUrlAndTitle(_item.getLocation());
    }

    /**
     * Show the summary popup with title, subtitle and extra-text.
     *
     * @param parent the popup parent (map)
     */
    public View show(View parent) {
        final View popupView = getPopupView((ViewGroup) parent);

        fillView(popupView);

        return popupView;
    }

    /**
     * Dismiss the summary popup. Popup gradually hides itself.
     */
    public void dismiss() {
        // Does nothing when the view was never created or is already hidden.
        if (_popupView != null && _popupView.getVisibility() != View.GONE) {
            CCLogger.log(getClass(), "dismiss", null);

            if (_runningAnimation != null) {
                _runningAnimation.cancel();
                _runningAnimation = null;
            }

            ObjectAnimator anim = getOutPopupAnimation(_popupView);
            _runningAnimation = anim;
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding the view only at the end keeps it visible while it fades.
                    _popupView.setVisibility(View.GONE);
                    _isAnimating.set(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // nothing
                }
            });

            anim.start();
        }
    }

    /*
     * Fade-out animation used when the popup is dismissed.
     */
    protected ObjectAnimator getOutPopupAnimation(View view) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        // The duration is the platform short animation time; the context must still be reachable
        // here.
        alphaAnimator.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
        return alphaAnimator;
    }

    //update views, with fields filled
    void fillView(View aPopupView) {

        TextView view = (TextView) aPopupView.findViewById(R.id.list_item_title);
        view.setText(title);
        // Empty texts are set to GONE, so MapMarkerView skips them when measuring and laying out.
        view.setVisibility(StringUtility.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);
        view = (TextView) aPopupView.findViewById(R.id.list_item_subtitle);
        view.setText(subtitle);
        view.setVisibility(StringUtility.isNullOrEmpty(subtitle) ? View.GONE : View.VISIBLE);
        view = (TextView) aPopupView.findViewById(R.id.list_item_extra_text);
        view.setText(extraText);
        view.setVisibility(StringUtility.isNullOrEmpty(extraText) ? View.GONE : View.VISIBLE);

        //update tag, which will be used in navigateTo method
        aPopupView.setTag(urlString);
    }

    //set detailUrl, title, subtitle, extraText
    protected void initDetailUrlAndTitle(LocationWrapperFactory.BaseLocation location) {
        // Without a location, nothing is updated.
        if (location != null) {
            // Extra text is reset first, so only the single-entity branch sets it.
            extraText = "";

        	if (location.hasMergedLocations()) {
        		// Merged locations show no title, a tally as the subtitle, and a list URL covering
        		// all the merged location oids.
        		title = "";

        		subtitle = location.tallyMergedLocations();

        		ArrayList<String> locationOids = new ArrayList<String>(
        				location.getMergedLocationOids());
        		String locationOidsArg = StringUtility.componentsJoinedByString(
        				locationOids, ",");

        		urlString = String.format(
        				"nx://itemsAtLocation?location_oids=%s&map_oid=%s",
        				locationOidsArg, _mapOid);

            } else {
                // Several things at one place show the place name and a tally; a single entity
                // shows its name, its date range and the place name as extra text.
                final boolean hasManyThings = location.hasManyThings();
                final boolean shouldUseListUrl = location.shouldUseListUrl();

                if(hasManyThings) {
                    title = location.getName();
                    subtitle = location.tallyThingsAtLocation();
                } else {
                    title = location.getEntityName();
                    subtitle = location.getStartEndDate();
                    extraText = location.getName();
                }

                if (shouldUseListUrl) {
               		urlString = String.format(
        					"nx://itemsAtLocation?location_oid=%s&map_oid=%s",
        					location.getLocationOid(), _mapOid);
                } else {
        			urlString = NavigatorUrl
        					.detailUrlWithTableNameAndOid(
        							location.getEntityTableName(),
        							location.getEntityOid());
                }
            }
		}
	}

}
