// Stand-in for Google Play services maps: an empty FrameLayout that hands an in-memory GoogleMap to
// getMapAsync once created; taps on it reach the map's click listeners; it shows the open info
// window's view above its marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.state";
    private static final String STATE_CAMERA = "camera";
    private static final String STATE_MAP_TYPE = "map_type";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;
    private boolean resumed;

    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Creates the map (restoring the camera saved by onSaveInstanceState) and serves waiting getMapAsync calls. */
    public void onCreate(Bundle savedInstanceState) {
        if (map != null) {
            return;
        }
        map = new GoogleMap(this);
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
        if (state != null) {
            state.setClassLoader(CameraPosition.class.getClassLoader());
            CameraPosition camera = state.getParcelable(STATE_CAMERA);
            if (camera != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
            }
            map.setMapType(state.getInt(STATE_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL));
        }
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
        loadIfReady();
    }

    public void onResume() {
        resumed = true;
        loadIfReady();
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        pendingCallbacks.clear();
        if (map != null) {
            map.destroy();
            map = null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            Bundle state = new Bundle();
            state.putParcelable(STATE_CAMERA, map.getCameraPosition());
            state.putInt(STATE_MAP_TYPE, map.getMapType());
            outState.putBundle(STATE_KEY, state);
        }
    }

    /** The callback gets the map on the main looper; before onCreate it waits for it. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        if (map != null) {
            deliver(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                break;
            // Movement only cancels a tap: unlike the real MapView, dragging or pinching never
            // pans or zooms the camera, whatever UiSettings holds.
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    tapping = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapping) {
                    tapping = false;
                    map.onTap(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Shows the info window's view, at most the map's size, with its bottom centre at the marker's point. */
    void showInfoWindow(View window, Point at, View.OnClickListener onClick) {
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = at.x - window.getMeasuredWidth() / 2;
        params.topMargin = at.y - window.getMeasuredHeight();
        window.setOnClickListener(onClick);
        addView(window, params);
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap target = map;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (map == target) {
                    callback.onMapReady(target);
                }
            }
        });
    }

    private void loadIfReady() {
        if (map != null && resumed) {
            final GoogleMap target = map;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (map == target && resumed) {
                        target.markLoaded();
                    }
                }
            });
        }
    }
}
