/*
 * Shows nearby events on a Google Map and in a list below it. Once the map is ready and fine
 * location is granted, a GoogleApiClient delivers a location fix that centers the camera and calls
 * loadPlaces, which runs a GeoFire radius query around the camera center. When the query is ready,
 * each matching key is fetched from "eventos", formatted into a date line, and added as a list row
 * and a red marker. Camera idle events reload once the center moves far enough. The events,
 * eventItems, eventKeys and markers lists are appended together, so one position addresses the
 * same event in each.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ThemeHelper;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.base.places.nearby.adapter.EventsAdapter;
import app.model.EventItem;
import app.model.GeoPoint;
import app.model.PersonItem;
import app.nearby.GeoDistance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registered as its own map-ready callback, Play Services connection callbacks and fused location
 * listener. The four camera listeners are set only in attachLocation, so camera-driven reloads
 * start only after location permission is confirmed.
 */
public class EventsMapFragment extends Fragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        LocationListener {


    /*LATITUDE E LONGITUDE TEMPORÁRIOS*/
    double latitude, longitude;
    /**
     * Child SupportMapFragment taken from the layout; this fragment forwards onCreate, onResume,
     * onPause, onLowMemory and onDestroy to it by hand.
     */
    SupportMapFragment mapFragment;
    /**
     * Null until onMapReady; loadPlaces and onLocationChanged dereference it, and both are reached
     * only after attachLocation or the button set up in onMapReady.
     */
    private GoogleMap map;
    /**
     * Database root; addEvent reads each event record at eventos/<key> from here.
     */
    private DatabaseReference eventsRef;
    /**
     * GeoFire index of event locations that loadPlaces queries by radius.
     */
    private DatabaseReference geoFireRef;
    /**
     * Found in onMapReady, so the list can receive an adapter only after the map is ready.
     */
    private RecyclerView recyclerView;
    // The entry point to Google Play Services
    GoogleApiClient apiClient;
    /**
     * Built afresh on every onConnected call.
     */
    LocationRequest locationRequest;
    /**
     * The query currently feeding the list; loadPlaces replaces it, and addEvent callbacks compare
     * against it to drop results from a replaced query.
     */
    GeoQuery geoQuery;
    Marker currentMarker;
    /**
     * Key and coordinates collected by onKeyEntered until onGeoQueryReady turns them into fetches.
     */
    ArrayList<GeoPoint> eventLocations;
    /**
     * Full event data, read by position when a row is clicked.
     */
    private List<EventItem> events;
    /**
     * Row data shown by the adapter; the adapter keeps the list instance that existed when it was
     * built.
     */
    private List<PersonItem> eventItems;
    /**
     * Database keys in the same order as events, passed on to ShowEventActivity.
     */
    private List<String> eventKeys;
    /**
     * Rebuilt on every onGeoQueryReady; onCameraIdle reads its item count.
     */
    EventsAdapter adapter;
    /**
     * Markers in the same order as the rows, so a clicked position finds its marker.
     */
    private List<Marker> markers; //para foco no marcador
    private SharedPreferences preferences;
    private String queryType = "church";
    private ImageButton restaurantButton;
    LatLng lastLocation;
    /**
     * Theme mode read from the "Options" preferences under "modo", with 0 as the default.
     */
    Integer mode;
    /**
     * Returns true only for ConnectionResult.SUCCESS. For a user-resolvable error it shows the
     * Play Services dialog with request code 0 and still returns false; the caller only logs the
     * result and continues setup either way.
     */
    private boolean isPlayServicesAvailable() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result,
                        0).show();
            }
            return false;
        }
        return true;
    }
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    View rootView;

    /**
     * Stores both strings in the arguments Bundle so they survive fragment recreation; onCreate
     * reads them back.
     */
    public static EventsMapFragment newInstance(String param1, String param2) {
        EventsMapFragment fragment = new EventsMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public EventsMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reloads only when the camera center is at least a quarter of the visible diagonal away from
     * lastLocation. For example, an 8000 m diagonal gives 2000 m: a pan of 1500 m keeps the
     * current results, while 2500 m reloads and moves lastLocation. Any exception, such as from
     * the projection, is swallowed.
     */
    @Override
    public void onCameraIdle() {
        try {
            final CameraPosition cameraPosition = map.getCameraPosition();
            final LatLng centerLatLng = cameraPosition.target;
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            double distInter = GeoDistance.distanceMeters(bounds.northeast, bounds.southwest) / 4;
            // A null lastLocation becomes Double.MAX_VALUE, so the first idle after startup always
            // reloads.
            double distanceToLast = lastLocation == null ? Double.MAX_VALUE : GeoDistance.distanceMeters(centerLatLng, lastLocation);
            if (distanceToLast >= distInter) {
                loadPlaces(queryType);
                // Updated even when loadPlaces found no network, so the next reload again needs a
                // full quarter-diagonal move.
                lastLocation = centerLatLng;
                if (adapter != null) {
                    // The new query completes asynchronously, so this count still belongs to the
                    // previous adapter.
                    if (adapter.getItemCount() > 0) {
                        noDataView.setVisibility(View.INVISIBLE);
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                }
            }
            Log.d("onLocationChanged", "Parei o movimento: " + cameraPosition.target.latitude);
        } catch (Exception e) {

        }
    }

    @Override
    public void onCameraMove() {
        Log.d("onLocationChanged", "The camera is moving.");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("onLocationChanged", "Camera movement canceled.");
    }

    /**
     * Only logs the cause of the movement; reloading is decided in onCameraIdle.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d("onLocationChanged", "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d("onLocationChanged", "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.d("onLocationChanged", "The app moved the camera.");
        }
    }

    /**
     * Runs after buildApiClient's asynchronous connect succeeds. Updates are requested only when
     * fine location is granted; without it nothing is requested and no fix arrives. Exceptions are
     * swallowed.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d("onLocationChanged", "Connectei");
        try {
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(10000); // ten seconds, in milliseconds
            locationRequest.setFastestInterval(5000); // five seconds, in milliseconds
            // Balanced power accuracy is enough here, since only the first fix is used before
            // updates are removed.
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                Log.d("onLocationChanged", "Connectei 2");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Failures and suspensions are ignored; no fix then arrives, but the camera listeners still
     * trigger loads on idle.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Shown when a load finds no events; looked up in onCreateView.
     */
    private TextView noDataView;

    /**
     * Applies the stored theme, inflates the layout, prepares the lists and database references,
     * then starts the child map so onMapReady can follow. Everything after inflation sits in one
     * try, so a failure leaves the fragment without a map callback and returns whatever rootView
     * holds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BackupManager bm = new BackupManager(getActivity());
        preferences = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        mode = preferences.getInt("modo", 0);
        // Mode 0 keeps the activity's current theme; 1 or more selects one through ThemeHelper
        // before inflation, so the new views use it.
        if (mode >= 1) {
            getActivity().setTheme(ThemeHelper.themeFor(mode, false));
        }
        // Inflate the layout for this fragment

        if (rootView != null) {
            // A root view kept from an earlier call is detached from its parent before a new one
            // is inflated.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // An InflateException is swallowed; rootView then stays as before, and the
            // findViewById below fails inside the outer try.
            rootView = inflater.inflate(R.layout.fragment_eventos_mapa, container, false);
        } catch (InflateException e) {
        }
        Log.v("Mapa", "Eventos");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only asks for the permission here; the result is picked up later by onMapReady
                // or onResume checking it again.
                checkLocationPermission();
            }

            // The result is only logged, and setup continues whether or not Play Services are
            // usable.
            if (!isPlayServicesAvailable()) {
                Log.d("onCreate", "Finishing test case since Google Play Services are not available");
            } else {
                Log.d("onCreate", "Google Play Services available.");
            }
            // Lists start empty so callbacks that run before the first load find them non-null.
            this.eventLocations = new ArrayList<GeoPoint>();
            eventItems = new ArrayList<>();
            events = new ArrayList<>();
            eventKeys = new ArrayList<>();
            noDataView = (TextView) rootView.findViewById(R.id.nodata);
            eventsRef = FirebaseDatabase.getInstance()
                    .getReference();
            geoFireRef = FirebaseDatabase.getInstance()
                    .getReference("/eventos/geofire");
            DatabaseReference placesGeoFireRef = FirebaseDatabase.getInstance()
                    .getReference("/igrejas/geofire");
            // Obtain the supportmapfragment and get notified when the map is ready to be used.
            mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);

            try {
                // Driven by hand like the other map lifecycle calls; a failure shows a Toast and
                // setup goes on.
                mapFragment.onCreate(savedInstanceState);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Google Maps problem", Toast.LENGTH_SHORT).show();
            }

            // Resumed right away so the map renders without waiting for this fragment's own
            // onResume.
            mapFragment.onResume();
            try {
                // Initializes the Maps SDK so BitmapDescriptorFactory and CameraUpdateFactory can
                // be used before the map object exists.
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // onMapReady runs later on the main thread and wires up the map, list and location.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {

        }
        return rootView;
    }

    /**
     * Removing the GeoFire listeners stops key callbacks after the fragment is gone, and
     * disconnecting the client ends location delivery.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mapFragment != null) mapFragment.onDestroy();
        } catch (Exception e) {

        }
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Handles the first fix: stores it as lastLocation, centers the camera, zooms to 12 and loads
     * around it, then stops updates.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("onLocationChanged", "entered");
        if (currentMarker != null) {
            currentMarker.remove();
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Setting lastLocation here means the idle after the zoom animation reloads only if the
        // center is a quarter-diagonal away from the fix.
        lastLocation = latLng;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title("Current Position");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        // moveCamera is immediate, so loadPlaces below queries around the fix, while the zoom
        // animation is still running and the radius comes from the pre-zoom bounds.
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        map.animateCamera(CameraUpdateFactory.zoomTo(12));
        loadPlaces(queryType);
        Log.d("onLocationChanged", String.format("latitude:%.3f longitude:%.3f", latitude, longitude));
        if (apiClient != null) {
            // Stops updates after one fix, so later device movement doesn't recenter the map over
            // the user's panning.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            Log.d("onLocationChanged", "Removing Location Updates");
        }
        Log.d("onLocationChanged", "Exit");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (mapFragment != null) mapFragment.onLowMemory();
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the map and sets its type, attaches location when allowed, then sets up the list and
     * the reload button that depend on rootView.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later, the camera listeners and the location client are attached
            // only if the permission is already granted. Otherwise a request is made, and onResume
            // attaches them once it is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                attachLocation();
            } else {
                checkLocationPermission();
            }

        } else {
            attachLocation();
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        LinearLayoutManager linearLayout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayout);
        // Fixed size tells the RecyclerView that item changes won't alter its own dimensions.
        recyclerView.setHasFixedSize(true);


        // Each click reloads around the current camera center, regardless of lastLocation.
        restaurantButton = (ImageButton) rootView.findViewById(R.id.btnRestaurant);
        restaurantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPlaces(queryType);
            }
        });
    }

    /**
     * Pauses the map and stops location updates; resuming doesn't request them again, because
     * onResume attaches only when apiClient is null.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mapFragment != null) mapFragment.onPause();
        } catch (Exception e) {

        }
        try {
            if (apiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        } catch (Exception e) {

        }
    }

    /**
     * apiClient == null keeps a client from being rebuilt on every resume; this path covers
     * permission granted after onMapReady had to ask for it.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mapFragment != null) mapFragment.onResume();
        } catch (Exception e) {

        }
        if (map != null && apiClient == null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            attachLocation();
        }
    }

    /** Connects the location client and listens to the camera, so that panning loads events. */
    private void attachLocation() {
        // Connecting is asynchronous; the camera listeners below are active right away.
        buildApiClient();
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraMoveCanceledListener(this);
        // Needs fine location at runtime on Android 6.0 and later; callers on those versions check
        // it before calling.
        map.setMyLocationEnabled(true);
    }

    /**
     * Disconnects any existing client before replacing it, so two clients never deliver updates to
     * this listener. The connect result arrives in onConnected or onConnectionFailed.
     */
    protected synchronized void buildApiClient() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        apiClient.connect();
    }

    /**
     * Returns true when fine location is already granted. Otherwise both branches request it with
     * request code 99, without showing any explanation, and return false. The grant result goes to
     * the activity, and callers here ignore the return value.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Asking user if explanation is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {


                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);

            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
            return false;

        } else {
            return true;
        }
    }

    /**
     * True only when an active network is connected or connecting; any exception, such as a
     * detached activity, gives false.
     */
    public boolean isNetworkAvailable() {
        boolean outcome = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                outcome = true;
            }
        } catch (Exception e) {

        }
        return outcome;
    }

    /**
     * Without network it keeps all current results and shows a Snackbar. With network it clears
     * the map and every list, then queries GeoFire around the camera center. Results arrive in two
     * asynchronous stages, the GeoFire keys and then each event record.
     */
    protected void loadPlaces(String queryType) {
        Log.d("onLocationChanged", "loadPlaces called");
        if (isNetworkAvailable()) {
            this.map.clear();
            this.eventLocations = new ArrayList<GeoPoint>();
            eventItems = new ArrayList<>();
            events = new ArrayList<>();
            eventKeys = new ArrayList<>();
            CameraPosition cameraPosition = map.getCameraPosition();
            LatLng centerLatLng = cameraPosition.target;
            final GeoFire GeofireObj = new GeoFire(geoFireRef);
            // markers, like the other lists, is reset only when the network check passes.
            markers = new ArrayList<>();
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            // Half the visible diagonal, expressed in kilometres for GeoFire. For example, an 8000
            // m diagonal gives a 4 km radius, while a 30000 m diagonal gives 15, which is capped
            // at 10 km.
            double distInter = GeoDistance.distanceMeters(bounds.northeast, bounds.southwest) / 2000;
            if (distInter >= 10 || distInter < 0) {
                distInter = 10;
            }
            // Detaching the old query stops its keys from landing in the freshly created
            // eventLocations.
            if (this.geoQuery != null) {
                this.geoQuery.removeAllListeners();
            }
            this.geoQuery = GeofireObj.queryAtLocation(new GeoLocation(centerLatLng.latitude, centerLatLng.longitude), distInter);
            // Captured so each record callback can tell whether its query is still the current
            // one.
            final GeoQuery currentQuery = this.geoQuery;
            this.geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                @Override
                public void onKeyEntered(String document_ID, GeoLocation location) {
                    GeoPoint point = new GeoPoint();
                    point.key = document_ID;
                    point.lat = location.latitude;
                    point.lon = location.longitude;
                    eventLocations.add(point);
                }

                // Exits and moves are ignored; the list changes only on the next full load.
                @Override
                public void onKeyExited(String document_ID) {
                }

                @Override
                public void onKeyMoved(String document_ID, GeoLocation location) {

                }

                // Builds a new adapter over the current eventItems, then fetches each collected
                // key. The empty-state view here counts GeoFire hits, before addEvent drops old or
                // missing events.
                @Override
                public void onGeoQueryReady() {
                    //Dados do geofire carregados, agora colocá-los em marcadores
                    adapter = new EventsAdapter(eventItems, getActivity(), new EventsAdapter.OnEventClickListener() {
                        @Override
                        public void onEventClick(View itemView, int position) {

                            Log.v("Evento", "" + position);
                            try {
                                // The position is valid for markers, events and eventKeys alike,
                                // because addEvent appends to all of them in the same callback.
                                Marker marker = markers.get(position);
                                map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                                marker.showInfoWindow();
                                EventItem item = events.get(position);
                                String key = eventKeys.get(position);
                                Intent in = new Intent(getActivity(), ShowEventActivity.class);
                                Bundle b = new Bundle();
                                b.putLong("dataini", item.dataini);
                                b.putLong("datafim", item.datafim);
                                b.putString("key", key);
                                b.putString("desc", item.desc);
                                b.putString("nome", item.nome);
                                b.putString("endereco", item.endereco);
                                b.putString("igreja", item.place_name);
                                b.putString("url_image", item.url_image);
                                b.putString("uid", item.uid);
                                b.putString("place_id", item.place_id);
                                // Coordinates come from the marker, meaning the GeoFire position
                                // rather than any field in the event record.
                                b.putDouble("latitude", marker.getPosition().latitude);
                                b.putDouble("longitude", marker.getPosition().longitude);
                                b.putInt("freq", item.freq);
                                in.putExtras(b);
                                startActivity(in);

                            } catch (Exception e) {
                                Log.v("Evento: ", e.getMessage());

                            }

                        }
                    });
                    recyclerView.setAdapter(adapter);
                    for (int i = 0; i < eventLocations.size(); i++) {
                        addEvent(i, eventLocations.get(i).key, eventLocations.get(i).lat, eventLocations.get(i).lon, adapter);
                    }
                    if (eventLocations.size() > 0) {
                        noDataView.setVisibility(View.INVISIBLE);
                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                    }

                }

                // Query errors are ignored, leaving the list empty.
                @Override
                public void onGeoQueryError(DatabaseError error) {
                }

                // Fetches one event record and, if it is still relevant, adds its row, data, key
                // and marker. Records arrive in network order, so rows follow response order, not
                // key order; index is only logged.
                public void addEvent(final int index, final String eventKey, final double lat, final double lon, final EventsAdapter adapter) {
                    eventsRef.child("eventos").child(eventKey).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            EventItem item = dataSnapshot.getValue(EventItem.class);
                            // Drops missing records and responses whose query a newer loadPlaces
                            // has replaced, so old events never enter the new lists.
                            if (item == null || currentQuery != geoQuery) {
                                return;
                            }
                            String data = "";
                            // Moves today forward to the event's weekday, with Sunday=1 through
                            // Saturday=7. For example, today Thursday (5) and an event on Tuesday
                            // (3) give 7-(5-3)=5 days, which is next Tuesday. On the same weekday,
                            // 0 days keeps today.
                            if (item.freq == 1) { //Se é semanal, faz contas para calcular proxima ocorrencia
                                Date dataInicio = new Date(item.dataini);
                                Date dataFim = new Date(item.datafim);
                                Calendar c = Calendar.getInstance();
                                int diaSemanaAtual = c.get(Calendar.DAY_OF_WEEK);
                                int diasToAdd;
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(dataInicio);
                                int diaSemanaNoEvento = cal.get(Calendar.DAY_OF_WEEK);
                                if (diaSemanaAtual <= diaSemanaNoEvento) {
                                    diasToAdd = diaSemanaNoEvento - diaSemanaAtual;
                                } else { //pula para proxima semana
                                    //7-(6-5)//7-(dom-qui)
                                    diasToAdd = 7 - (diaSemanaAtual - diaSemanaNoEvento);
                                }
                                c.add(Calendar.DATE, diasToAdd);
                                // Takes the hour and minute from the original start, so the
                                // occurrence keeps the event's time of day.
                                c.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                                c.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                                c.setTimeZone(cal.getTimeZone());
                                SimpleDateFormat dfIniDate = new SimpleDateFormat("dd EEE | HH'h'mm", Locale.getDefault());
                                Date dHoje = new Date();
                                // An occurrence falling today shows only the day; any other date
                                // adds the month.
                                if (!ThemeHelper.isSameDay(dHoje, c.getTime())) {
                                    dfIniDate = new SimpleDateFormat("dd/MMM EEE | HH'h'mm", Locale.getDefault());

                                }
                                SimpleDateFormat date = new SimpleDateFormat(" - HH'h'mm", Locale.getDefault());
                                // For weekly events the end shows only its time, taken from the
                                // original end date.
                                data = dfIniDate.format(c.getTime()) + date.format(dataFim);
                            } else {//tratar eventos unicos como normalmente
                                Date dataInicio = new Date(item.dataini);
                                Date dataFim = new Date(item.datafim);
                                SimpleDateFormat dfIniDate = new SimpleDateFormat("dd EEE | HH'h'mm", Locale.getDefault());
                                Date dHoje = new Date();
                                // The month is added to the start when it isn't today.
                                if (!ThemeHelper.isSameDay(dHoje, dataInicio)) {
                                    dfIniDate = new SimpleDateFormat("dd/MMM EEE | HH'h'mm", Locale.getDefault());

                                }
                                SimpleDateFormat date = new SimpleDateFormat(" - HH'h'mm", Locale.getDefault());
                                // An end on a different day from the start shows its own day, and
                                // the month as well when the start isn't today.
                                if (!ThemeHelper.isSameDay(dataInicio, dataFim)) {
                                    date = new SimpleDateFormat(" - dd EEE | HH'h'mm", Locale.getDefault());
                                    if (!ThemeHelper.isSameDay(dHoje, dataInicio)) {
                                        date = new SimpleDateFormat(" - dd/MMM EEE | HH'h'mm", Locale.getDefault());
                                    }
                                }
                                data = dfIniDate.format(dataInicio) + date.format(dataFim);
                            }
                            // events that started up to 12 hours ago are still listed
                            long currentTime = Calendar.getInstance().getTimeInMillis();
                            // 12 hours equals 43,200,000 ms. For example, at 20:00 an event that
                            // started at 09:00 (11 h ago) is kept, while one from 07:00 (13 h ago)
                            // is dropped. Weekly events are kept whatever their start.
                            long timeLimit = 12 * 60 * 60 * 1000;
                            if (item.dataini >= (currentTime - timeLimit) || item.freq == 1) {
                                Log.v("Evento", index + " E");
                                // The four appends happen together in this one callback, which is
                                // what keeps list positions aligned with marker positions.
                                eventItems.add(new PersonItem(item.nome, data,
                                        R.drawable.ic_event_black_24dp, item.place_name, item.endereco));
                                events.add(new EventItem((item.nome), item.desc, item.uid, item.endereco, item.dataini, item.datafim,
                                        item.place_name, item.url_image, item.place_id, item.freq));
                                eventKeys.add(eventKey);
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(new LatLng(lat, lon));
                                markerOptions.title(item.nome);
                                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                Marker marker = map.addMarker(markerOptions);
                                markers.add(marker);
                                // The adapter was built over this same eventItems instance, so a
                                // full refresh shows the new row.
                                adapter.notifyDataSetChanged();
                            }

                        }

                        // A cancelled read is ignored, so that event simply doesn't appear.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }

            });
        } else {
            try {
                // With no network, the lists, markers and adapter are kept, and only a Snackbar
                // is shown.
                Snackbar.make(getView(), getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {

            }
        }
    }

}
