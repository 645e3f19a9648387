/*
 * Shows users near the device both as map markers and as a paged list, with a panel for choosing
 * the search radius. Once the map is ready, updateMyLocation reads the GPS tracker and puts the
 * own marker at index 0 of markers. After the camera zoom finishes, loadUsers asks the server for
 * a page and appends one marker and one NearbyUser per result. markers and nearbyUsers therefore
 * stay aligned with an offset of one, and marker clicks rely on that to scroll to and highlight
 * the matching list row. resetList must run before a fresh updateMyLocation so that the offset,
 * the lists and the map start empty.
 */
package app.nearby;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.feed.usernearby.GPSTracker;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.util.AppPreferences;
import app.util.ToastHelper;

import app.model2.BaseModel;
import app.model2.LocationInfo;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own listener for list paging, marker clicks, button clicks, map readiness, the
 * radius seek bar and row clicks, so every callback works on the fields below.
 */
public class NearbyFragment extends BaseFragment
		implements
		PullAndLoadListview.ListViewListener, 
		GoogleMap.OnMarkerClickListener, 
		View.OnClickListener,
		OnMapReadyCallback, 
		SeekBar.OnSeekBarChangeListener, 
		NearbyUserAdapter.ProfileClickListener,
		ActivityFragmentCarrier.CarrierListener {

	private PullAndLoadListview listView;
	private NearbyUserAdapter adapter;

	private TextView doneText;
	private TextView distanceText;
	private SeekBar distanceSeekBar;
	private RelativeLayout settingsLayout;

	private TextView titleText;
	private ImageView backButton;

	private ImageView closeButton, locationButton, distanceButton;

	private TextView errorText;
	private ProgressBar loadingBar;

	private Activity activity;

	/**
	 * Filled by updateMyLocation from the tracker and sent with every search; city receives the
	 * country-name lookup and goes out as countryName.
	 */
	private String country = "";
	private String city = "";
	
	
	/**
	 * Offset sent with the next search; 0 asks for the first page, and it advances by 20 after
	 * each page that returned users.
	 */
	private int pageOffset = 0;
	/**
	 * After adapter.setItems this is the very list the adapter shows, so clearing either side
	 * empties both.
	 */
	private List<NearbyUser> nearbyUsers = new ArrayList<NearbyUser>();
	/**
	 * Index 0 holds the own marker when there is one; later entries follow nearbyUsers in the same
	 * order.
	 */
	private List<Marker> markers = new ArrayList<Marker>();
	/**
	 * Null until onMapReady; the methods that add markers assume it is already set.
	 */
	private GoogleMap mapController;

	/**
	 * Radius in km last reported by the seek bar; it is written to preferences only when Done is
	 * pressed.
	 */
	private float distanceKm = 0;

	/**
	 * Fetched lazily from the session config; while it is null, updateMyLocation does nothing.
	 */
	private GPSTracker gpsTracker;

	/**
	 * Marker currently drawn with the selected icon; it goes back to the friend icon when another
	 * marker is clicked.
	 */
	private Marker selectedMarker;
	private Marker myMarker;

	private View rootView = null;

	/**
	 * Drawable ids chosen from the theme by loadMarkerIcons; they must be set before any marker is
	 * created.
	 */
	private int friendIcon=0;
	private int meIcon=0;
	private int selectedIcon=0;
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_user_nearby, null);
		// initViews reads resources through activity, which onAttach sets earlier in the fragment
		// lifecycle.
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast assumes the host context is an Activity; later code uses it for resources,
		// preferences and finish().
		this.activity = (Activity) context;
	}

	/**
	 * Measures from the tracker's current position to the user's stored location. Example: 2345 m
	 * gives 2345/1000*10 = 23.45, which rounds to 23 and becomes 2.3 km.
	 */
	private double calculateDistance(LocationInfo location) {
		
		float[] results = { 0 };
		Location.distanceBetween(gpsTracker.getLatitude(), gpsTracker.getLongitude(),
				location.latitude, location.longitude, results);
		// metres to kilometres, rounded to one decimal
		return (double) Math.round(results[0] / 1000f * 10f) / 10.0f;

	}

	/**
	 * Requests one page of users around the current position within the stored radius; a stored 0
	 * means auto and sends 5 instead. The callback below feeds the results into the map, the list
	 * and pageOffset.
	 */
	private void loadUsers(final int offset) {
		double distance=AppPreferences.getDistance(activity);
		ServerApi2.searchByLocation(requireActivity(), distance == 0 ? 5 :distance, buildSearchParams(),
				offset, new ServerApi2.HistoryCallback() {

					// This callback handles both outcomes: a null message means items holds the
					// page, and any other message is shown as an error.
					@Override
					public void onFailure(Vector<BaseModel> items, double distance,
										  LocationInfo p, long total, boolean hasNext, String message) {

						if (message == null) {
							errorText.setVisibility(View.GONE);
							if (items != null)
								if (items.size() == 0) {
									// An empty page ends paging: the load-more footer is turned
									// off and pageOffset stays where it was.
									listView.setPullLoadEnable(false);
								} else {
									listView.setPullLoadEnable(hasNext);
									for (int i = 0; i < items.size(); i++) {
										// Each item is cast to UserProfile and needs a location;
										// its marker is added right away with the plain friend
										// icon.
										UserProfile userInfo = (UserProfile) items
												.elementAt(i);
										LatLng position = new LatLng(
												userInfo.location.latitude,
												userInfo.location.longitude);
										final MarkerOptions markerOptions = new MarkerOptions()
												.position(position).icon(
														BitmapDescriptorFactory
																.fromResource(friendIcon));
										// Appending here keeps markers one step ahead of
										// nearbyUsers, because the own marker sits at index 0.
										markers.add(mapController.addMarker(markerOptions));
										NearbyUser nearbyUser = new NearbyUser();
										nearbyUser.setUserInfo(userInfo);
										nearbyUser.setMarker(markerOptions);
										nearbyUser.setDistance(calculateDistance(userInfo.location));
										nearbyUser.setFollowed(AppConfig.getCurrentProfile().isInJoinedList(userInfo));
										nearbyUser.setFollowCount(userInfo.followers);
										nearbyUsers.add(nearbyUser);

									}
									// Passes the fragment's own list, so the adapter shows every
									// row gathered so far, not only this page.
									adapter.setItems(nearbyUsers);

									pageOffset = pageOffset + 20;
								}
						} else {
							// Only a failing first page shows the inline error text; later pages
							// just toast.
							if (offset == 0) {
								errorText.setVisibility(View.VISIBLE);
								errorText.setText(message);
							}
							ToastHelper.showSuccessToast(activity, message);
						}

						// The list comes back one second later, which also hides the loading bar
						// that updateMyLocation showed.
						stopRefreshing();
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showList();
							}
						}, 1000);

					}

					// Left empty: search results arrive through the other callback.
					@Override
					public void onListLoaded(Vector<BaseModel> items, String message,long total, boolean hasNext, String cache) {
					}

				});

	}

	/**
	 * Returns -1 for a marker not in the list and 0 for the own marker.
	 */
	private int indexOfMarker(Marker marker) {
		return markers.indexOf(marker);
	}

	private void showList() {

		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

	}

	/**
	 * Snapshot of the tracker position plus the country lookups, built fresh for each request, so
	 * every page uses the position at that moment.
	 */
	private LocationInfo buildSearchParams() {
		LocationInfo locationInfo = new LocationInfo();
		locationInfo.latitude = gpsTracker.getLatitude();
		locationInfo.longitude = gpsTracker.getLongitude();
		locationInfo.countryCode = country;
		locationInfo.countryName = city;
		return locationInfo;
	}

	/**
	 * Wires up the radius panel, the toolbar buttons and the list; the panel starts out showing
	 * the auto distance text.
	 */
	private void initViews(View view) {

		// Runs first so the icon ids are ready before any marker is added.
		loadMarkerIcons();
		errorText = view.findViewById(R.id.tvError);
		loadingBar = view.findViewById(R.id.pgLoading);
		settingsLayout=view.findViewById(R.id.rlSetting);
		settingsLayout.setOnClickListener(this);
		distanceText=view.findViewById(R.id.tvDistance);
		distanceSeekBar=view.findViewById(R.id.sbDistance);
		
		backButton=view.findViewById(R.id.imgBack);
		titleText=view.findViewById(R.id.tvTitle);
		doneText=view.findViewById(R.id.tvDone);
		doneText.setVisibility(View.VISIBLE);
		doneText.setOnClickListener(this);
		backButton.setOnClickListener(this);
		titleText.setText(activity.getResources().getString(R.string.filter));
		distanceText.setText(activity.getResources().getString(R.string.distance)+": "+activity.getResources().getString(R.string.auto));
		
		distanceSeekBar.setOnSeekBarChangeListener(this);
		
		
		closeButton=view.findViewById(R.id.imgBack1);
		locationButton=(ImageView)view.findViewById(R.id.imgCurrentlocation);
		distanceButton=(ImageView)view.findViewById(R.id.imgDistanceSetting);
		closeButton.setOnClickListener(this);
		locationButton.setOnClickListener(this);
		distanceButton.setOnClickListener(this);
		listView = view.findViewById(R.id.lvPullandLoad);
		// Pull-to-refresh stays off, and load-more is enabled only after a page reports hasNext.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setListViewListener(this);
		adapter = new NearbyUserAdapter(activity);
		adapter.setListener(this);
		listView.setAdapter(adapter);
		
		

		
		// The map fragment is looked up after a 100 ms delay rather than at once; if it is not
		// found, onMapReady never runs and no users load.
		Handler h=new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
		       SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
		        .findFragmentById(R.id.map);
		if(mapFragment != null)
		    mapFragment.getMapAsync(NearbyFragment.this);
		}
		},100);

	}
	
	
	/**
	 * Deferred so the list has laid out its rows before they are measured. The chosen row is
	 * scrolled to about a third of the way down: with a list 900 px high and rows 150 px high,
	 * margin = 300 - 50 = 250 px from the top.
	 */
	private void scrollToMarker(final Marker marker) {
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// the first marker is the own location, so list rows are shifted by one
				int index=indexOfMarker(marker)-1;
				int margin = (listView.getHeight() / 3)
						- (listView.getChildAt(0).getHeight() / 3);
				listView.smoothScrollToPositionFromTop(index, margin);
				// Highlights the same row; setSelectedPosition redraws the list.
				adapter.setSelectedPosition(index);
			}
		}, 100);
	}

	/**
	 * Centres the map on the device and starts the search once the zoom animation finishes. If
	 * location is switched off, it only opens the settings dialog and loads nothing.
	 */
	private void updateMyLocation() {

		if (gpsTracker == null) {
			// Read from session storage under the key gps; without it the method returns quietly.
			gpsTracker = (GPSTracker) AppConfig.getSessionConfig()
					.readRaw("gps");
			if (gpsTracker == null) {
				return;
			}
		}
		if (!gpsTracker.isLocationEnabled()) {
			gpsTracker.showSettingsDialog();
		} else {
			showLoading();
			double lat = gpsTracker.getLatitude();
			double lng = gpsTracker.getLongitude();
			city = gpsTracker.getCountryName2(lat, lng);
			country = gpsTracker.getCountryCode2(lat, lng);
			LatLng pp = new LatLng(lat, lng);
			// After resetList, myMarker is null, so the own marker is recreated and inserted at
			// index 0; otherwise it is only moved.
			if (myMarker == null) {
				myMarker = mapController.addMarker(new MarkerOptions()
						.position(pp).icon(
								BitmapDescriptorFactory
										.fromResource(meIcon)));
				markers.add(0, myMarker);
			} else
				myMarker.setPosition(pp);
			mapController.moveCamera(CameraUpdateFactory
			.newLatLng(pp));
			// loadUsers runs only from onFinish, so a cancelled animation skips the search.
			mapController.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, new GoogleMap.CancelableCallback() {
				
				@Override
				public void onFinish() {
					loadUsers(pageOffset);
				}
				
				@Override
				public void onCancel() {
					
				}
			});
		}
}

	private void stopRefreshing() {
		listView.stopLoadMore();
	}

	/**
	 * Returns paging, both lists, the map overlays and the selection to the empty state; myMarker
	 * is cleared along with the map so the next updateMyLocation adds a new one at index 0.
	 */
	private void resetList() {
		adapter.clear();
		pageOffset = 0;
		nearbyUsers.clear();
		markers.clear();
		if (mapController != null)
			mapController.clear();
		selectedMarker = null;
		myMarker = null;
	}
	
	
	
	
	
	
	/**
	 * Themes 0 to 6 each pick a matching set of friend, own and selected icons; any other value
	 * gets the theme 0 set.
	 */
	private void loadMarkerIcons() {
		int theme = AppPreferences.getTheme(activity);
		switch (theme) {
		case 0:
			friendIcon = R.drawable.marker_friend;
			meIcon = R.drawable.marker_me2x;
			selectedIcon=R.drawable.marker_friend_sel;
			break;
		case 1:
			friendIcon = R.drawable.marker_friend_theme1;
			meIcon = R.drawable.marker_me2x_theme1;
			selectedIcon=R.drawable.marker_friend_sel_theme1;
			break;
		case 2:
			friendIcon = R.drawable.marker_friend_theme2;
			meIcon = R.drawable.marker_me2x_theme2;
			selectedIcon=R.drawable.marker_friend_sel_theme2;
			break;
		case 3:
			friendIcon = R.drawable.marker_friend_theme3;
			meIcon = R.drawable.marker_me2x_theme3;
			selectedIcon=R.drawable.marker_friend_sel_theme3;
			break;
		case 4:
			friendIcon = R.drawable.marker_friend_theme4;
			meIcon = R.drawable.marker_me2x_theme4;
			selectedIcon=R.drawable.marker_friend_sel_theme4;
			break;
		case 5:
			friendIcon = R.drawable.marker_friend_theme5;
			meIcon = R.drawable.marker_me2x_theme5;
			selectedIcon=R.drawable.marker_friend_sel_theme5;
			break;
		case 6:
			friendIcon = R.drawable.marker_friend_theme6;
			meIcon = R.drawable.marker_me2x_theme6;
			selectedIcon=R.drawable.marker_friend_sel_theme6;
			break;

		default:
			friendIcon = R.drawable.marker_friend;
			meIcon = R.drawable.marker_me2x;
			selectedIcon=R.drawable.marker_friend_sel;
			break;
		}

	}
	
	/**
	 * Counterpart of showList: the spinner replaces the list while a search runs.
	 */
	public void showLoading() {
		loadingBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {

	}

	/**
	 * Fired by the list footer; asks for the next page at the current pageOffset after a short
	 * delay.
	 */
	@Override
	public void onLoadMore() {
		listView.resetLastItemPosition();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadUsers(pageOffset);
			}
		}, 100);

	}

	/**
	 * Consumes back only to close the radius panel; otherwise the host handles it.
	 */
	@Override
	public boolean onBackPressed() {
		if(settingsLayout.getVisibility()==View.VISIBLE){
			settingsLayout.setVisibility(View.GONE);
			return true;
		}else{
			return false;
		}
		
	}

	/**
	 * Current location and Done both clear everything and search again; Done first saves the
	 * radius chosen on the seek bar.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.imgCurrentlocation) {
			resetList();
			updateMyLocation();
		}else
		if (v.getId() == R.id.imgDistanceSetting) {
			settingsLayout.setVisibility(View.VISIBLE);
			// The value is scaled before rounding, so a stored 2.5 km puts the bar at 25.
			distanceSeekBar.setProgress((int) Math.round(AppPreferences.getDistance(activity) * 10));
			// A stored 0 is shown as auto instead of 0.0km.
			distanceText.setText(activity.getResources().getString(R.string.distance)+": "+(AppPreferences.getDistance(activity)==0? getResources().getString(R.string.auto):AppPreferences.getDistance(activity)+"km"));
		}else
			if(v.getId()==R.id.imgBack){
				settingsLayout.setVisibility(View.GONE);	
				
			}
		else if (v.getId() == R.id.imgBack1) {
			activity.finish();
		}else
			if(v.getId()==R.id.tvDone){
				settingsLayout.setVisibility(View.GONE);
				// distanceKm holds whatever the seek bar last reported, including the value set
				// when the panel was opened.
				AppPreferences.setDistance(distanceKm, activity);
				distanceSeekBar.setProgress((int) Math.round(AppPreferences.getDistance(activity) * 10));
				distanceText.setText(activity.getResources().getString(R.string.distance)+": "+(AppPreferences.getDistance(activity)==0? getResources().getString(R.string.auto):AppPreferences.getDistance(activity)+"km"));
				// resetList comes before updateMyLocation so the new results start at offset 0 and
				// the own marker returns to index 0.
				resetList();
				updateMyLocation();
				
			}
	}

	/**
	 * The own marker at index 0 is left to the map's default handling. For any other marker, the
	 * list scrolls to its row and its icon swaps with that of the previously selected marker.
	 * Returning false keeps the map's default of centring on the marker and opening its info
	 * window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (indexOfMarker(marker) == 0)
			return false;
		scrollToMarker(marker);
		if(selectedMarker!=null)
			selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(friendIcon));
		marker.setIcon(BitmapDescriptorFactory.fromResource(selectedIcon));
		selectedMarker = marker;
		return false;
	}

	@Override
	public void onItemClick(UserProfile user) {
		if (user.getId() != AppConfig.getCurrentProfile().user.getId())
			ActivityFragmentCarrier.openProfile(activity, user);

	}

	
	/**
	 * Configures the map, clears state and searches, then checks coarse location permission.
	 * Without it, a request is made with code 1; with it, the own-location layer is enabled and
	 * the search starts again.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		mapController = map;
		mapController.getUiSettings().setZoomControlsEnabled(false);
		mapController.getUiSettings().setMapToolbarEnabled(false);
		mapController.setMapType(3);
		mapController.setOnMarkerClickListener(NearbyFragment.this);
		resetList();
		updateMyLocation();

		if (ContextCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				Toast.makeText(activity, "Location permission is need to granted ", Toast.LENGTH_SHORT).show();
			}
			requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

		} else {
			mapController.setMyLocationEnabled(true);
			updateMyLocation();
		}
	}

	/**
	 * Seek bar steps are tenths of a kilometre: progress 25 gives 2.5 km, and 0 reads as auto.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		   distanceKm=((float)progress/10);
			distanceText.setText(activity.getResources().getString(R.string.distance)+": "+(progress==0? getResources().getString(R.string.auto):distanceKm+"km"));
	
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		// Location updates stop when the view is destroyed or paused; onResume asks for a new fix.
		if (gpsTracker != null) {
			gpsTracker.stopUpdates();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (gpsTracker != null) {
			gpsTracker.stopUpdates();
		}
	}


	/**
	 * Code 1 matches the requests made in onMapReady and onResume. On grant, the own-location
	 * layer is enabled and the search runs one second later; on denial, only a toast appears.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					mapController.setMyLocationEnabled(true);
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						updateMyLocation();

					}
				}, 1000);

			} else {

				Toast.makeText(activity, "Permission was not granted ", Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Acts only when the map is ready and no users are listed yet, so returning to a loaded screen
	 * keeps its results. With permission, it asks the tracker for a fresh fix and searches one
	 * second later.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mapController != null && nearbyUsers.size() == 0) {
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				mapController.setMyLocationEnabled(true);

				if (gpsTracker != null) {
					gpsTracker.requestLocation(null);

				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						updateMyLocation();

					}
				}, 1000);

			} else {

				if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					Toast.makeText(activity,"Location permission is need to granted ", Toast.LENGTH_SHORT).show();
				}
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}

		}
	}

}
