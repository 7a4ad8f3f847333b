/*
 * Shows an event's map as image tiles read from local storage on a Google map that has no base
 * layer, and downloads the tiles first when they are missing. setupGoogleMap creates the helper,
 * tile source and tile provider on first use and keeps them. It then adds the overlay and holds
 * the camera to a minimum zoom and to the map's bounds. While a download runs, a local broadcast
 * receiver updates a progress dialog. On a ready broadcast for this map, the receiver unregisters
 * itself and runs setupGoogleMap again before reloading markers. Every dialog uses the tag
 * "map_dialog", so there is one place to look a dialog up.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public class CustomMapFragment extends BaseExtendedMapFragment
	implements CCMapConstants, ISuccessFailure, ManagedPermissionActivity {

	private static final String TAG = CustomMapFragment.class.getSimpleName();

	/**
	 * Created on the first setupGoogleMap call that reaches this point. Its base path is set only
	 * if an event is active at that moment.
	 */
	private FilesystemTileSource tileSource;
	/**
	 * Kept across setupGoogleMap calls and shut down in onDestroyView, which empties its bitmap
	 * cache.
	 */
	private CustomTileProvider tileProvider;
	private ImageMapHelper mapHelper;

	@Override
	protected void setupGoogleMap() {
		super.setupGoogleMap();

		final GoogleMap gMap = getExtendedMap();
		// Nothing below runs until the superclass has produced a map.
		if (gMap == null) {
			return;
		}
		final Map theMap = getTheMap();

		if (theMap != null) {
			if (mapHelper == null) {
				mapHelper = new ImageMapHelper(theMap);
			}
			final Event event = ActiveEventHelper.getActiveEvent(getActivity());

			// The download branch runs only when an event is active and its tiles are missing.
			// With no event, the overlay is still set up, but the tile source gets no base path.
			if (event != null && !mapHelper.tilesExistLocally(event.getOid())) {
				boolean connectedToNetwork = NetworkAvailabilityCheck.isNetworkAvailable();

				// Without a network, the no-connection alert is shown and setup stops before any
				// overlay, listener or title is set. Either button on that alert leaves the
				// screen.
				if (!connectedToNetwork) {
					showDialog(2);
					return;
				}
				// listen for download progress of the map tiles
				registerMapInflaterReceiver();
				// If the shared manager is already downloading this map, only the progress dialog
				// is shown, so no second download is started. Otherwise this map is queued and any
				// earlier dialog, such as a failure alert, is dismissed first.
				boolean working = MapInflateManager.getInstance().isWorking();
				if (working && MapInflateManager.getInstance().isUpdating(getTheMap())) {
					showDialog(1);
				} else {
					MapInflateManager mapInflateManager = MapInflateManager.getInstance();
					mapInflateManager.setContext(this.getActivity());
					mapInflateManager.loadSingleMap(getTheMap(), null);

					DialogFragment oldFragment = getDialogFragment();
					if (oldFragment != null) {
						oldFragment.dismiss();
					}
					showDialog(1);
				}
			}

			if (tileSource == null) {
				tileSource = new FilesystemTileSource(256, ".png");
	
				if (event != null) {
					tileSource.setBasePath(FilesystemUtil.getFullLocalPathFor(theMap.getFullTileBaseDir(event.getOid())));
				}
			}

			if (tileProvider == null) {
				tileProvider = new CustomTileProvider(tileSource);
			}

			Handler handler = new Handler();

			// Runs 100 ms later. It restores a recorded cameraPosition, or, when none exists, fits
			// the camera to the map's bounds.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (cameraPosition == null) {
						resetToCenter(gMap);
					} else {
						gMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
			}, 100);

			// With no base map type, only the tile overlay added below is drawn.
			gMap.setMapType(GoogleMap.MAP_TYPE_NONE);

			gMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

			gMap.getUiSettings().setRotateGesturesEnabled(false);
			gMap.getUiSettings().setTiltGesturesEnabled(false);

			// Checks two limits on every camera change. Zooming out past the provider's minimum
			// snaps back to the map centre at that zoom. Panning outside the map's bounds animates
			// to the nearest point inside. Each branch stores the result in cameraPosition, which
			// the delayed runnable restores on a later setup.
			gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					if (position.zoom < tileProvider.getMinZoom()) {
						CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mapHelper.getCenter(), tileProvider.getMinZoom());
						cameraPosition = CameraPosition.fromLatLngZoom(mapHelper.getCenter(), tileProvider.getMinZoom());

						gMap.animateCamera(update);
					} else {
						VisibleRegion region = gMap.getProjection().getVisibleRegion();

						ImageMapHelper.MapOverScrollListener listener = mapHelper.getOverscrollListener();

						// The listener is given the current visible region and map before its
						// bounds checks are called.
						listener.initWithGoogleMap(region, gMap);

						if (!listener.locationInsideMapBounds()) {
							LatLng nearestPoint = listener.getScrollToMapPosition(gMap);

							// When no nearest point is found, the camera position is accepted as
							// it is.
							if (nearestPoint != null) {
								cameraPosition = CameraPosition.fromLatLngZoom(nearestPoint, tileProvider.getMinZoom());

								gMap.animateCamera(CameraUpdateFactory.newLatLng(nearestPoint));
							} else {
								cameraPosition = position;
							}
						} else {
							cameraPosition = position;
						}
					}
				}
			});

			// set the primary location for this event.
			getMapMarkerManager().getDataSource().setPrimaryLocations(getPrimaryLocationOids());

			Map map = getTheMap();

			getActivity().setTitle(map.getName());
		}
	}

	/**
	 * Fits the overscroll bounds into a box the size of the map's own width and height, with 10
	 * pixels of padding.
	 */
	private void resetToCenter(final GoogleMap gMap) {
		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mapHelper.getOverscrollListener().getBounds(),
		getTheMap().getWidth(), getTheMap().getHeight(), 10);
		gMap.moveCamera(update);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Null when setup never reached the provider, for example when no map was available or the
		// no-network path returned early.
		if (tileProvider != null) {
			tileProvider.shutdown();
		}
	}

	@Override
	protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation location) {
		MarkerOptions options = super.markerOptions(location);

		// Locations passed to setPrimaryLocations in setupGoogleMap get the alternate icon. The
		// anchor of 0.5, 0.5 centres each icon on its position instead of the default bottom
		// centre.
		if (getMapMarkerManager().getDataSource().isPrimaryLocation(location)) {
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_b));
		} else {
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
		}

		options.anchor(0.5f, 0.5f);

		return options;
	}

	/**
	 * Non-null only while registered. unregisterReceiver clears it, so calling unregisterReceiver
	 * again does nothing.
	 */
	private BroadcastReceiver mapReadyReceiver;

	private void registerMapInflaterReceiver() {
		mapReadyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DialogFragment frag = getDialogFragment();

				// Broadcasts for a different map oid only retitle the spinner as waiting for the
				// download to start.
				if (mapMatchesIntent(intent)) {
					if ("com.pelnenix.MAP_FAILED".equals(intent.getAction())) {
						if (getDialogFragment() != null) {
							getDialogFragment().dismiss();
						}
						showDialog(3);

						if (frag != null) {
							frag.dismiss();
						}

						unregisterReceiver();
					} else if ("com.pelnenix.MAP_PROGRESS".equals(intent.getAction())) {
						// Progress defaults to 0 when the extra is absent.
						float progress = intent.getFloatExtra("progress", 0f);
						String title = intent.getStringExtra("title");

						if (frag instanceof SpinningProgressDialog) {
							((SpinningProgressDialog) frag).setProgress(progress);
							((SpinningProgressDialog) frag).setTitle(title);
						}
					} else if ("com.pelnenix.MAP_READY".equals(intent.getAction())) {
						if (frag != null) {
							frag.dismiss();
						}

						// The receiver is unregistered before setupGoogleMap runs again. If the
						// tiles now exist locally, that call skips the download branch and
						// registers no new receiver.
						unregisterReceiver();
						clearGoogleMapMarkers();
						setupGoogleMap();
						reloadMarkers(null);
					}
				} else {
					if (frag instanceof SpinningProgressDialog) {
						((SpinningProgressDialog) frag).setTitle(getString(com.pelnenix.bearing.R.string.waiting_for_download_to_start));
					}
				}
			}

			// Matches only when the intent carries an "oid" extra equal to this fragment's map
			// oid.
			private boolean mapMatchesIntent(Intent intent) {
				return intent.hasExtra("oid")
						&& getMapOid().equals(intent.getStringExtra("oid"));
			}
		};

		IntentFilter filter = new IntentFilter("com.pelnenix.MAP_READY");

		filter.addAction("com.pelnenix.MAP_PROGRESS");
		filter.addAction("com.pelnenix.MAP_FAILED");

		// Registered through LocalBroadcastManager on the application context, so only broadcasts
		// sent within this process arrive.
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(mapReadyReceiver, filter);

	}

	private void unregisterReceiver() {
		if (mapReadyReceiver != null) {
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(mapReadyReceiver);
			mapReadyReceiver = null;
		}
	}

	/**
	 * Returns null when there is no fragment manager or no fragment tagged "map_dialog". A
	 * fragment that is found is cast to DialogFragment.
	 */
	protected DialogFragment getDialogFragment() {
		Fragment frag = null;
		FragmentManager mgr = getFragmentManager();

		if (mgr != null) {
			frag = mgr.findFragmentByTag("map_dialog");
		}

		if (frag != null) {
			frag = (DialogFragment) frag;
		} else {
			frag = null;
		}

		return (DialogFragment) frag;
	}

	/**
	 * An existing dialog only causes a warning to be logged. onCreateDialog returns null for id 1
	 * while a spinner is showing, so no duplicate is added, and unknown ids show nothing.
	 */
	private void showDialog(int dialogId) {
		if (getFragmentManager().findFragmentByTag("map_dialog") != null) {
			CCLogger.warn(TAG, "showDialog dialog already visible");
		}

		DialogFragment dialog = onCreateDialog(dialogId);

		if (dialog != null) {
			dialog.show(getFragmentManager(), "map_dialog");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops progress, ready and failure broadcasts from reaching this fragment once it is
		// stopped.
		unregisterReceiver();
	}

	/**
	 * Both alert buttons call onBackPressed, so dismissing either alert leaves the map screen.
	 */
	protected DialogFragment onCreateDialog(int id) {
		AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
			@Override
			public void doPositiveClick(AlertDialogFragment dialog) {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}

			@Override
			public void doNegativeClick(AlertDialogFragment dialog) {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		};

		DialogFragment fragment = null;

		// 1: downloading, 2: no network connection, 3: download failed
		if (1 == id) {
			// Returns null when a spinner is already up, so a repeated showDialog(1) keeps the
			// current progress.
			if (getDialogFragment() != null && getDialogFragment() instanceof SpinningProgressDialog) {
				fragment = null;
			} else {
				SpinningProgressDialog progressDialog = new SpinningProgressDialog();

				// Determinate and starting at 0, so MAP_PROGRESS broadcasts fill it in.
				progressDialog.setIndefinite(false);
				progressDialog.setTitle(getString(com.pelnenix.bearing.R.string.map_downloading_to_device));
				progressDialog.setProgress(0f);
				fragment = progressDialog;
			}
		} else if (2 == id) {
			fragment = AlertDialogFragment.buildDialog(com.pelnenix.bearing.R.string.map_not_ready,
					com.pelnenix.bearing.R.string.map_not_available_without_connection,
					com.pelnenix.bearing.R.string.universal_ok, -1, delegate);
		} else if (3 == id) {
			fragment = AlertDialogFragment.buildDialog(com.pelnenix.bearing.R.string.map_not_ready,
					com.pelnenix.bearing.R.string.map_download_failed,
					com.pelnenix.bearing.R.string.universal_ok, -1, delegate);
		}

		return fragment;
	}
}
