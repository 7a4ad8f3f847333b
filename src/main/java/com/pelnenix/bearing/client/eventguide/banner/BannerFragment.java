/*
 * The fragment starts hidden and is bound to BannerService between onStart and onStop. Once
 * connected, it registers itself as the delegate and shows a banner at once. After that, each
 * bannerTimerFired from the service swaps the image or hides it. The service field is the shared
 * state: both the timer callback and taps go through it, and it is null while unbound.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.view.LoadableImageView;

/**
 * The banner under a guide screen (phones): shows the banner that {@link BannerService} turns to,
 * and a tap opens the banner's link.
 */
public class BannerFragment extends Fragment implements IBannerServiceDelegate, View.OnClickListener {
    public static final String BANNER_TAG = "banner_fragment";

    private LoadableImageView bannerView;
    private BannerService service;
    /**
     * Connecting sets the field and delegate, then draws right away instead of waiting for the
     * first rotation.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BannerService.BannerServiceBinder) binder).getService();
            service.setDelegate(BannerFragment.this);
            bannerTimerFired();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bannerView = new LoadableImageView(getActivity());
        bannerView.setAdjustViewBounds(true);
        bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bannerView.setOnClickListener(this);
        // Stays hidden until a banner is available, so an empty slot takes no space.
        bannerView.setVisibility(View.GONE);
        return bannerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().bindService(new Intent(getActivity(), BannerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // The delegate is cleared before unbinding, so the service stops calling a stopped
        // fragment.
        if (service != null) {
            service.setDelegate(null);
            service = null;
        }
        getActivity().unbindService(connection);
        super.onStop();
    }

    @Override
    public void bannerTimerFired() {
        // Unbound, or no banner, hides the view.
        Banner banner = service != null ? service.getNextBanner() : null;
        // The callback can arrive before onCreateView has built the view, in which case it is
        // ignored.
        if (bannerView == null) {
            return;
        }
        if (banner == null) {
            bannerView.setVisibility(View.GONE);
        } else {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.load(new ListLoadable(banner.getAssetPath(), banner.getBannerAssetUrl(), DBContext.DBContextType.EVENT));
        }
    }

    @Override
    public void onClick(View view) {
        // The tap asks the service again instead of remembering the shown banner. A banner without
        // a URL makes the tap do nothing.
        Banner banner = service != null ? service.getNextBanner() : null;
        if (banner == null || TextUtils.isEmpty(banner.getUrl())) {
            return;
        }
        // The two checks are independent: a host may log the action, navigate, do both or do
        // neither.
        if (getActivity() instanceof BaseGameActivity) {
            ((BaseGameActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.TAP_BANNER);
        }
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).navigateToLaunchItem(banner.getUrl(), null);
        }
    }
}
