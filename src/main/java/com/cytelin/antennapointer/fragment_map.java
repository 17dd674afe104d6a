/*
 * Shows a Google map that, depending on the mode argument, draws a single azimuth line or a fan of
 * azimuths from a chosen point, a point-to-point line with bearing and distance, or antenna
 * sectors around a tower together with the live position, a logged track and GPX overlays.
 * onResume loads state from two preference stores and onPause saves it back. draw_map rebuilds
 * every overlay from the shared fields whenever a dialog result, marker drag or long press changes
 * them. Accelerometer and magnetometer readings become a filtered compass azimuth, fused location
 * fixes supply position, speed and track, and both paths end in RotateMapAndCompassIndicator. A
 * two-marker terrain profile fetches elevation samples on a worker thread, charts them and keeps
 * them in a private temp file, while address, marker, GPX and sector work also runs off the UI
 * thread and posts map changes back.
 */
package com.cytelin.antennapointer;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.PolyUtil;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for map, marker, camera, sensor and Google API client callbacks, so
 * every handler reads and writes the same fields. The mode value decides which handlers draw
 * anything. Most map work assumes mMap is set, which happens only in onMapReady.
 */
public class fragment_map extends Fragment
        implements OnMapReadyCallback, SensorEventListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener, GoogleMap.OnPolylineClickListener,
        GoogleMap.OnPolygonClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnCameraIdleListener {

    /**
     * Entries decoded by MultiAzimuthDecodeString, each holding the four numbers of one
     * '#'-separated group. draw_map and loadSectorsFromDb read them by index, and what each index
     * means depends on mode and on which values are negative.
     */
    public List<Double[]> wykaz = new ArrayList<Double[]>();
    /**
     * Terrain profile samples, each {latitude, longitude, cumulative distance in km, elevation}.
     * getElevation and readProfilefromTemp fill it; the chart tap handler, draw_chart and
     * saveProfileToTemp read it.
     */
    public List<double[]> wyniki_all = new ArrayList<double[]>();

    protected static final String TAG = "location-updates-sample";

    MapView mapView;
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * From and To coordinates. A value of zero in both latitude and longitude is treated as unset
     * by draw_map, getLastKnowLoc and checkPermissionAfterPermission.
     */
    double FromLatitude = 0, FromLongitude = 0;
    double ToLatitude = 0, ToLongitude = 0;
    int TypMapy;
    /**
     * Input for single-azimuth mode: the target is placed at this bearing and distance from From.
     * onResume reloads both from the settings file, with defaults 90 and 10.
     */
    double bearing, distance = 100.0;
    /**
     * Magnetic declination in degrees at From. computeOrientation adds it to the compass yaw; it
     * is recomputed in onResume and after a long press moves From.
     */
    float declination;
    double azimuthFromCompass;
    /**
     * Camera zoom kept across redraws, since draw_map re-centres at the current zoom rather than
     * resetting it; onPause and onCameraIdle persist it.
     */
    float ZoomLevel = 10;
    float MapTilt = 0;
    double AntennaLatitude = 0.0, AntennaLongitude = 0.0;
    double TowerLatitude = 0.0, TowerLongitude = 0.0;
    double CurrentLatitude, CurrentLongitude;
    /**
     * References to the markers draw_map last added. mMap.clear removes the markers themselves,
     * and draw_map adds new ones, so these always point to the latest set.
     */
    Marker MarkerTo, MarkerFrom, MarkerTower, MarkerAntenna, MarkerKompas;
    Marker empty;
    Polyline line, lineMulti, sladNaMapie;

    ImageButton rotate, toogle;

    GroundOverlay wskaznik;
    GroundOverlayOptions wskaznik_opcje;

    LatLng nadajnik, From, To, antena;
    ArrayList<LatLng> markerPoints;
    /**
     * Row cap for visible GPX files, markers and sector rows. onCreateView sets it to 3 or to -1,
     * and -1 means no cap.
     */
    int max = 3;
    TextView opis, kompas, from, to;
    Marker oznacznik, MarkerTowerMulti, MarkerAntennaMulti;
    Boolean limit_function = false;

    FloatingActionMenu materialDesignFAM;
    FloatingActionButton lock_transmitter, lock_position_on_map, log_track, terrain_profile, not, transmitterPosiion;

    LineData lineData;
    LineDataSet dataSet;
    LineChart chart;

    CameraUpdate yourLocation;
    CameraPosition currentPlace;
    databaseMarker myDbX;
    databaseSector myDbSector;
    databaseGPX myDbGPX;

    databaseMarker myDb;
    logowanieTrasy mService;

    double azymutOK = 0.0, elewacjaOK = 0.0, compassOffset = 0.0;
    String towerVadilation = "";
    String multiAzimuth = "";
    String description = "";
    String name_tower = "";
    String opisFrom, opisTo;
    String plikiGPXopis = "";

    /**
     * Polyline id to wykaz index, filled by draw_map and loadSectorsFromDb and emptied whenever
     * the map is cleared.
     */
    HashMap<String, Integer> linie = new HashMap<String, Integer>();
    /**
     * Marker id to the azimuth that marker stands for, so onMarkerClick can make that azimuth the
     * compass target in multi-azimuth mode.
     */
    HashMap<String, Double> markery = new HashMap<String, Double>();
    /**
     * Concatenated outline points of every drawn sector, tested as one polygon against each fix in
     * onLocationResult. Worker threads add to it, so clears and block additions lock on the list
     * itself.
     */
    List<LatLng> lista_sektorow = new ArrayList<LatLng>();
    TextView opis_speed, opis_distance;
    /**
     * Previous live fix, null until the first one arrives. Logged track segments start here, and
     * draw_map places the compass marker here in position mode.
     */
    Double lastLatitude = null, lastLongitude = null;
    /**
     * Last known location found by getLastKnowLoc. checkPermissionAfterPermission uses it when no
     * live fix exists yet.
     */
    Double lastLat = null, lastLong = null;
    /**
     * Segment polylines of the logged track. They are removed and the list cleared when logging
     * starts or when the track file is read again.
     */
    List<Polyline> logowanySlad = new ArrayList<Polyline>();
    List<Polyline> logowanyGPX = new ArrayList<Polyline>();
    Polyline sladGPX;
    boolean useCluster = false;
    Boolean GPXpath;


    /**
     * True between onServiceConnected and unbinding. It guards every unbindService call and every
     * read of mService.
     */
    boolean mBound = false;
    LinearLayout t_left, t_right;
    RelativeLayout layout;
    int width, height;
    boolean BylResume = false;
    int intAzimuthInDegress = 0;
    boolean gotPosition = false;
    boolean useGPS = true;
    boolean showCompass = true;
    /**
     * Which screen this fragment is, taken from the "mode" argument and compared against the
     * *_FRAGMENT constants. azimuth_mode 1 means one azimuth and 2 means several.
     */
    int mode, azimuth_mode = 1;
    double GPS_speed;
    /**
     * When true, a long press in position mode drops a user marker instead of moving From.
     * selectedTab 2, starting a log and the floating button set it.
     */
    Boolean nadajnikZablokowany = false;
    /**
     * When true the camera follows the live fix; when false RotateMapAndCompassIndicator keeps the
     * current camera target.
     */
    Boolean sledzeniePozycji = true;
    Boolean logowanieTrasy = false;
    /**
     * While true, long presses place profile markers instead of moving points.
     */
    Boolean terrain_profile_on = false;
    /**
     * Which profile marker the next long press places: 0 for the first and 1 for the second,
     * alternating.
     */
    int profile_enum;
    double TowerLatitude_kontrola, TowerLongitude_kontrola;
    Double NowLatitude, NowLongitude;
    /**
     * Subtracted from the rounded azimuth when the compass marker is rotated. draw_map sets it to
     * the camera bearing, and RotateMapAndCompassIndicator resets it to 0.
     */
    double GPS_bearing, compass_rotation = 0.0;
    int azimuth_old_dec = 0;
    Boolean noGPS = false;
    int track_color, sector_color, sector_interior_color;
    /**
     * Overlay colours, -1 until onResume reads the colour settings.
     */
    int main_line_color = -1, secondary_line_color = -1;
    Boolean bylResume = false;
    boolean NorthOnTop = true;
    Boolean profile_ok = false;
    Polyline profile_line;
    Marker profile_1, profile_2;
    Marker profile_selected;
    double profile_1_latitude, profile_1_longitude;
    double profile_2_latitude, profile_2_longitude;
    double totalDistance = 0;
    Boolean screenAlwaysOn = false;
    /**
     * Source of sectors in position mode: 1 is the decoded towerVadilation string, 2 the sector
     * database and 3 GPX files.
     */
    int selectedTab;
    /**
     * Weight of each new reading in the sensor low-pass filters, replaced in onResume by the
     * lowPassFilter setting. A value of 1 follows raw readings, and smaller values smooth more.
     */
    float cLPF = 0.1f;

    private static final int REQUEST_CHECK_SETTINGS = 101;

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 0;

    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 0;

    protected GoogleApiClient mGoogleApiClient;


    private FusedLocationProviderClient FusedLocationClient;
    private LocationManager mLocationManager;
    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    protected LocationRequest mLocationRequest;

    /**
     * Represents a geographical location.
     */
    protected Location mCurrentLocation;


    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";

    /**
     * Time when the location was updated represented as a String.
     */
    private String mLastUpdateTime;
    /**
     * Request codes passed to setTargetFragment and matched in onActivityResult. Several of them
     * also serve as values of mode.
     */
    public static final int FROM_FILE = 3;
    public static final int GEOCODER_FRAGMENT = 2;
    public static final int AZIMUTH_FRAGMENT = 1;
    public static final int MULTIAZIMUTH_FRAGMENT = 5;
    public static final int TOWERVADILATION_FRAGMENT = 6;
    public static final int GPX_FRAGMENT = 7;
    public static final int POSITION_FRAGMENT = 4;
    public static final int FROM_MARKER = 8;
    public static final int SECTORS_FRAGMENT = 9;
    /**
     * Code for the storage permission request made by the track-logging button.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    private Boolean mRequestingLocationUpdates;
    /**
     * Code for the fine-location request; onRequestPermissionsResult reacts only to this code.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;


    public fragment_map() {
        // Required empty public constructor
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the widgets, starts the asynchronous map load, gets the two sensors, sets up the
     * profile chart and wires the floating buttons. Everything that needs the map waits for
     * onMapReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View myView = inflater.inflate(R.layout.fragment_map, container, false);

        getActivity().setTitle(getString(R.string.app_name));

        // The app name decides the row cap: with this name max is 3, otherwise -1, which means no
        // cap.
        if (getString(R.string.app_name).equals("Antenna Pointer")){
            limit_function=true;
            max=3;
        }else{
            limit_function=false;
            max=-1;
        }




        mapView = (MapView) myView.findViewById(R.id.mapView);
        // MapView needs each lifecycle call forwarded to it. onCreate is forwarded here, and
        // onResume, onPause, onDestroy and onLowMemory in the matching methods.
        mapView.onCreate(savedInstanceState);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        MapsInitializer.initialize(getActivity().getApplicationContext());


        // onMapReady runs later with the map, and mMap stays null until then.
        mapView.getMapAsync(this);

        // Without a mode argument this is 0, which no draw_map case and no menu case handles.
        mode = getArguments().getInt("mode", 0);


        kompas = (TextView) myView.findViewById(R.id.kompas);
        opis = (TextView) myView.findViewById(R.id.TXTopis);
        from = (TextView) myView.findViewById(R.id.TXTfrom);
        to = (TextView) myView.findViewById(R.id.TXTto);
        t_left = (LinearLayout) myView.findViewById(R.id.t_left);
        t_right = (LinearLayout) myView.findViewById(R.id.t_right);
        opis_speed = (TextView) myView.findViewById(R.id.speed);
        opis_distance = (TextView) myView.findViewById(R.id.distance);
        chart = (LineChart) myView.findViewById(R.id.chart);
        chart.setVisibility(View.GONE);

        rotate = (ImageButton) myView.findViewById(R.id.rotate);
        toogle = (ImageButton) myView.findViewById(R.id.toogle);
        rotate.setVisibility(View.GONE);
        toogle.setVisibility(View.GONE);


        // Accelerometer and magnetometer are both needed: computeOrientation combines them into a
        // rotation matrix.
        mgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accel = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        compass = mgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        materialDesignFAM = (FloatingActionMenu) myView.findViewById(R.id.fap_menu);
        lock_transmitter = (FloatingActionButton) myView.findViewById(R.id.lock_transmitter);
        lock_position_on_map = (FloatingActionButton) myView.findViewById(R.id.lock_location);
        log_track = (FloatingActionButton) myView.findViewById(R.id.log_track);
        terrain_profile = (FloatingActionButton) myView.findViewById(R.id.terrain_profile);


        //--- Wykres

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);

        // The elevation axis starts at the data minimum instead of zero, so small height changes
        // stay visible.
        chart.getAxisLeft().setStartAtZero(false);
        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(true);
        chart.getDescription().setText(getString(R.string.distance) + " [km]");

        // Tapping the chart moves a marker to the sample under the tap. The chart x value is
        // column 2 of a sample, so the match compares distances. With 512 samples over 10 km the
        // samples lie about 0.0196 km apart, well beyond the 0.001 tolerance, and the loop stops
        // at the first match.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                for (int i = 0; i < wyniki_all.size(); i++) {
                    double[] wyniki = wyniki_all.get(i);
                    if (Math.abs(e.getX() - wyniki[2]) <= 0.001) {
                        // An open info window would still show the old snippet, so it is closed
                        // before the move.
                        if (profile_selected != null) {
                            if (profile_selected.isInfoWindowShown()) {
                                profile_selected.hideInfoWindow();
                            }
                            profile_selected.setPosition(new LatLng(wyniki[0], wyniki[1]));
                            profile_selected.setSnippet(String.format("[%.6f;%.6f]", wyniki[0], wyniki[1]));

                        } else {
                            // The first tap creates a draggable violet marker (hue 270); later
                            // taps only move it.
                            profile_selected = mMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.defaultMarker(270))
                                    .position(new LatLng(wyniki[0], wyniki[1]))
                                    .title(getString(R.string.user_marker))
                                    .snippet(String.format("[%.6f;%.6f]", wyniki[0], wyniki[1]))
                                    .zIndex(0.5f)
                                    .draggable(true));
                        }

                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // Location is asked for at once; the map's my-location layer and updates depend on it.
        if (!checkPermissions()) {
            requestPermissions();
        }


        // Only position mode shows the floating menu and the north-up button; the other modes get
        // the map-type toggle instead.
        if (mode == POSITION_FRAGMENT) {
            materialDesignFAM.setVisibility(View.VISIBLE);
            rotate.setVisibility(View.VISIBLE);
            toogle.setVisibility(View.GONE);
        } else {
            materialDesignFAM.setVisibility(View.GONE);

            rotate.setVisibility(View.GONE);
            toogle.setVisibility(View.VISIBLE);
        }

        // Profile mode only shows the chart and changes what long presses do; it does not remove
        // any markers.
        terrain_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (terrain_profile_on == false) {
                    terrain_profile_on = true;
                    chart.setVisibility(View.VISIBLE);
                    materialDesignFAM.close(true);
                } else {
                    terrain_profile_on = false;
                    chart.setVisibility(View.GONE);
                    materialDesignFAM.close(true);
                }
            }
        });

        // A long press drops the whole profile: the samples, both markers, the line, the selected
        // marker, the chart data and the temp file, so readProfilefromTemp finds nothing
        // afterwards.
        terrain_profile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (wyniki_all.size() > 0) {
                    wyniki_all.clear();
                }

                if (mMap != null) {
                    if (profile_1 != null) {
                        profile_1.remove();
                        profile_1 = null;
                    }
                    if (profile_2 != null) {
                        profile_2.remove();
                        profile_2 = null;
                    }


                    if (profile_line != null) {
                        profile_line.remove();
                    }

                    if (profile_selected != null) {
                        profile_selected.remove();
                        profile_selected = null;
                    }
                }

                if (chart != null) {
                    chart.clear();
                }

                profile_ok = false;
                CleanProfileToTemp();
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                return true;
            }
        });

        // The label always names the opposite action, so it reads "unlock" while the transmitter
        // is locked.
        lock_transmitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nadajnikZablokowany == true) {
                    nadajnikZablokowany = false;
                    lock_transmitter.setLabelText(getString(R.string.lockTransmitter));
                } else {
                    nadajnikZablokowany = true;
                    lock_transmitter.setLabelText(getString(R.string.unlockTransmitter));
                }

            }
        });


        // Turning following off leaves the camera where the user moved it;
        // RotateMapAndCompassIndicator then uses the camera target.
        lock_position_on_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sledzeniePozycji == true) {
                    sledzeniePozycji = false;
                    lock_position_on_map.setLabelText(getString(R.string.lockLocation));
                } else {
                    sledzeniePozycji = true;
                    lock_position_on_map.setLabelText(getString(R.string.unlockLocation));
                }

            }
        });

        // Logging needs both storage and fine location. Starting clears the old track lines, locks
        // the transmitter, keeps the screen on, and both binds logowanieTrasy, so that mService
        // can be read, and starts it, so it keeps running after unbinding. Stopping unbinds first
        // and then stops it.
        log_track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) {

                    if (logowanieTrasy == false) {
                        logowanieTrasy = true;
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        log_track.setLabelText(getString(R.string.logTrackStop));
                        // The distance shown in position mode restarts at zero with each new log.
                        totalDistance = 0.0;

                        nadajnikZablokowany = true;
                        lock_transmitter.setLabelText(getString(R.string.unlockTransmitter));
                        for (Polyline line : logowanySlad) {
                            line.remove();
                        }
                        logowanySlad.clear();

                        Intent intent = new Intent(v.getContext(), logowanieTrasy.class);

                        // From goes to the service under the AntennaLatitude/AntennaLongitude
                        // keys, together with the sector string, the GPX flag and selectedTab.
                        intent.putExtra("AntennaLatitude", FromLatitude);
                        intent.putExtra("AntennaLongitude", FromLongitude);

                        intent.putExtra("towerVadilation", towerVadilation);
                        intent.putExtra("GPXpath", GPXpath);
                        intent.putExtra("selectedTab", selectedTab);
                        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                        getActivity().startService(intent);

                        Snackbar.make(getView(), getString(R.string.startLog), Snackbar.LENGTH_LONG).show();

                    } else {
                        logowanieTrasy = false;
                        log_track.setLabelText(getString(R.string.logTrack));
                        // Keep-screen-on stays set when the user setting asks for it.
                        if(screenAlwaysOn==false)
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        if (mBound) {
                            getActivity().unbindService(mConnection);
                            mBound = false;
                        }
                        Intent intent = new Intent(v.getContext(), logowanieTrasy.class);
                        getActivity().stopService(intent);

                        Snackbar.make(getView(), getString(R.string.stopLog), Snackbar.LENGTH_LONG).show();
                    }
                } else {

                    Snackbar.make(getView(), getString(R.string.noPermission), Snackbar.LENGTH_LONG).show();
                    // Storage is requested only when shouldShowRequestPermissionRationale is
                    // false; otherwise only the snackbar appears.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        });

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips north-up. Switching to north-up turns the camera back at once;
                // switching away leaves the turning to the next sensor or location update.
                NorthOnTop = !NorthOnTop;
                if (NorthOnTop == true) {
                    RotateMapAndCompassIndicator(true);
                }
            }
        });

        rotate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This toggles between normal and hybrid, and any other type, such as satellite or
                // terrain, switches to normal.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                return true;
            }
        });

        // Same normal/hybrid toggle as the long press on the rotate button, offered in the modes
        // that hide that button.
        toogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        });


        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        return myView;


    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Runs once the map exists. It registers this fragment for map events, places the built-in map
     * buttons under the row0 header after its first layout, applies the map type, draws From if it
     * is known, starts location and restores the saved profile.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnMapLongClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraIdleListener(this);
        if (mode == POSITION_FRAGMENT) {
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
        } else {

            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
        }

        mMap.setOnMarkerDragListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnPolylineClickListener(this);
        mMap.setOnPolygonClickListener(this);
        // The map toolbar stays only in position mode.
        if (mode != POSITION_FRAGMENT) {
            mMap.getUiSettings().setMapToolbarEnabled(false);
        }


        if (!checkPermissions()) {
            requestPermissions();
        } else {

        layout = (RelativeLayout) getActivity().findViewById(R.id.row0);
        ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();

            if (checkPermissions()) {
                // The global layout callback fires after row0 is measured, and its height becomes
                // the top offset of the map buttons. The listener removes itself, so this runs
                // once.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        width = layout.getMeasuredWidth();
                        height = layout.getMeasuredHeight();
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setZoomControlsEnabled(true);


                        // Before API 16 the removal method had the older name.
                        if (Build.VERSION.SDK_INT < 16) {
                            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);


                        } else {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // The map's built-in buttons are looked up by their internal view ids.
                        final View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));

                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        // The location button goes to the top right, 20 px below row0 and 20 px
                        // from the right edge.
                        rlp.setMargins(0, height + 20, 20, 0);

                        locationButton.setLayoutParams(rlp);

                        // Posted so that the button has been laid out and has a height. Until then
                        // its height reads 0, and 110 is used instead.
                        locationButton.post(new Runnable() {

                            @Override
                            public void run() {
                                int height_lock = locationButton.getHeight();
                                if (height_lock == 0) {
                                    height_lock = 110;
                                }

                                // In these three modes the zoom controls go below the location
                                // button, at row0 height plus the button height plus two 20 px
                                // gaps. With row0 at 200 and the button at 110 that is 350. The
                                // map compass, another built-in view and the rotate button line up
                                // with the location button.
                                if (mode == POSITION_FRAGMENT || mode == AZIMUTH_FRAGMENT || mode == GEOCODER_FRAGMENT) {
                                    final View zoom_button = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("1"));
                                    RelativeLayout.LayoutParams zoom_layout = (RelativeLayout.LayoutParams) zoom_button.getLayoutParams();
                                    zoom_layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                    zoom_layout.setMargins(0, height + height_lock + 20 + 20, 20, 0);
                                    rotate.setMaxHeight(zoom_button.getHeight());
                                    rotate.setMaxWidth(zoom_button.getWidth());


                                    final View compass = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("4"));
                                    RelativeLayout.LayoutParams compass_layout = (RelativeLayout.LayoutParams) compass.getLayoutParams();
                                    compass_layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                    compass_layout.setMargins(0, height + 20, 20, 0);
                                    compass.setLayoutParams(compass_layout);

                                    final View info_button = getView().findViewById(R.id.rotate);
                                    RelativeLayout.LayoutParams info_layout = (RelativeLayout.LayoutParams) info_button.getLayoutParams();
                                    info_layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                    info_layout.setMargins(20, height + 20, 0, 0);
                                    info_button.setLayoutParams(info_layout);

                                    // The rotate button is sized to the location button so the two
                                    // match.
                                    rotate.setMaxHeight(height_lock);
                                    rotate.setMaxWidth(height_lock);


                                    final View button5 = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("5"));
                                    RelativeLayout.LayoutParams rlp5 = (RelativeLayout.LayoutParams) button5.getLayoutParams();
                                    rlp5.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                    rlp5.setMargins(0, height + 20, 0, 0);
                                    button5.setLayoutParams(rlp5);
                                }
                            }


                        });


                    }
                });


            }

        }

        // setMapType is only called here, so a changed map-type setting shows when the map is next
        // created.
        setMapType(TypMapy);

        // A saved From centres the camera at the saved zoom and draws its overlays; without one,
        // getLastKnowLoc may supply it.
        if (FromLatitude != 0 || FromLongitude != 0) {
            From = new LatLng(FromLatitude, FromLongitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));
            draw_map();
        }


        // From API 23 permission is granted at run time, so the client is built only when it is
        // granted. noGPS controls whether the compass marker turns in position mode.
        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                noGPS=false;

            }else{
                noGPS=true;
            }

        } else {
            buildGoogleApiClient();

            // Below API 23 permission is granted at install, so location is enabled directly.
            mMap.setMyLocationEnabled(true);
        }

        // In position mode, an active bound logging service means the track so far is redrawn from
        // its file; the other modes try to seed From from the last known location.
        if (mode == POSITION_FRAGMENT) {
            if (logowanieTrasy && mBound) {
                File plik = mService.getFileName();
                readFileAsString(plik);

            }
        } else {
            getLastKnowLoc();
        }

        // Restores a profile saved by an earlier getElevation run.
        readProfilefromTemp();
    }


    /**
     * Loads display settings from the default preferences and working state from the "settings"
     * file. It then decodes the sector string again for the current mode, recomputes declination,
     * reattaches to a running logging service and restarts location updates unless a track is
     * being logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        mgr.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
        mgr.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Stored as text. The default 3 selects hybrid in setMapType, and a non-numeric value
        // throws NumberFormatException here.
        TypMapy = Integer.parseInt(sharedPrefs.getString("TypMapy", "3"));
        NorthOnTop = sharedPrefs.getBoolean("north_on_top", true);
        hide_compass_indicator = sharedPrefs.getBoolean("hide_compass_indicator", false);
        cLPF = (float) Double.parseDouble(sharedPrefs.getString("lowPassFilter", "0.3"));
        compassOffset = Double.parseDouble(sharedPrefs.getString("compassOffset", "0.0"));
        // Colours are ARGB ints; the 0x10 alpha of the interior default leaves the sector fill
        // mostly transparent.
        track_color = sharedPrefs.getInt("track_color", 0xFF0000FF);
        sector_color = sharedPrefs.getInt("sector_color", 0xFFFF0000);
        sector_interior_color = sharedPrefs.getInt("sector_interior_color", 0x10FF0000);
        main_line_color = sharedPrefs.getInt("main_line_color", 0xFFFF0000);
        secondary_line_color = sharedPrefs.getInt("secondary_line_color", 0xFFFFFF00);
        screenAlwaysOn = sharedPrefs.getBoolean("screen_always_on", false);

        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Coordinates are stored as floats, and zero means unset.
        TowerLatitude = prefs.getFloat("TowerLatitude", 0);
        TowerLongitude = prefs.getFloat("TowerLongitude", 0);

        AntennaLatitude = prefs.getFloat("AntennaLatitude", 0);
        AntennaLongitude = prefs.getFloat("AntennaLongitude", 0);

        FromLatitude = prefs.getFloat("FromLatitude", 0);
        FromLongitude = prefs.getFloat("FromLongitude", 0);

        ToLatitude = prefs.getFloat("ToLatitude", 0);
        ToLongitude = prefs.getFloat("ToLongitude", 0);


        distance = prefs.getFloat("distance", 10);
        bearing = prefs.getFloat("bearing", 90);
        selectedTab = prefs.getInt("SectorsMode", 1);
        azimuth_mode = prefs.getInt("azimuth_mode", 1);
        // The default strings hold three '#'-separated groups of four ';'-separated numbers, the
        // format MultiAzimuthDecodeString parses.
        multiAzimuth = prefs.getString("multiAzimuth", "0.0;-1;10.0;10.0#120.0;-1;10;10.0#240.0;-1;10;10.0");
        towerVadilation = prefs.getString("vadilation", "0.0;60.0;-1.0;10.0#120.0;60.0;-1.0;10.0#240.0;60.0;-1.0;10.0");
        description = prefs.getString("description", "");
        name_tower = prefs.getString("name_tower", "");
        ZoomLevel = prefs.getFloat("ZoomLevel", 10);
        GPXpath = prefs.getBoolean("GPXpath", false);

        // Sector tab 1 follows live positioning, and tab 2 starts with the transmitter locked.
        if (selectedTab == 1) {
            nadajnikZablokowany = false;
        } else if (selectedTab == 2) {
            nadajnikZablokowany = true;
        }


        // wykaz holds the multi-azimuth string only in multi-azimuth mode and the tower sectors
        // only in position mode; other modes leave it as it was.
        if (mode == AZIMUTH_FRAGMENT && azimuth_mode == 2) {
            MultiAzimuthDecodeString(multiAzimuth);
        } else if (mode == POSITION_FRAGMENT) {
            MultiAzimuthDecodeString(towerVadilation);

        }

        // The declination is taken at From, at altitude 0 and the current time. Adding it to the
        // magnetic azimuth gives true north.
        GeomagneticField geomagneticField = new GeomagneticField((float) FromLatitude, (float) FromLongitude, 0,
                System.currentTimeMillis());

        declination = geomagneticField.getDeclination();

        // A running logging service restores the logging UI state. When not bound, the service is
        // bound and start-requested again, this time with the tower coordinates under the antenna
        // keys. bylResume makes onServiceConnected redraw the track file once it connects.
        if (isMyServiceRunning(logowanieTrasy.class)) {
            logowanieTrasy = true;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            log_track.setLabelText(getString(R.string.logTrackStop));
            nadajnikZablokowany = true;
            lock_transmitter.setLabelText(getString(R.string.unlockTransmitter));
            if (mBound == false) {
                bylResume = true;
                Intent intent = new Intent(getActivity(), logowanieTrasy.class);
                intent.putExtra("AntennaLatitude", TowerLatitude);
                intent.putExtra("AntennaLongitude", TowerLongitude);

                intent.putExtra("towerVadilation", towerVadilation);
                getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                getActivity().startService(intent);
            }
        }


        // The speed and distance panels exist only in position mode and show placeholders until
        // the first fix.
        if (mode == POSITION_FRAGMENT) {
            t_left.setVisibility(View.VISIBLE);
            t_right.setVisibility(View.VISIBLE);
            opis_speed.setText("---");
            opis_distance.setText("---");
        } else {
            t_left.setVisibility(View.GONE);
            t_right.setVisibility(View.GONE);

        }

        // Updates are requested here only when not logging; onPause removes them only in that case
        // too.
        if (logowanieTrasy == false) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
                requestGpsUpdates();
            }



        }

        // The window flag follows the setting, but logging keeps the screen on regardless.
        if (screenAlwaysOn == true) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            if (logowanieTrasy == false) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // mMap is null until onMapReady, which restores the profile itself, so this covers later
        // resumes.
        if(mMap!=null){
            readProfilefromTemp();
        }

    }


    /**
     * Compares class names against the running services, so only logowanieTrasy by exact name
     * matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the sensors and saves camera zoom and tilt, the working coordinates and the texts to
     * "settings". Location updates are removed unless a track is being logged, so logging keeps
     * receiving fixes while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        mgr.unregisterListener(this, accel);
        mgr.unregisterListener(this, compass);

        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (mMap != null) {
            ZoomLevel = mMap.getCameraPosition().zoom;
            MapTilt = mMap.getCameraPosition().tilt;
            editor.putFloat("ZoomLevel", ZoomLevel);
            editor.putFloat("MapTilt", MapTilt);

        }

        if (logowanieTrasy == false) {
            if (mFusedLocationClient != null)
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

        editor.putFloat("AntennaLatitude", (float) AntennaLatitude);
        editor.putFloat("AntennaLongitude", (float) AntennaLongitude);
        editor.putFloat("bearing", (float) bearing);
        editor.putFloat("distance", (float) distance);
        editor.putFloat("TowerLatitude", (float) TowerLatitude);
        editor.putFloat("TowerLongitude", (float) TowerLongitude);

        editor.putFloat("FromLatitude", (float) FromLatitude);
        editor.putFloat("FromLongitude", (float) FromLongitude);

        editor.putFloat("ToLatitude", (float) ToLatitude);
        editor.putFloat("ToLongitude", (float) ToLongitude);

        editor.putFloat("declination", declination);
        editor.putString("name_tower", name_tower);
        editor.putString("description", description);
        editor.putInt("mode", mode);
        editor.putInt("azimuth_mode", azimuth_mode);
        // commit writes synchronously, so the values are on disk before the fragment goes on.
        editor.commit();


    }

    /**
     * Updates are always removed here and the binding is released, but the service is not stopped,
     * so a started logging service keeps running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only when shouldShowRequestPermissionRationale is false.
     */
    private void requestPermissions() {

        if (!(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION))) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }


    /**
     * Only the first result of the location request is checked. On a grant, the client is created,
     * the last location seeds From, and periodic updates start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
                getLastKnowLoc();
                requestGpsUpdates();

            }
        }
    }


    /**
     * Moves the map's location button to 140 px from the top by editing its layout params in
     * place.
     */
    public void setButton(int i) {


        final View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        // Adding the rule with 0 clears it, and the next line sets it again with TRUE.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rlp.setMargins(0, 140, 0, 0);

    }

    private SensorManager mgr;
    private Sensor accel;
    private Sensor compass;

    /**
     * Routes each reading to its filter. Only magnetometer readings trigger an orientation update,
     * and only after at least one accelerometer reading.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accel(event);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mag(event);
        }


        if (ready == false) {

        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * Filtered accelerometer vector, null until the first reading. It starts at zero, so the first
     * outputs ramp up from zero.
     */
    float[] m_lastAccels;
    float[] m_lastMagFields;
    /**
     * Sixteen elements, a size getRotationMatrix and getOrientation accept; m_orientation receives
     * three angles.
     */
    private float[] m_rotationMatrix = new float[16];
    private float[] m_orientation = new float[4];
    float[] m_prevPitch = new float[AVERAGE_BUFFER];
    float m_lastPitch = 0.0f;
    float m_lastYaw = 0.0f;
    int m_pitchIndex;
    float[] m_prevRoll = new float[AVERAGE_BUFFER];
    float m_lastRoll = 0.0f;
    int m_rollIndex;
    long lastTime = 0;
    /**
     * Length of the pitch and roll history arrays.
     */
    static final int AVERAGE_BUFFER = 50;
    private boolean ready = false;

    /**
     * Exponential smoothing of the accelerometer, with the weight copied once per event.
     */
    private void accel(SensorEvent event) {
        if (m_lastAccels == null) {
            m_lastAccels = new float[3];
        }

        float cLPF = this.cLPF;
        // Low-pass filter of the accelerometer readings.
        for (int i = 0; i < 3; i++) {
            // With cLPF 0.3, a stored 0 and a reading of 10 give 3; a second reading of 10 then
            // gives 5.1.
            m_lastAccels[i] = m_lastAccels[i] + (event.values[i] - m_lastAccels[i]) * cLPF;
        }
    }

    /**
     * Smooths the magnetometer the same way and then recomputes orientation, so the compass
     * updates at the magnetometer rate.
     */
    private void mag(SensorEvent event) {
        if (m_lastMagFields == null) {
            m_lastMagFields = new float[3];
        }

        float cLPF = this.cLPF;
        // Low-pass filter of the magnetometer readings.
        for (int i = 0; i < 3; i++) {
            m_lastMagFields[i] = m_lastMagFields[i] + (event.values[i] - m_lastMagFields[i]) * cLPF;

        }

        if (m_lastAccels != null)
            computeOrientation();
    }

    /**
     * When getRotationMatrix cannot build a matrix from the two vectors it returns false, and
     * nothing is updated.
     */
    private void computeOrientation() {

        if (SensorManager.getRotationMatrix(m_rotationMatrix, null, m_lastAccels, m_lastMagFields)) {
            SensorManager.getOrientation(m_rotationMatrix, m_orientation);


            // getOrientation fills index 0 with the azimuth around the device z axis, index 1 with
            // pitch and index 2 with roll, all in radians. The factor 57.2957795 is 180/π and
            // converts radians to degrees.
            float yaw = m_orientation[0] * 57.2957795f;
            float pitch = m_orientation[1] * 57.2957795f;
            float roll = m_orientation[2] * 57.2957795f;

            // Adding 360 before the modulo keeps results non-negative for negative yaw; yaw -90
            // with declination 4.5 and no offset gives (270 + 4.5) % 360 = 274.5.
            m_lastYaw = (float) ((yaw + 360.0f + declination) + compassOffset) % 360.0f;
            m_lastPitch = pitch;
            m_lastRoll = roll;
            // Passing false means the camera turns only when north-up is off; location updates
            // pass true.
            azimuthFromCompass = m_lastYaw;

            RotateMapAndCompassIndicator(false);


        }
    }


    /**
     * Rounds the azimuth and, when the whole degree changes, rotates the compass marker, updates
     * the azimuth text and colours it by closeness to the target.
     */
    void updateCompassIndicator(double actualAzymuth) {
        intAzimuthInDegress = (int) Math.round(actualAzymuth);

        // Only a change of whole degree redraws, so sensor events arriving at UI rate leave the
        // views alone while the rounded value holds.
        if (intAzimuthInDegress != azimuth_old_dec) {
            azimuth_old_dec = intAzimuthInDegress;

            // In position mode the marker turns only when location permission was granted (noGPS
            // false); other modes always turn it.
            if (MarkerKompas != null && (noGPS==false || mode!=POSITION_FRAGMENT))
            {
                MarkerKompas.setRotation((float) (intAzimuthInDegress-compass_rotation));
                MarkerKompas.setVisible(true);
            }
            kompas.setText(intAzimuthInDegress + "\u00B0");


            // Green means within 5 degrees of the target azimuth; with azymutOK 90 a reading of 93
            // is green and 96 is white. Position mode has no target and stays white.
            if (mode != POSITION_FRAGMENT && Math.abs(intAzimuthInDegress - azymutOK) < 5.0) {
                kompas.setTextColor(Color.GREEN);
            } else {
                kompas.setTextColor(Color.WHITE);
            }
        }
    }


    /**
     * Needed so the host adds this fragment's options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        switch (mode) {
            case GEOCODER_FRAGMENT:
                inflater.inflate(R.menu.menu_ptp, menu);
                break;

            case AZIMUTH_FRAGMENT:
                inflater.inflate(R.menu.menu_azimuth, menu);
                break;

            // Mode 3 gets the multi-azimuth menu.
            case 3:
                inflater.inflate(R.menu.menu_multiazimuth, menu);
                break;

            case POSITION_FRAGMENT:
                inflater.inflate(R.menu.menu_tower_validation, menu);
                break;

            default:
                break;
        }


    }


    /**
     * Each item opens a dialog or replaces flContent with a fragment, setting this fragment as
     * target with the request code that onActivityResult matches.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The dialog gets the current mode and this fragment as target, so it can return its
        // result to onActivityResult under GEOCODER_FRAGMENT.
        if (id == R.id.antennaLocation) {
            final fragment_geokoder newFragment = new fragment_geokoder();

            Bundle args = new Bundle();
            args.putInt("mode", mode);
            newFragment.setArguments(args);

            newFragment.setTargetFragment(this, GEOCODER_FRAGMENT);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            newFragment.show(ft, "MyProgressDialog");
            return true;
        }


        if (id == R.id.azimuth_to_tower) {
            final fragment_select_azimuth newFragment = new fragment_select_azimuth();

            Bundle args = new Bundle();
            args.putDouble("distance", distance);
            args.putDouble("bearing", bearing);
            args.putInt("azimuth_mode", azimuth_mode);
            args.putString("multiAzimuth", multiAzimuth);
            newFragment.setArguments(args);

            newFragment.setTargetFragment(this, AZIMUTH_FRAGMENT);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            newFragment.show(ft, "MyProgressDialog");
            return true;
        }
        // The file list gets From under the tower keys, and the back stack entry returns here.
        if (id == R.id.fromFile2) {

            fragment_new_fromFile myFragment = new fragment_new_fromFile();

            Bundle args = new Bundle();
            args.putDouble("TowerLatitude", FromLatitude);
            args.putDouble("TowerLongitude", FromLongitude);
            args.putInt("mode", mode);

            myFragment.setArguments(args);
            myFragment.setTargetFragment(this, FROM_FILE);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.flContent, myFragment);
            transaction.addToBackStack("fromFile");
            transaction.commit();

            return true;
        }

        if (id == R.id.towerLocation) {
            final fragment_tower newFragment = new fragment_tower();

            Bundle args = new Bundle();
            args.putDouble("FromLatitude", FromLatitude);
            args.putDouble("FromLongitude", FromLongitude);
            args.putInt("mode", mode);
            newFragment.setArguments(args);

            newFragment.setTargetFragment(this, POSITION_FRAGMENT);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            newFragment.show(ft, "MyProgressDialog");
            return true;
        }

        if (id == R.id.markers) {
            fragment_marker myFragment = new fragment_marker();

            // Profile mode is turned off before leaving for the marker list.
            terrain_profile_on = false;
            myFragment.setTargetFragment(this, FROM_MARKER);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.flContent, myFragment);
            transaction.addToBackStack("marker");
            transaction.commit();
            return true;
        }

        if (id == R.id.insertSectors) {
            fragment_sectors myFragment = new fragment_sectors();

            Bundle args = new Bundle();
            // The sector editor is always opened in its mode 1.
            args.putInt("mode", 1);
            myFragment.setArguments(args);

            myFragment.setTargetFragment(this, SECTORS_FRAGMENT);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.flContent, myFragment);
            transaction.addToBackStack("fromFile");
            transaction.commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each case applies one dialog's result only on RESULT_OK, clears tower name and description
     * where the point changes, persists some values and redraws with draw_map.
     */
    @Override
    public void onActivityResult(int request, int response, Intent data) {


        Bundle bundle;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        switch (request) {
            case GEOCODER_FRAGMENT:
                if (response == Activity.RESULT_OK) {

                    bundle = data.getExtras();
                    prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    editor = prefs.edit();

                    description = "";
                    name_tower = "";
                    switch (mode) {
                        case AZIMUTH_FRAGMENT:
                            FromLatitude = bundle.getDouble("FromLatitude");
                            FromLongitude = bundle.getDouble("FromLongitude");

                            editor.putFloat("FromLatitude", (float) FromLatitude);
                            editor.putFloat("FromLongitude", (float) FromLongitude);
                            break;
                        case GEOCODER_FRAGMENT:
                            // The picked point always comes under the FromLatitude keys; isFrom
                            // decides whether it becomes From or To.
                            if (bundle.getInt("isFrom") > 0) {
                                FromLatitude = bundle.getDouble("FromLatitude");
                                FromLongitude = bundle.getDouble("FromLongitude");

                                editor.putFloat("FromLatitude", (float) FromLatitude);
                                editor.putFloat("FromLongitude", (float) FromLongitude);
                            } else {

                                ToLatitude = bundle.getDouble("FromLatitude");
                                ToLongitude = bundle.getDouble("FromLongitude");

                                editor.putFloat("ToLatitude", (float) ToLatitude);
                                editor.putFloat("ToLongitude", (float) ToLongitude);
                            }

                            break;

                        case POSITION_FRAGMENT:

                            FromLatitude = bundle.getDouble("FromLatitude");
                            FromLongitude = bundle.getDouble("FromLongitude");

                            editor.putFloat("FromLatitude", (float) FromLatitude);
                            editor.putFloat("FromLongitude", (float) FromLongitude);

                            terrain_profile_on = false;
                            break;

                        default:
                            break;
                    }
                    editor.commit();
                    draw_map();
                }
                break;
            case AZIMUTH_FRAGMENT:
                if (response == Activity.RESULT_OK) {
                    bundle = data.getExtras();

                    prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    editor = prefs.edit();
                    // Mode 1 takes distance and bearing, mode 2 a new multi-azimuth string that is
                    // decoded into wykaz at once.
                    azimuth_mode = bundle.getInt("azimuth_mode");
                    editor.putInt("azimuth_mode", azimuth_mode);

                    if (azimuth_mode == 1) {
                        distance = bundle.getDouble("distance");
                        bearing = bundle.getDouble("bearing");
                    } else if (azimuth_mode == 2) {
                        multiAzimuth = bundle.getString("multiAzimuth");
                        description = "";
                        name_tower = "";
                        MultiAzimuthDecodeString(multiAzimuth);
                    }
                    editor.commit();
                    draw_map();

                }
                break;
            case FROM_FILE:
                if (response == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    name_tower = bundle.getString("name");
                    description = bundle.getString("description");

                    prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    editor = prefs.edit();
                    // In these modes the file row's tower position becomes From; otherwise its
                    // antenna position becomes To, and its name and description are kept for the
                    // To marker.
                    if (mode == POSITION_FRAGMENT || mode == 3 || mode == AZIMUTH_FRAGMENT) {
                        FromLatitude = bundle.getDouble("TowerLatitude");
                        FromLongitude = bundle.getDouble("TowerLongitude");

                        editor.putFloat("FromLatitude", (float) FromLatitude);
                        editor.putFloat("FromLongitude", (float) FromLongitude);

                        terrain_profile_on = false;

                    } else {
                        ToLatitude = bundle.getDouble("AntennaLatitude");
                        ToLongitude = bundle.getDouble("AntennaLongitude");

                        editor.putFloat("ToLatitude", (float) ToLatitude);
                        editor.putFloat("ToLongitude", (float) ToLongitude);


                        editor.putString("name_tower", name_tower);
                        editor.putString("description", description);
                    }
                    editor.commit();
                    draw_map();
                }
                break;

            // This case writes no preferences; onPause saves the new coordinates later.
            case POSITION_FRAGMENT:
                if (response == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    description = "";
                    name_tower = "";

                    if (mode == POSITION_FRAGMENT || mode == AZIMUTH_FRAGMENT) {
                        FromLatitude = bundle.getDouble("FromLatitude");
                        FromLongitude = bundle.getDouble("FromLongitude");

                        terrain_profile_on = false;
                    } else if (mode == GEOCODER_FRAGMENT) {
                        if (bundle.getInt("isFrom") > 0) {
                            FromLatitude = bundle.getDouble("FromLatitude");
                            FromLongitude = bundle.getDouble("FromLongitude");
                        } else {
                            ToLatitude = bundle.getDouble("FromLatitude");
                            ToLongitude = bundle.getDouble("FromLongitude");
                        }
                    }
                    draw_map();
                }
                break;

            case MULTIAZIMUTH_FRAGMENT:
                if (response == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    multiAzimuth = bundle.getString("multiAzimuth");
                    description = "";
                    name_tower = "";
                    MultiAzimuthDecodeString(multiAzimuth);
                    draw_map();
                }
                break;

            case TOWERVADILATION_FRAGMENT:
                if (response == Activity.RESULT_OK) {
                    // The new sector string is decoded and saved with the unchanged antenna and
                    // tower values.
                    towerVadilation = data.getExtras().getString("vadilation");
                    description = "";
                    name_tower = "";
                    MultiAzimuthDecodeString(towerVadilation);
                    prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = prefs.edit();


                    editor1.putFloat("AntennaLatitude", (float) AntennaLatitude);
                    editor1.putFloat("AntennaLongitude", (float) AntennaLongitude);
                    editor1.putFloat("TowerLatitude", (float) TowerLatitude);
                    editor1.putFloat("TowerLongitude", (float) TowerLongitude);
                    editor1.putInt("mode", mode);
                    editor1.commit();
                    terrain_profile_on = false;
                    draw_map();
                }
                break;

            // draw_map clears the logged track lines, so when bound to the logging service they
            // are redrawn from its file.
            case GPX_FRAGMENT:
                if (response == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    GPXpath = bundle.getBoolean("GPXpath");
                    terrain_profile_on = false;
                    draw_map();
                    if (mBound) {
                        File plik = mService.getFileName();
                        readFileAsString(plik);
                    }
                }
                break;

            case SECTORS_FRAGMENT:
                if (response == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    selectedTab = bundle.getInt("SectorsMode");
                    towerVadilation = bundle.getString("vadilation");
                    description = "";
                    name_tower = "";

                    // Tab 1 decodes the returned string into wykaz, tab 2 locks the transmitter,
                    // and tab 3 changes neither.
                    if (selectedTab == 1) {
                        nadajnikZablokowany = false;
                        MultiAzimuthDecodeString(towerVadilation);
                    } else if (selectedTab == 2) {
                        nadajnikZablokowany = true;
                    }

                    prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = prefs.edit();


                    editor1.putFloat("AntennaLatitude", (float) AntennaLatitude);
                    editor1.putFloat("AntennaLongitude", (float) AntennaLongitude);
                    editor1.putFloat("TowerLatitude", (float) TowerLatitude);
                    editor1.putFloat("TowerLongitude", (float) TowerLongitude);
                    editor1.putInt("mode", mode);
                    editor1.commit();
                    terrain_profile_on = false;
                    draw_map();
                }
                break;

        }
    }


    /**
     * Rebuilds every overlay for the current mode from the fields, and mMap must be non-null.
     * mMap.clear removes every marker, line and polygon, so the id maps and profile marker
     * references are dropped as well. The profile line and logged track lines are not added again
     * here.
     */
    void draw_map() {
        mMap.clear();
        linie.clear();
        markery.clear();
        profile_selected = null;
        profile_1 = null;
        profile_2 = null;
        // Fills an unset From from the last fix and moves the camera there.
        checkPermissionAfterPermission();

        switch (mode) {
            case AZIMUTH_FRAGMENT:
                // Single azimuth: azymutOK becomes the bearing the compass text is compared
                // against.
                if (azimuth_mode == 1) {
                    azymutOK = bearing;
                    if (FromLongitude != 0 || FromLatitude != 0) {

                        // To is the point that utils gives for bearing and distance from From.
                        ToLatitude = new utils().destLat(FromLatitude, FromLongitude, bearing, distance);
                        ToLongitude = new utils().destLon(FromLatitude, FromLongitude, bearing, distance);

                        From = new LatLng(FromLatitude, FromLongitude);
                        To = new LatLng(ToLatitude, ToLongitude);

                        // Re-centring at the current zoom keeps the user's zoom across redraws.
                        ZoomLevel = mMap.getCameraPosition().zoom;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));

                        if (mMap != null && hide_compass_indicator == false) {
                            BitmapDescriptor iconFactory = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);

                            MarkerOptions markerOptions =null;

                            if(lastLongitude != null && lastLatitude != null && mode==POSITION_FRAGMENT ){
                                markerOptions = new MarkerOptions()
                                        .position(new LatLng(lastLatitude, lastLongitude))
                                        .zIndex(0.1f)
                                        .icon(iconFactory).flat(true);
                            }else{
                                markerOptions = new MarkerOptions()
                                        .position(From)
                                        .zIndex(0.1f)
                                        .icon(iconFactory);
                            }


                            MarkerKompas = mMap.addMarker(markerOptions);
                            MarkerKompas.setVisible(false);

                        }
                        // With north-up off the camera turns to the target bearing and
                        // compass_rotation records it; with north-up on both are 0.
                        if (NorthOnTop == false) {
                            currentPlace = new CameraPosition.Builder()
                                    .target(From)
                                    .zoom(ZoomLevel)
                                    .bearing((float) this.bearing)
                                    .tilt(0)
                                    .build();
                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
                            compass_rotation=bearing;

                        } else {
                            currentPlace = new CameraPosition.Builder()
                                    .target(From)
                                    .zoom(ZoomLevel)
                                    .bearing(0)
                                    .tilt(0)
                                    .build();
                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
                            compass_rotation=0;
                        }


                        // Markers are fixed in this mode, since To follows from bearing and
                        // distance rather than from dragging.
                        MarkerTo = mMap.addMarker(new MarkerOptions().position(To).title(getString(R.string.target)).snippet(String.format("%s: %.1f km", getString(R.string.distance), distance)).draggable(false).zIndex(1));
                        MarkerFrom = mMap.addMarker(new MarkerOptions().position(From).title(getString(R.string.from)).snippet(String.format("%s: %.1f\u00B0", getString(R.string.azimuth), bearing)).draggable(false));

                        line = mMap.addPolyline(new PolylineOptions()
                                .add(From, To)
                                .width(5)
                                .color(main_line_color)
                                .geodesic(true).zIndex(0.4f));

                        opis.setText(String.format("%s: %.1f\u00B0, %s: %.2f km, %s: %.1f\u00B0", getString(R.string.bearing), azymutOK, getString(R.string.distance), distance, getString(R.string.declination), declination));
                        to.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.to), ToLatitude, ToLongitude));
                        from.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.from), FromLatitude, FromLongitude));
                        adresy();


                    }
                } else if (azimuth_mode == 2) {

                    // The From snippet lists, for each entry with a non-negative first value, the
                    // first azimuth when the second is negative and otherwise the second azimuth.
                    compass_rotation=0;
                    int czy = 0;
                    String opis_ = getString(R.string.azimuths) + ": ";
                    for (int i = 0; i < wykaz.size(); i++) {
                        Double[] wartosci = wykaz.get(i);
                        Log.d("wpis", wartosci[0] + ", " + wartosci[1] + ", " + wartosci[2] + ", " + wartosci[3]);
                        if (wartosci[0] >= 0 && wartosci[1] < 0) {
                            if (czy != 0)
                                opis_ += ", " + wartosci[0] + "\u00B0";
                            else
                                opis_ += wartosci[0] + "\u00B0";

                            czy = 1;

                        } else if (wartosci[0] >= 0 && wartosci[0] != wartosci[1]) {
                            if (czy != 0)
                                opis_ += ", " + wartosci[1] + "\u00B0";
                            else
                                opis_ += wartosci[1] + "\u00B0";
                            czy = 1;
                        }
                    }

                    From = new LatLng(FromLatitude, FromLongitude);

                    MarkerFrom = mMap.addMarker(new MarkerOptions().position(From).title(getString(R.string.from)).snippet(opis_).draggable(false).zIndex(1f));


                    ZoomLevel = mMap.getCameraPosition().zoom;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));


                    if (mMap != null && hide_compass_indicator == false) {
                        BitmapDescriptor iconFactory = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);

                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(From).zIndex(0.1f)
                                .icon(iconFactory).flat(true);

                        MarkerKompas = mMap.addMarker(markerOptions);
                        MarkerKompas.setVisible(false);
                    }


                    // One azimuth (second negative or equal to the first) gives a red marker and a
                    // main-colour line at the first azimuth and first distance, with a dashed
                    // secondary line laid over it when the second is non-negative. Two azimuths
                    // give a yellow marker and secondary line at the first, a red marker at the
                    // second azimuth and first distance, and a main-colour line to the second
                    // azimuth at the second distance.
                    for (int i = 0; i < wykaz.size(); i++) {

                        Double[] wartosci = wykaz.get(i);




                        ToLatitude = new utils().destLat(FromLatitude, FromLongitude, wartosci[0], wartosci[2]);
                        ToLongitude = new utils().destLon(FromLatitude, FromLongitude, wartosci[0], wartosci[2]);
                        To = new LatLng(ToLatitude, ToLongitude);

                        if (wartosci[0].equals(wartosci[1]) || wartosci[1] < 0) {
                            // (char)(i + 65) names entries A, B, C and so on by index.
                            MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(0)).position(To).title(getString(R.string.sector) + " " + (char) (i + 65)).snippet(String.format("%s: %.1f km, %.1f\u00B0", getString(R.string.distance), wartosci[2], wartosci[0])).draggable(false));

                            markery.put(MarkerTowerMulti.getId(), wartosci[0]);
                            lineMulti = mMap.addPolyline(new PolylineOptions()
                                    .add(From, To)
                                    .width(5)
                                    .clickable(true)
                                    .color(main_line_color)
                                    .geodesic(true)
                                    .zIndex(0.5f)
                            );


                            linie.put(lineMulti.getId(), i);


                            if (wartosci[1] >= 0) {
                                PatternItem GAP = new Gap(60);
                                PatternItem DASH = new Dash(60);
                                List<PatternItem> pattern = Arrays.asList(DASH, GAP);

                                lineMulti = mMap.addPolyline(new PolylineOptions()
                                        .add(From, To)
                                        .width(5)
                                        .clickable(true)
                                        .pattern(pattern)
                                        .color(secondary_line_color)
                                        .geodesic(true)
                                        .zIndex(0.5f)
                                );

                                linie.put(lineMulti.getId(), i);
                            }
                        } else {
                            MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(60)).position(To).title(getString(R.string.sector) + " " + (char) (i + 65)).snippet(String.format("%s: %.1f km, %.1f\u00B0 => %.1f\u00B0", getString(R.string.distance), wartosci[2], wartosci[0], wartosci[1])).draggable(false));
                            markery.put(MarkerTowerMulti.getId(), wartosci[0]);
                            lineMulti = mMap.addPolyline(new PolylineOptions()
                                    .add(From, To)
                                    .width(5)
                                    .clickable(true)
                                    .color(secondary_line_color)
                                    .geodesic(true)
                                    .zIndex(0.5f)
                            );

                            linie.put(lineMulti.getId(), i);


                            MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(0)).position(new LatLng(new utils().destLat(FromLatitude, FromLongitude, wartosci[1], wartosci[2]), new utils().destLon(FromLatitude, FromLongitude, wartosci[1], wartosci[2]))).title(getString(R.string.sector) + " " + (char) (i + 65)).snippet(String.format("%s: %.1f km, %.1f\u00B0", getString(R.string.distance), wartosci[2], wartosci[1])).draggable(false));
                            markery.put(MarkerTowerMulti.getId(), wartosci[1]);


                            ToLatitude = new utils().destLat(FromLatitude, FromLongitude, wartosci[1], wartosci[3]);
                            ToLongitude = new utils().destLon(FromLatitude, FromLongitude, wartosci[1], wartosci[3]);
                            To = new LatLng(ToLatitude, ToLongitude);
                            lineMulti = mMap.addPolyline(new PolylineOptions()
                                    .add(From, To)
                                    .width(5)
                                    .clickable(true)
                                    .color(main_line_color)
                                    .geodesic(true)
                                    .zIndex(0.5f)
                            );

                            linie.put(lineMulti.getId(), i);

                        }
                    }

                    if (lineMulti != null) {
                        lineMulti.setClickable(true);
                    }

                    // Bearing text is "a°" for one azimuth and "a° => b°" for two, comma
                    // separated; entries [0,-1,…] and [120,150,…] give "0.0°, 120.0° => 150.0°".
                    String opis2 = "";
                    for (int i = 0; i < wykaz.size(); i++) {

                        Double[] wartosci = wykaz.get(i);

                        if (i == 0) {
                            if (wartosci[0].equals(wartosci[1]) || wartosci[1] < 0) {
                                opis2 += wartosci[0] + "\u00B0";
                            } else {
                                opis2 += wartosci[0] + "\u00B0" + " => " + wartosci[1] + "\u00B0";
                            }
                        } else {
                            if (wartosci[0].equals(wartosci[1]) || wartosci[1] < 0) {
                                opis2 += ", " + wartosci[0] + "\u00B0";
                            } else {
                                opis2 += ", " + wartosci[0] + "\u00B0" + " => " + wartosci[1] + "\u00B0";
                            }
                        }

                    }
                    opis.setText(String.format("%s: %s, %s: %.1f\u00B0", getString(R.string.bearing), opis2, getString(R.string.declination), declination));
                    from.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.from), FromLatitude, FromLongitude));
                    to.setText("");
                    adresy();
                }
                break;

            // Multi-azimuth mode draws nothing here.
            case MULTIAZIMUTH_FRAGMENT:

                break;

            case GEOCODER_FRAGMENT:
                // With no To and both From coordinates non-zero, To defaults to the point at
                // azimuth 135 and distance 10 from From.
                if (ToLatitude == 0 && ToLongitude == 0 && FromLatitude != 0 && FromLongitude != 0) {
                    ToLatitude = new utils().destLat(FromLatitude, FromLongitude, 135, 10);
                    ToLongitude = new utils().destLon(FromLatitude, FromLongitude, 135, 10);
                }
                // Bearing and distance are derived from the two points, the reverse of the azimuth
                // mode.
                azymutOK = new utils().getBearing(FromLatitude, FromLongitude, ToLatitude, ToLongitude);
                distance = new utils().getDistance(FromLatitude, FromLongitude, ToLatitude, ToLongitude);


                To = new LatLng(ToLatitude, ToLongitude);
                From = new LatLng(FromLatitude, FromLongitude);

                ZoomLevel = mMap.getCameraPosition().zoom;

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));

                if (mMap != null && hide_compass_indicator == false) {
                    BitmapDescriptor iconFactory = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);

                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(From).zIndex(0.1f)
                            .icon(iconFactory).flat(true);

                    MarkerKompas = mMap.addMarker(markerOptions);
                    MarkerKompas.setVisible(false);
                }

                // The turned camera uses the stored bearing field, not the azymutOK just computed.
                if (NorthOnTop == false) {
                    currentPlace = new CameraPosition.Builder()
                            .target(From)
                            .zoom(ZoomLevel)
                            .bearing((float) this.bearing)
                            .tilt(0)
                            .build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
                    compass_rotation=bearing;

                } else {
                    currentPlace = new CameraPosition.Builder()
                            .target(From)
                            .zoom(ZoomLevel)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
                    compass_rotation=0;
                }

                // A point loaded from a file keeps its name and description on the To marker;
                // otherwise the marker shows the distance.
                if ("".equals(name_tower)) {
                    // Both markers are draggable here, and onMarkerDragEnd moves To or From and
                    // redraws.
                    MarkerTo = mMap.addMarker(new MarkerOptions().position(To).title(getString(R.string.target)).snippet(String.format("%s: %.1f km", getString(R.string.distance), distance)).draggable(true).zIndex(1));
                } else {
                    MarkerTo = mMap.addMarker(new MarkerOptions().position(To).title(name_tower).snippet(description).draggable(true).zIndex(1));
                }

                MarkerFrom = mMap.addMarker(new MarkerOptions().position(From).title(getString(R.string.from)).snippet(String.format("%s: %.1f\u00B0, %s: %.1f km", getString(R.string.azimuthToTower), azymutOK, getString(R.string.distance), distance)).draggable(true));

                line = mMap.addPolyline(new PolylineOptions()
                        .add(From, To)
                        .width(5)
                        .color(main_line_color)
                        .geodesic(true)
                        .zIndex(0.4f)
                );

                opis.setText(String.format("%s: %.1f\u00B0, %s: %.2f km, %s: %.1f\u00B0", getString(R.string.bearing), azymutOK, getString(R.string.distance), distance, getString(R.string.declination), declination));
                to.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.to), ToLatitude, ToLongitude));
                from.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.from), FromLatitude, FromLongitude));
                adresy();
                break;






            // Database markers load on a worker thread, and the compass marker sits at the last
            // fix when there is one, else at From.
            case POSITION_FRAGMENT:
                compass_rotation=0;
                showMarkers();

                if (lastLatitude != null && lastLongitude != null) {
                    if (mMap != null && hide_compass_indicator == false) {
                        BitmapDescriptor iconFactory = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(new LatLng(lastLatitude, lastLongitude))
                                .zIndex(0.1f)
                                .icon(iconFactory).flat(true);

                        MarkerKompas = mMap.addMarker(markerOptions);
                        MarkerKompas.setVisible(false);
                    }
                } else {
                    if (hide_compass_indicator == false) {

                        BitmapDescriptor iconFactory = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);

                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(From)
                                .zIndex(0.1f)
                                .icon(iconFactory).flat(true);


                        MarkerKompas = mMap.addMarker(markerOptions);
                        MarkerKompas.setVisible(false);
                    }

                }

                // Tabs 1 and 2 redraw sectors, so the outline list is emptied first; tab 3 empties
                // it inside parseGPXtoMap.
                if (selectedTab == 1 || selectedTab == 2) {
                    // The sector threads add to the list under the same lock.
                    synchronized (lista_sektorow) {
                        lista_sektorow.clear();
                    }
                    From = new LatLng(FromLatitude, FromLongitude);
                }

                // Each entry draws a line from From at its first value out to its fourth
                // (distance). Second and third negative give a line only, described as "a°@d km".
                // Only the third negative gives a pie centred on the first value with the second
                // as width, so 120 and 60 give 90 to 150. Both non-negative give a pie from the
                // second to the third value.
                if (selectedTab == 1) {

                    String opis1 = "";
                    for (int i = 0; i < wykaz.size(); i++) {
                        Double[] wartosci = wykaz.get(i);

                        TowerLatitude_kontrola =(new utils()).destLat(FromLatitude, FromLongitude, wartosci[0], wartosci[3]);
                        TowerLongitude_kontrola =(new utils()).destLon(FromLatitude, FromLongitude, wartosci[0], wartosci[3]);

                        To = new LatLng(TowerLatitude_kontrola, TowerLongitude_kontrola);
                        MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(0)).position(To).title(getString(R.string.sector) + " " + (char) (i + 65)).snippet(String.format("%s: %.1f\u00B0, %s: %.1f km", getString(R.string.azimuth), wartosci[0], getString(R.string.distance), wartosci[3])).draggable(false));

                        lineMulti = mMap.addPolyline(new PolylineOptions()
                                .add(From, To)
                                .width(5)
                                .clickable(true)
                                .color(main_line_color)
                                .geodesic(true)
                                .zIndex(0.2f)
                        );

                        linie.put(lineMulti.getId(), i);

                        if (wartosci[1] < 0 && wartosci[2] < 0) {
                            if (opis1 == "") {
                                opis1 = wartosci[0] + "\u00B0" + "@" + wartosci[3] + "km";
                            } else {
                                opis1 += ", " + wartosci[0] + "\u00B0 @ " + wartosci[3] + "km";
                            }

                        } else if (wartosci[2] < 0 && wartosci[1] >= 0) {

                            rysuj_sektor_db(wartosci[0] - wartosci[1] / 2, wartosci[0] + wartosci[1] / 2, wartosci[3], FromLatitude, FromLongitude, sector_color, sector_interior_color);
                            if (opis1 == "") {
                                opis1 += opis_sektora(wartosci[0], wartosci[1], wartosci[2], wartosci[3], true);
                            } else {
                                opis1 += ", " + opis_sektora(wartosci[0], wartosci[1], wartosci[2], wartosci[3], true);
                            }


                        } else if (wartosci[1] >= 0 && wartosci[2] >= 0) {

                            rysuj_sektor_db(wartosci[1], wartosci[2], wartosci[3], FromLatitude, FromLongitude, sector_color, sector_interior_color);
                            if (opis1 == "") {
                                opis1 += opis_sektora(wartosci[0], wartosci[1], wartosci[2], wartosci[3], false);
                            } else {
                                opis1 += ", " + opis_sektora(wartosci[0], wartosci[1], wartosci[2], wartosci[3], false);
                            }

                        }

                    }
                    opis.setText(opis1);


                    from.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.from), FromLatitude, FromLongitude));
                    adresy();
                    // The tower marker at From carries the joined sector descriptions.
                    MarkerTower = mMap.addMarker(new MarkerOptions().position(From).title(getString(R.string.tower)).snippet(opis1).draggable(false).zIndex(1f));

                    ZoomLevel = mMap.getCameraPosition().zoom;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));

                } else if (selectedTab == 2) {

                    // Tab 2 draws every visible sector row from the database, each around its own
                    // tower.
                    loadSectorsFromDb();
                    from.setText("");


                } else if (selectedTab == 3) {
                    // Tab 3 draws the visible GPX files on a worker thread.
                    parseGPXtoMap();
                    from.setText("");

                }


                break;


            default:
                break;
        }


    }


    /**
     * Maps the stored setting 0 to 3 to normal, satellite, terrain and hybrid; other values and a
     * null map leave the type unchanged.
     */
    void setMapType(int MapaMap) {
        if (mMap != null) {
            switch (MapaMap) {
                case 0:
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                case 3:
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
            }
        }

    }

    /**
     * Long press places profile markers in profile mode, drops a user marker in locked position
     * mode, and otherwise moves From.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {


        if (terrain_profile_on == true) {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);

            // The first press places marker 1 and draws nothing; the second places marker 2 and
            // fetches the profile; a third press moves marker 1 and fetches again.
            if (profile_enum == 0) {
                if (profile_1 == null) {
                    profile_1 = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.defaultMarker(30))
                            .position(latLng)
                            .title(getString(R.string.profile_marker_1))
                            .snippet(getString(R.string.profile_marker_1))
                            .draggable(true)
                            .zIndex(0.4f));
                } else {
                    profile_1.setPosition(latLng);
                }

                saveProfileMarker(1);
                profile_enum++;
                profile_draw_line();

            } else if (profile_enum == 1) {

                if (profile_2 == null) {
                    profile_2 = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.defaultMarker(30))
                            .position(latLng)
                            .title(getString(R.string.profile_marker_2))
                            .snippet(getString(R.string.profile_marker_2))
                            .draggable(true)
                            .zIndex(0.4f));
                } else {
                    profile_2.setPosition(latLng);
                }
                saveProfileMarker(2);
                profile_enum = 0;
                profile_draw_line();
            }


        } else {
            // Only one user marker exists: the previous one is removed before the green (hue 120)
            // one is added.
            if (mode == POSITION_FRAGMENT && nadajnikZablokowany == true) {

                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);
                if (oznacznik != null) {
                    oznacznik.remove();
                }
                oznacznik = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(120))
                        .position(latLng)
                        .title(getString(R.string.user_marker))
                        .snippet(String.format("[%.6f;%.6f]", latLng.latitude, latLng.longitude))
                        .draggable(true));

            } else {


                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);

                // The new From is saved at once so that onResume and other screens see it.
                FromLatitude = latLng.latitude;
                FromLongitude = latLng.longitude;

                // Declination depends on the place, so it is recomputed for the new From and saved
                // with it.
                GeomagneticField geomagneticField = new GeomagneticField((float) FromLatitude, (float) FromLongitude, 0,
                        System.currentTimeMillis());

                declination = geomagneticField.getDeclination();
                SharedPreferences prefs =getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("declination", declination);
                editor.putFloat("FromLatitude", (float) FromLatitude);
                editor.putFloat("FromLongitude", (float) FromLongitude);
                editor.commit();

                draw_map();

            }


        }
    }

    /**
     * Click handler: may set the compass target and decides whether the map's default click
     * behaviour runs.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != null) {
            // In multi-azimuth mode a sector marker's azimuth from markery becomes the compass
            // target, and its title and snippet are shown in the To line.
            if (mode == AZIMUTH_FRAGMENT && azimuth_mode == 2 && markery.get(marker.getId()) != null) {
                azymutOK = markery.get(marker.getId());
                to.setText(getString(R.string.active_sector)+": " + marker.getTitle() + ", " + marker.getSnippet());
            }
            // Returning true consumes the click, so a marker without a snippet opens no info
            // window and does not move the camera; false lets the map's default behaviour follow.
            if (marker.getSnippet() == null) {
                return true;
            }
            marker.showInfoWindow();
        }

        return false;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // A dragged point no longer matches a file entry, so name and description are dropped.
        name_tower = "";
        description = "";
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }

        if (MarkerAntenna != null) {
            if (MarkerAntenna.isInfoWindowShown()) {
                MarkerAntenna.hideInfoWindow();
            }
        }


    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    /**
     * Matches the dragged marker by id: To and From redraw everything, the user marker only
     * updates its snippet, and profile markers redraw the line, fetch again and save their
     * position.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (MarkerTo != null && MarkerTo.getId().equals(marker.getId())) {
            ToLatitude = marker.getPosition().latitude;
            ToLongitude = marker.getPosition().longitude;
            draw_map();

        } else if (MarkerFrom != null && MarkerFrom.getId().equals(marker.getId())) {
            FromLatitude = marker.getPosition().latitude;
            FromLongitude = marker.getPosition().longitude;
            draw_map();
        } else if (oznacznik != null && oznacznik.getId().equals(marker.getId())) {
            oznacznik.setPosition(marker.getPosition());
            oznacznik.setSnippet(String.format("[%.6f;%.6f]", marker.getPosition().latitude, marker.getPosition().longitude));

        } else if (profile_1 != null && profile_1.getId().equals(marker.getId())) {
            profile_1.setPosition(marker.getPosition());
            profile_draw_line();
            saveProfileMarker(1);
        } else if (profile_2 != null && profile_2.getId().equals(marker.getId())) {
            profile_2.setPosition(marker.getPosition());
            profile_draw_line();
            saveProfileMarker(2);
        }


    }

    /**
     * Needs both markers. It replaces the orange line and requests 512 elevation samples between
     * them, which getElevation fetches asynchronously.
     */
    void profile_draw_line() {

        if (profile_1 != null && profile_2 != null) {
            if (profile_line != null) {
                profile_line.remove();
            }
            profile_line = mMap.addPolyline(new PolylineOptions().geodesic(true)
                    .add(profile_1.getPosition())
                    .add(profile_2.getPosition())
                    .width(5)
                    .clickable(true)
                    .geodesic(true)
                    .color(Color.parseColor("#ffa500"))
                    .zIndex(0.5f));

            getElevation(profile_1.getPosition().latitude, profile_1.getPosition().longitude, profile_2.getPosition().latitude, profile_2.getPosition().longitude, 512);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void onPolylineClick(Polyline polyline) {

    }

    @Override
    public void onPolygonClick(Polygon polygon) {
    }



    /**
     * Looks up addresses on worker threads, for From always and for To in the two-point modes, and
     * appends them to the coordinate texts on the UI thread.
     */
    void adresy() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
                // ConvertPointToLocation can block on the network, so it runs on this thread
                // rather than on the UI thread.
                final List zwrotka = ConvertPointToLocation(FromLatitude, FromLongitude);
                final int ileAdresuZwrocono = zwrotka.size();
                // A lookup can outlast the screen; a screen already left shows nothing.
                final Activity activity = getActivity();
                if (activity == null)
                    return;

                // Position mode with tab 2 or 3 keeps its From text empty, so no address is shown
                // there.
                if (mode != POSITION_FRAGMENT || (selectedTab != 2 && selectedTab != 3)) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isAdded())
                                return;
                            if (ileAdresuZwrocono == 0) {
                                opisFrom = "";
                            }
                            if (ileAdresuZwrocono == 1) {
                                from.setText(String.format("%s: [%.6f; %.6f], %s", getString(R.string.from), FromLatitude, FromLongitude, zwrotka.get(0)));
                                opisFrom = (String) zwrotka.get(0);
                            }

                            if (ileAdresuZwrocono > 1) {
                                from.setText(String.format("%s: [%.6f; %.6f], %s, %s", getString(R.string.from), FromLatitude, FromLongitude, zwrotka.get(1), zwrotka.get(0)));
                                opisFrom = zwrotka.get(1) + ", " + zwrotka.get(0);
                            }

                        }
                    });
                }

            }
        });
        thread.start();


        // To exists only in single-azimuth and point-to-point modes, so only they look it up.
        if ((mode == AZIMUTH_FRAGMENT && azimuth_mode == 1) || mode == GEOCODER_FRAGMENT) {

            Thread thread2 = new Thread(new Runnable() {
                public void run() {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                    final List zwrotka = ConvertPointToLocation(ToLatitude, ToLongitude);
                    final int ileAdresuZwrocono = zwrotka.size();
                    final Activity activity = getActivity();
                    if (activity == null)
                        return;

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isAdded())
                                return;
                            if (ileAdresuZwrocono == 0) {
                                opisTo = "";
                            }

                            if (ileAdresuZwrocono == 1) {
                                to.setText(String.format("%s: [%.6f; %.6f], %s", getString(R.string.to), ToLatitude, ToLongitude, zwrotka.get(0)));
                                opisTo = (String) zwrotka.get(0);
                            }

                            if (ileAdresuZwrocono > 1) {
                                to.setText(String.format("%s: [%.6f; %.6f], %s, %s", getString(R.string.to), ToLatitude, ToLongitude, zwrotka.get(1), zwrotka.get(0)));
                                opisTo = zwrotka.get(1) + ", " + zwrotka.get(0);
                            }
                        }
                    });
                }
            });
            thread2.start();
        }

    }

    /**
     * Returns the lines of the first Geocoder result for the point, in the default locale.
     */
    public List<String> ConvertPointToLocation(double Latitude, double Longitude) {
        List<String> address = new ArrayList<String>();

        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    Latitude, Longitude, 1);
            if (addressList.size() > 0) {

                // Every line of the first result is collected, indices 0 through
                // getMaxAddressLineIndex; a result without lines reports -1 there and yields none.
                for (int i = 0; i < addressList.get(0).getMaxAddressLineIndex() + 1; i++) {
                    address.add(addressList.get(0).getAddressLine(i));
                }

            }
        } catch (IOException e) {
            // A failed lookup gives two "---" lines, which adresy shows as "---, ---".
            address.add("---");
            address.add("---");
        }

        return address;
    }



    /**
     * Replaces wykaz with the groups of the string: "0.0;-1;10.0;10.0#120.0;-1;10;10.0" gives [0,
     * -1, 10, 10] and [120, -1, 10, 10]. A null string leaves wykaz empty.
     */
    void MultiAzimuthDecodeString(String multiAzimuthString) {
        wykaz.clear();
        if (multiAzimuthString != null) {
            String[] sector = multiAzimuthString.split("#");

            for (int i = 0; i < sector.length; i++) {
                String[] wartosc = sector[i].split(";");
                try {
                    wykaz.add(new Double[]{Double.parseDouble(wartosc[0]), Double.parseDouble(wartosc[1]), Double.parseDouble(wartosc[2]), Double.parseDouble(wartosc[3])});
                } catch (NumberFormatException e) {

                }
            }
        }
    }


    /**
     * Describes a sector as its centre and its two edge azimuths: with az_dist the edges are the
     * centre minus and plus half the width, otherwise the second and third values are the edges.
     */
    String opis_sektora(double srodek, double szerokosc, double minDist, double maxDist, boolean az_dist) {
        Double minAz, maxAz;
        if (az_dist) {
            minAz = srodek - szerokosc / 2;
            maxAz = srodek + szerokosc / 2;
        } else {
            minAz = szerokosc;
            maxAz = minDist;
        }


        // Adding 360 before the modulo maps values from -360 upward into 0 to 360, so -30 becomes
        // 330.
        minAz = (minAz + 360) % 360;
        maxAz = (maxAz + 360) % 360;
        String opis1 = srodek + "\u00B0(" + minAz + "\u00B0 - " + maxAz + "\u00B0)" + "@" + maxDist + "km";
        // The returned text is "centre° (min° - max°)"; centre 0 with width 60 gives "0.0° (330.0°
        // - 30.0°)".
        opis1 = srodek + "\u00B0 (" + minAz + "\u00B0 - " + maxAz + "\u00B0)";

        return opis1;
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * Called after buildGoogleApiClient connects. It requests updates every second, at most every
     * 100 ms, at balanced priority, delivered on the calling thread's looper.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(1*1000);
        mLocationRequest.setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {

            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }



    /**
     * Handles each fix. It records position, bearing and speed in every mode; in position mode it
     * also moves the compass marker, tests the fix against the sector outline, extends the logged
     * track and distance, and turns the map.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            mCurrentLocation=locationResult.getLastLocation();
            // The current fix is taken first, so a following camera is centred on this fix.
            CurrentLatitude = mCurrentLocation.getLatitude();
            CurrentLongitude = mCurrentLocation.getLongitude();
            GPS_bearing = mCurrentLocation.getBearing();
            // Location speed is in m/s, and 3.6 converts it to km/h, so 10 m/s shows as 36 km/h.
            GPS_speed = mCurrentLocation.getSpeed() * 3.6;
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            gotPosition = true;

            if (mode == POSITION_FRAGMENT) {

                // In position mode the live fix is the antenna position that onPause saves.
                AntennaLatitude = mCurrentLocation.getLatitude();
                AntennaLongitude = mCurrentLocation.getLongitude();
                antena=new LatLng(AntennaLatitude, AntennaLongitude);


                // When draw_map has not made a compass marker yet, the first fix creates one.
                if (MarkerKompas != null) {
                    MarkerKompas.setPosition(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
                    MarkerKompas.setVisible(true);
                } else {

                    if (mMap != null && hide_compass_indicator == false) {
                        BitmapDescriptor iconFactory = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(antena).zIndex(0.1f)
                                .icon(iconFactory).flat(true);

                        MarkerKompas = mMap.addMarker(markerOptions);
                        MarkerKompas.setVisible(true);
                    }
                }

                // On the first fix the segment start equals the fix, so the first logged segment
                // has zero length.
                if (lastLatitude == null && lastLongitude == null) {
                    lastLatitude = mCurrentLocation.getLatitude();
                    lastLongitude = mCurrentLocation.getLongitude();

                    CurrentLatitude = lastLatitude;
                    CurrentLongitude = lastLongitude;
                }

                try {

                    String containLocation = "";
                    if (lista_sektorow != null) {
                        LatLng currPosition = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                        // The whole outline list is tested as one polygon along geodesic edges; an
                        // empty list reports outside.
                        boolean finded = PolyUtil.containsLocation(
                                currPosition,
                                lista_sektorow,
                                true
                        );

                        if (finded) {
                            containLocation = getString(R.string.insideSector);
                        } else {
                            containLocation = getString(R.string.outsideSector);
                        }

                    }

                    to.setText(String.format("%s: [%.6f; %.6f \u00B1 %.1f m]", getString(R.string.actualPosition), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), mCurrentLocation.getAccuracy()) + ", " + containLocation);

                } catch (ConcurrentModificationException e) {

                } catch (NullPointerException e) {



                }

                // Each fix adds a segment from the previous fix, and its length in metres is added
                // to totalDistance.
                if (logowanieTrasy == true) {

                    sladNaMapie = mMap.addPolyline(new PolylineOptions().add(new LatLng(lastLatitude, lastLongitude), new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())).width(5).color(track_color));

                    logowanySlad.add(sladNaMapie);
                    double lat1 = lastLatitude;
                    double lon1 = lastLongitude;

                    double lat2 = mCurrentLocation.getLatitude();
                    double lon2 = mCurrentLocation.getLongitude();

                    totalDistance = calculateTotalDistance(lat1, lon1, lat2, lon2, totalDistance);

                    // With GPX overlays on, the From line shows the loaded GPX file names.
                    if (GPXpath == true) {
                        from.setText(plikiGPXopis);
                    }
                } else {
                    if (GPXpath == true) {
                        from.setText(plikiGPXopis);
                    }
                }

                opis_speed.setText(String.format("%.1f km/h", GPS_speed));
                // totalDistance is in metres, so 1500 shows as "1.5 km".
                opis_distance.setText(String.format("%.1f km", totalDistance / 1000));
                RotateMapAndCompassIndicator(true);


            }


            // Stored after all uses in every mode, so the next fix draws its segment from here.
            lastLatitude = mCurrentLocation.getLatitude();
            lastLongitude = mCurrentLocation.getLongitude();

        }

    };


    /**
     * Connecting leads to onConnected, which requests the periodic updates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }


    /**
     * Saves the zoom only when it changed after a camera move settles; MapTilt is the value last
     * read from the camera elsewhere.
     */
    @Override
    public void onCameraIdle() {

        if (ZoomLevel != mMap.getCameraPosition().zoom) {
            ZoomLevel = mMap.getCameraPosition().zoom;
            SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("ZoomLevel", ZoomLevel);
            editor.putFloat("MapTilt", MapTilt);
            editor.commit();
        }

    }

    /**
     * Same request as onConnected. mFusedLocationClient must already be set, which onCreateView
     * and the permission paths do.
     */
    void requestGpsUpdates() {

        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(1*1000);
        mLocationRequest.setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        }
    }


    /**
     * Asynchronous. It only fills an unset From outside position mode, then redraws and centres at
     * zoom 10.
     */
    void getLastKnowLoc() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {

                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null && mode != POSITION_FRAGMENT && FromLatitude == 0 && FromLongitude == 0) {
                        FromLatitude = location.getLatitude();
                        FromLongitude = location.getLongitude();

                        lastLat = FromLatitude;
                        lastLong = FromLongitude;

                        // From is non-zero by now, so checkPermissionAfterPermission inside
                        // draw_map leaves it alone.
                        draw_map();
                        From = new LatLng(FromLatitude, FromLongitude);
                        ZoomLevel = 10;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));

                    }
                }
            });

        }
    }


    /**
     * With From unset it uses the last live fix, else the last known location, and centres there
     * at zoom 10. With neither, From stays 0,0 and the camera goes to 0,0.
     */
    void checkPermissionAfterPermission() {

        if (FromLatitude == 0 && FromLongitude == 0) {
            if (lastLatitude != null && lastLatitude != null) {
                FromLatitude = lastLatitude;
                FromLongitude = lastLongitude;
            } else if (lastLat != null && lastLong != null) {
                FromLatitude = lastLat;
                FromLongitude = lastLong;

            }

            From = new LatLng(FromLatitude, FromLongitude);
            ZoomLevel = 10;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));
        }


    }

    /**
     * Draws the visible GPX files on a worker thread: tracks, sector outlines and areas, and
     * waypoints, each posted to the UI thread.
     */
    void parseGPXtoMap() {
        opis.setText(getString(R.string.sectors_from_gpx));
        // Without storage permission on API 23 and later the text says so, but the worker still
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {

                opis.setText(getString(R.string.noPermissionToReadFiles));
            }
        }


        Thread thread = new Thread(new Runnable() {
            public void run() {

                plikiGPXopis = "";
                synchronized (lista_sektorow) {
                    lista_sektorow.clear();
                }
                for (Polyline line : logowanyGPX) {
                    line.remove();
                }

                logowanyGPX.clear();
                // The database is read on the worker thread and closed after the loop.
                myDbGPX = new databaseGPX(getActivity());

                Cursor wyniki = myDbGPX.getVisible();
                int index = 0;

                while (wyniki.moveToNext()) {
                    // Only the first max visible rows are parsed, while index counts every row.
                    if(max==-1 || index<max) {
                        String nazwa = wyniki.getString(2);
                        String plik = wyniki.getString(1);
                        // The last '/' segment of column 1 becomes the displayed file name; column
                        // 2 is the path that gets parsed.
                        String[] plik1 = plik.split("/");
                        String nazwa_pliku = plik1[plik1.length - 1];


                        if (plikiGPXopis != "") {
                            plikiGPXopis = plikiGPXopis + ", " + nazwa_pliku;
                        } else {
                            plikiGPXopis = nazwa_pliku;
                        }
                        Boolean b_sektor_tlo = false;
                        Boolean b_sektor = false;
                        Boolean b_options = false;

                        try {

                            File file = new File(nazwa);
                            GPXParser parser = new GPXParser();
                            Gpx parsedGpx = parser.parse(new FileInputStream(file));

                            if (parsedGpx != null) {
                                List<Track> lista = parsedGpx.getTracks();

                                nadajnik = new LatLng(TowerLatitude, TowerLongitude);

                                for (int i = 0; i < lista.size(); i++) {
                                    List<TrackSegment> lista2 = lista.get(i).getTrackSegments();


                                    for (int j = 0; j < lista2.size(); j++) {
                                        List<TrackPoint> lista3 = lista2.get(j).getTrackPoints();


                                        // A fresh set of options for each segment, so every
                                        // segment becomes its own polygon or polyline.
                                        PolylineOptions sektor = new PolylineOptions().geodesic(true).width(5).clickable(false).geodesic(true).color(main_line_color).zIndex(0.4f);
                                        PolygonOptions sektor_tlo = new PolygonOptions().geodesic(true).clickable(true).fillColor(sector_interior_color).strokeColor(sector_color).strokeWidth(5).geodesic(true).zIndex(0.4f);
                                        PolylineOptions sladGPX = new PolylineOptions().width(5).color(track_color).geodesic(true);

                                        for (int k = 0; k < lista3.size(); k++) {

                                            // Track names decide whether points form a sector area, a track or sector lines.
                                            if (lista.get(i).getTrackName().contains("sector")) {

                                                b_sektor_tlo=true;
                                                lista_sektorow.add(new LatLng(lista3.get(k).getLatitude(), lista3.get(k).getLongitude()));
                                                sektor_tlo.add(new LatLng(lista3.get(k).getLatitude(), lista3.get(k).getLongitude()));

                                            } else if (lista.get(i).getTrackName().contains("track")) {

                                                sladGPX.add(new LatLng(lista3.get(k).getLatitude(), lista3.get(k).getLongitude()));
                                                b_options=true;

                                            } else {
                                                lista_sektorow.add(new LatLng(lista3.get(k).getLatitude(), lista3.get(k).getLongitude()));
                                                sektor.add(new LatLng(lista3.get(k).getLatitude(), lista3.get(k).getLongitude()));

                                                b_sektor=true;
                                            }

                                        }

                                        // Copies into finals so the UI runnable can read them; an
                                        // option set is added only if it received points.
                                        final Boolean b_sektor_final=b_sektor_tlo;
                                        final Boolean b_sektor1_final=b_sektor;
                                        final Boolean b_options_final=b_options;
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                if(b_sektor_final){
                                                    mMap.addPolygon(sektor_tlo);
                                                }

                                                if(b_sektor1_final){
                                                    mMap.addPolyline(sektor);
                                                }

                                                if(b_options_final){
                                                    mMap.addPolyline(sladGPX);
                                                }

                                            }
                                        });
                                    }
                                }
                                // Waypoints become red markers titled with their name, with the
                                // file name as snippet.
                                List<WayPoint> lista_single = parsedGpx.getWayPoints();


                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        for (int k = 0; k < lista_single.size(); k++) {


                                            mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(0)).position(new LatLng(lista_single.get(k).getLatitude(), lista_single.get(k).getLongitude())).title(lista_single.get(k).getName()).snippet(nazwa_pliku).draggable(false));


                                        }
                                    }
                                });

                            }
                        } catch (Exception e) {
                            // Any failure in one file is printed, and the loop goes on with the
                            // next row.
                            e.printStackTrace();
                        }
                    }
                    index++;
                }


                wyniki.close();
                myDbGPX.close();
            }
        });
        thread.start();

    }


    /**
     * Adds the distance in metres between the two points to the running total; two points 0.001
     * degree of latitude apart add about 111 m.
     */
    protected double calculateTotalDistance(double lat1,
                                            double lon1, double lat2, double lon2, double totalDistance) {


        Location currLocation = new Location("currLocation");
        currLocation.setLatitude(lat2);
        currLocation.setLongitude(lon2);
        Location lastLocation = new Location("lastLocation");
        lastLocation.setLatitude(lat1);
        lastLocation.setLongitude(lon1);


        double distance = (double) lastLocation.distanceTo(currLocation);
        return totalDistance + distance;
    }


    /**
     * Chart points rebuilt by each draw_chart call.
     */
    List<Entry> entries = new ArrayList<Entry>();


    /**
     * Fetches ile elevation samples along the path between two points on a worker thread. It fills
     * wyniki_all, draws the chart on the UI thread and saves the samples to the temp file.
     */
    void getElevation(double lat1, double lon1, double lat2, double lon2, int ile) {
        // The path is the two points joined by %7C, the URL-encoded '|', and ile samples are
        // requested as XML.
        final String urlElevation = "https://maps.googleapis.com/maps/api/elevation/xml?path=" + lat1 + "," + lon1 + "%7C" + lat2 + "," + lon2 + "&samples=" + ile + "&key=YOUR_API_KEY";

        // One row per requested sample: latitude, longitude, cumulative km and elevation; column 2
        // is filled in a second pass.
        final double[][] dane = new double[ile][4];
        wyniki_all.clear();


        Thread excThread = new Thread() {
            public void run() {

                try {
                    InputStream stream = openHttpConnection(urlElevation);
                    // No stream comes back for a failed connection or a status other than 200.
                    if (stream == null)
                        return;
                    String response = convertStreamToString(stream);
                    // The response is parsed line by line rather than as XML. A line holding lat,
                    // lng or elevation is stripped of its tags and parsed, which works because
                    // Double.parseDouble ignores surrounding whitespace. Each elevation line
                    // closes one sample, so its lat and lng must come first.
                    String[] wyniki = response.split("\n");
                    String wyniki3;
                    String xml = "";

                    int i = 0;


                    for (int j = 0; j < wyniki.length; j++) {
                        xml = wyniki[j];


                        if (xml.contains("<lat>")) {
                            wyniki3 = xml.replace("<lat>", "");
                            wyniki3 = wyniki3.replace("</lat>", "");
                            dane[i][0] = Double.parseDouble(wyniki3);


                        } else if (xml.contains("<lng>")) {
                            wyniki3 = xml.replace("<lng>", "");
                            wyniki3 = wyniki3.replace("</lng>", "");
                            dane[i][1] = Double.parseDouble(wyniki3);

                        } else if (xml.contains("<elevation>")) {
                            wyniki3 = xml.replace("<elevation>", "");
                            wyniki3 = wyniki3.replace("</elevation>", "");
                            dane[i][3] = Double.parseDouble(wyniki3);


                            i++;


                        }

                    }

                    // Column 2 holds the cumulative distance from the first sample.
                    for (int u = 0; u < ile; u++) {
                        if (u == 0) {

                            dane[u][2] = 0;

                            wyniki_all.add(new double[]{dane[u][0], dane[u][1], dane[u][2], dane[u][3]});
                        } else {
                            // Two samples 0.0196 km apart give 0 and 0.0196, and the last sample
                            // holds the whole path length.
                            dane[u][2] = dane[u - 1][2] + distance(dane[u - 1][0], dane[u - 1][1], dane[u][0], dane[u][1]);

                            wyniki_all.add(new double[]{dane[u][0], dane[u][1], dane[u][2], dane[u][3]});
                        }

                    }

                    // The chart and its entries are changed on the UI thread, where taps read them.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            draw_chart();
                        }
                    });

                    stream.close();
                    // Saving after the chart is posted means a later resume can rebuild this
                    // profile without a request.
                    saveProfileToTemp();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };
        excThread.start();


    }


    /**
     * Returns the response body stream when the status is 200, otherwise null.
     * MalformedURLException and IOException are printed and also give null, and connecting times
     * out after 15 s.
     */
    private InputStream openHttpConnection(String urlString) throws IOException {
        InputStream in = null;
        int response = -1;

        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setAllowUserInteraction(false);
            conn.setDoOutput(true);

            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // setFollowRedirects is static, so it changes the default for every HttpURLConnection
            // created after this call in the process; httpConn2 sets its own value.
            HttpURLConnection.setFollowRedirects(false);
            httpConn.setConnectTimeout(15000);
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
            httpConn.connect();

            if (!(conn instanceof HttpURLConnection))
                throw new IOException("URL is not an Http URL");

            HttpURLConnection httpConn2 = (HttpURLConnection) conn;

            httpConn2.setAllowUserInteraction(false);
            httpConn2.setInstanceFollowRedirects(true);
            httpConn2.setRequestMethod("GET");
            httpConn2.connect();
            response = httpConn2.getResponseCode();


            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
                httpConn2.disconnect();

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }


    /**
     * Reads all lines and ends each with '\n' so getElevation can split them again. The stream is
     * closed even on failure, and an IOException during reading returns what was read so far.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Spherical law of cosines: the central angle in degrees times 60 nautical miles, times 1.1515
     * statute miles per nautical mile, times 1.609344 km per mile. One degree of arc gives about
     * 111.19 km.
     */
    double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1))
                * Math.sin(Math.toRadians(lat2))
                + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2))
                * Math.cos(Math.toRadians(theta));
        dist = Math.acos(dist);
        dist = Math.toDegrees(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;

        return (dist);
    }


    /**
     * Read from the hide_compass_indicator setting; when true no compass marker is created.
     */
    Boolean hide_compass_indicator = false;

    /**
     * Turns the camera and updates the compass indicator from the current heading. Sensor updates
     * pass false, location updates and the north-up button pass true.
     */
    void RotateMapAndCompassIndicator(Boolean map) {
        if (mMap != null) {

            // With north-up off the map always turns, whatever the caller asked.
            if (NorthOnTop == false) {
                map = true;
            }

            // Following uses the live fix as camera target; otherwise the camera stays centred
            // where it is.
            if (sledzeniePozycji) {

                NowLatitude = CurrentLatitude;
                NowLongitude = CurrentLongitude;
            } else {
                NowLatitude = mMap.getCameraPosition().target.latitude;
                NowLongitude = mMap.getCameraPosition().target.longitude;
            }
        double bearing;

            // From 5 km/h up in position mode the GPS course is the heading; below that, or in
            // other modes, the compass azimuth is. At 4.9 km/h the compass is used.
            if (GPS_speed >= (5.0) && mode==POSITION_FRAGMENT) {
                bearing = GPS_bearing;
            } else {
                bearing = azimuthFromCompass;
            }


            if (NorthOnTop == true) {
                // North-up: the camera is reset to bearing 0 only when asked and either following
                // the fix or the map has turned; otherwise only the indicator updates.
                if(sledzeniePozycji || mMap.getCameraPosition().bearing!=0) {
                    if (map == true) {
                        ZoomLevel = mMap.getCameraPosition().zoom;
                        MapTilt = mMap.getCameraPosition().tilt;
                        currentPlace = new CameraPosition.Builder()
                                .target(new LatLng(NowLatitude, NowLongitude))
                                .tilt(MapTilt)
                                .zoom(ZoomLevel)
                                .bearing(0)
                                .build();
                        // A 1 ms duration makes the move nearly instant, so frequent updates do
                        // not queue slow animations.
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 1, null);
                    }

                    compass_rotation = 0;
                    updateCompassIndicator((float) bearing);
                }else{
                    compass_rotation = 0;
                    updateCompassIndicator((float) bearing);
                }

            }else{
                if (map == true) {
                    ZoomLevel = mMap.getCameraPosition().zoom;
                    MapTilt = mMap.getCameraPosition().tilt;
                    currentPlace = new CameraPosition.Builder()
                            .target(new LatLng(NowLatitude, NowLongitude))
                            .tilt(MapTilt)
                            .zoom(ZoomLevel)
                            .bearing((float)bearing)
                            .build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 1, null);
                }
                compass_rotation = 0;
                updateCompassIndicator((float) bearing);
            }
        }
    }


    /**
     * Binding callbacks for logowanieTrasy; mService is only valid while mBound is true.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            logowanieTrasy.LocalBinder binder = (logowanieTrasy.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // A rebind made in onResume redraws the logged track once, as soon as the service is
            // reachable.
            if (bylResume == true) {
                bylResume = false;
                if (logowanieTrasy && mBound) {
                    File plik = mService.getFileName();
                    readFileAsString(plik);
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };


    /**
     * Redraws the logged track from the service's file, one segment per line between consecutive
     * points, reading the first two ';' fields as latitude and longitude, and only while logging.
     * Afterwards the last point becomes the segment start for live fixes. On an IOException the
     * lines drawn so far stay and the last fix is left unchanged.
     */
    public void readFileAsString(File file) {


        StringBuilder fileContents = new StringBuilder();
        Double lati = 0d, longi = 0d;

        for (Polyline line : logowanySlad) {
            line.remove();
        }

        logowanySlad.clear();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                if (logowanieTrasy == true) {
                    String[] wyniki = line.split(";");
                    if (i == 0) {
                        lati = Double.parseDouble(wyniki[0]);
                        longi = Double.parseDouble(wyniki[1]);
                    }
                    sladNaMapie = mMap.addPolyline(new PolylineOptions().add(new LatLng(lati, longi), new LatLng(Double.parseDouble(wyniki[0]), Double.parseDouble(wyniki[1]))).width(5).zIndex(0.5f).color(track_color));
                    logowanySlad.add(sladNaMapie);

                    lati = Double.parseDouble(wyniki[0]);
                    longi = Double.parseDouble(wyniki[1]);
                }
                fileContents.append(line);
                i++;
            }
            reader.close();
            lastLongitude = longi;
            lastLatitude = lati;

        } catch (IOException ex) {

        }

    }


    /**
     * Saves the position of profile marker 1 or 2 as floats; other numbers and a missing marker
     * commit nothing new.
     */
    void saveProfileMarker(int profile_enum) {
        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (profile_enum == 1) {
            if (profile_1 != null) {
                editor.putFloat("profile_1_latitude", (float) profile_1.getPosition().latitude);
                editor.putFloat("profile_1_longitude", (float) profile_1.getPosition().longitude);
            }
        } else if (profile_enum == 2) {
            if (profile_2 != null) {
                editor.putFloat("profile_2_latitude", (float) profile_2.getPosition().latitude);
                editor.putFloat("profile_2_longitude", (float) profile_2.getPosition().longitude);
            }
        }

        editor.commit();

    }

    /**
     * Writes every sample as "lat;lng;km;elevation" on its own line to the private file
     * temp_elevation, replacing its contents.
     */
    void saveProfileToTemp() {
        String profile_data = "";
        try {
            for (int i = 0; i < wyniki_all.size(); i++) {
                double[] wyniki = wyniki_all.get(i);
                profile_data += wyniki[0] + ";" + wyniki[1] + ";" + wyniki[2] + ";" + wyniki[3] + "\n";
            }
            FileOutputStream fos = getActivity().openFileOutput("temp_elevation", Context.MODE_PRIVATE);
            fos.write(profile_data.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties temp_elevation, so readProfilefromTemp later finds no samples.
     */
    void CleanProfileToTemp() {
        String profile_data = "";
        try {
            FileOutputStream fos = getActivity().openFileOutput("temp_elevation", Context.MODE_PRIVATE);
            fos.write(profile_data.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads samples from the temp file. With at least two it puts the profile markers at the first
     * and last sample and draws the line and the chart without a new request. A missing file is
     * printed and leaves wyniki_all empty, and mMap must be set.
     */
    void readProfilefromTemp() {

        if (getActivity().getFilesDir().exists()) {
            wyniki_all.clear();
            try {
                double[] wyniki_profile = null;
                FileInputStream fIn = getActivity().openFileInput("temp_elevation");
                InputStreamReader isr = new InputStreamReader(fIn);
                BufferedReader buffreader = new BufferedReader(isr);
                String line = "";
                StringBuilder text = new StringBuilder();
                LatLng profile_first, profile_last;
                while ((line = buffreader.readLine()) != null) {
                    text.append(line);
                    String[] wartosci = line.split(";");
                    wyniki_all.add(new double[]{Double.parseDouble(wartosci[0]), Double.parseDouble(wartosci[1]), Double.parseDouble(wartosci[2]), Double.parseDouble(wartosci[3])});
                }

                if (wyniki_all.size() > 1) {
                    wyniki_profile = wyniki_all.get(0);
                    profile_first = new LatLng(wyniki_profile[0], wyniki_profile[1]);
                    wyniki_profile = wyniki_all.get(wyniki_all.size() - 1);
                    profile_last = new LatLng(wyniki_profile[0], wyniki_profile[1]);

                    if (profile_1 == null) {
                        profile_1 = mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.defaultMarker(30))
                                .position(profile_first)
                                .title(getString(R.string.profile_marker_1))
                                .snippet(getString(R.string.profile_marker_1))
                                .draggable(true)
                                .zIndex(0.4f));
                    } else {
                        profile_1.setPosition(profile_first);
                    }

                    if (profile_2 == null) {
                        profile_2 = mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.defaultMarker(30))
                                .position(profile_last)
                                .title(getString(R.string.profile_marker_2))
                                .snippet(getString(R.string.profile_marker_2))
                                .draggable(true)
                                .zIndex(0.4f));
                    } else {
                        profile_2.setPosition(profile_last);
                    }

                    if (profile_2 != null && profile_2 != null) {
                        if (profile_line != null) {
                            profile_line.remove();
                        }
                        profile_line = mMap.addPolyline(new PolylineOptions().geodesic(true)
                                .add(profile_1.getPosition())
                                .add(profile_2.getPosition())
                                .width(5)
                                .clickable(true)
                                .geodesic(true)
                                .color(Color.parseColor("#ffa500"))
                                .zIndex(0.5f));
                    }

                    draw_chart();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Rebuilds the chart data from wyniki_all: x is cumulative km and y is elevation.
     */
    void draw_chart() {
        entries.clear();


        for (int i = 0; i < wyniki_all.size(); i++) {
            double[] wyniki = wyniki_all.get(i);
            entries.add(new Entry((float) wyniki[2], (float) wyniki[3]));
        }

        dataSet = new LineDataSet(entries, getString(R.string.altitude) + " [m]"); // add entries to dataset
        lineData = new LineData(dataSet);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.LTGRAY);


         dataSet.setColor(Color.DKGRAY);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        chart.setData(lineData);
        // invalidate runs on the UI thread; callers on a worker thread post draw_chart there.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                chart.invalidate();
            }
        });

    }

    /**
     * Loads visible user markers on a worker thread and adds them on the UI thread, up to max
     * rows. The columns are 1 latitude, 2 longitude, 3 title, 4 description and 5 hue.
     */
    void showMarkers() {
        List<String> title_marker = new ArrayList<String>();
        List<String> desc_marker = new ArrayList<String>();

        List<Integer> color_marker = new ArrayList<Integer>();
        List<LatLng> LatLng_marker = new ArrayList<LatLng>();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                int limit=0;
                myDbX = new databaseMarker(getActivity());
                Cursor wyniki = myDbX.getVisible();
                if (wyniki.getCount() != 0) {

                    while (wyniki.moveToNext()) {
                        if(max==-1 || limit<max) {
                            LatLng_marker.add(new LatLng(wyniki.getDouble(1), wyniki.getDouble(2)));
                            title_marker.add(wyniki.getString(3));
                            desc_marker.add(wyniki.getString(4));

                            color_marker.add(wyniki.getInt(5));
                            limit++;
                        }



                    }
                }

                wyniki.close();
                myDbX.close();

                if(LatLng_marker.size()!=0){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The map may have been replaced or not yet set by the time the posted
                            // work runs, so it is checked here.
                            if (mMap != null) {
                                for (int i = 0; i < LatLng_marker.size(); i++) {
                                    mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color_marker.get(i))).position(LatLng_marker.get(i)).draggable(false).title(title_marker.get(i)).snippet(desc_marker.get(i)));
                                }
                            }
                        }
                    });
                }
            }
        });
        thread.start();

    }



    /**
     * Runs on the calling thread. For each visible sector row up to max it decodes the row's
     * sector string, draws lines and pies in the row's colours around its own tower, and adds a
     * tower marker with the joined descriptions.
     */
    void loadSectorsFromDb(){
        myDbSector = new databaseSector(getActivity());

        Cursor wyniki = myDbSector.getVisible();
        String opis_all="";
        String opis1="";
        int idx = 0;

        while (wyniki.moveToNext()) {
            if(max==-1 || idx<max) {
                Double TowerLatitude_DB = wyniki.getDouble(1);
                Double TowerLongitude_DB = wyniki.getDouble(2);
                String tower_name = wyniki.getString(3);
                wyniki.getString(4);

                String vadilation = wyniki.getString(6);
                int border_color = wyniki.getInt(7);
                int fill_color = wyniki.getInt(8);

                // Overwrites wykaz, so after the loop it holds the last row's entries.
                MultiAzimuthDecodeString(vadilation);

                opis1 = "";
                for (int i = 0; i < wykaz.size(); i++) {
                    Double[] wartosci = wykaz.get(i);

                    TowerLatitude_kontrola = (new utils()).destLat(TowerLatitude_DB, TowerLongitude_DB, wartosci[0], wartosci[3]);
                    TowerLongitude_kontrola = (new utils()).destLon(TowerLatitude_DB, TowerLongitude_DB, wartosci[0], wartosci[3]);


                    antena = new LatLng(TowerLatitude_kontrola, TowerLongitude_kontrola);
                    nadajnik = new LatLng(TowerLatitude_DB, TowerLongitude_DB);



                    MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(0)).position(antena).title(getString(R.string.sector) + " " + (char) (i + 65)).snippet(String.format("%s: %.1f\u00B0, %s: %.1f km", getString(R.string.azimuth), wartosci[0], getString(R.string.distance), wartosci[3])).draggable(false));
                    lineMulti = mMap.addPolyline(new PolylineOptions().geodesic(true).add(antena).add(nadajnik).width(5).clickable(true).geodesic(true).color(border_color).zIndex(0.5f));


                    linie.put(lineMulti.getId(), i);

                    if (wartosci[1] < 0 && wartosci[2] < 0) {
                        if (opis1 == "") {
                            opis1 = wartosci[0] + "\u00B0" + "@" + wartosci[3] + "km";
                        } else {
                            opis1 += ", " + wartosci[0] + "\u00B0 @ " + wartosci[3] + "km";
                        }

                    } else if (wartosci[2] < 0 && wartosci[1] >= 0) {
                        rysuj_sektor_db(wartosci[0] - wartosci[1] / 2, wartosci[0] + wartosci[1] / 2, wartosci[3], TowerLatitude_DB, TowerLongitude_DB,border_color,fill_color);
                        if (opis1 == "") {
                            opis1 += opis_sektora(wartosci[0], wartosci[1], wartosci[2], wartosci[3], true);
                        } else {
                            opis1 += ", " + opis_sektora(wartosci[0], wartosci[1], wartosci[2], wartosci[3], true);
                        }


                    } else if (wartosci[1] >= 0 && wartosci[2] >= 0) {

                        rysuj_sektor_db(wartosci[1], wartosci[2], wartosci[3], TowerLatitude_DB, TowerLongitude_DB,border_color,fill_color);
                        if (opis1 == "") {
                            opis1 += opis_sektora(wartosci[0], wartosci[1], wartosci[2], wartosci[3], false);
                        } else {
                            opis1 += ", " + opis_sektora(wartosci[0], wartosci[1], wartosci[2], wartosci[3], false);
                        }

                    }

                }
                // Descriptions of different towers are joined with "; ", and sectors within one
                // tower with ", ".
                if (opis_all == "") {
                    opis_all = opis1;
                } else {
                    opis_all += "; " + opis1;
                }

                // The camera centres on each tower in turn, so it ends on the last one drawn.
                if (nadajnik != null) {
                    MarkerTower = mMap.addMarker(new MarkerOptions().position(nadajnik).title(getString(R.string.tower) + ": " + tower_name).snippet(opis1).draggable(false).zIndex(1f));
                    ZoomLevel = mMap.getCameraPosition().zoom;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nadajnik, ZoomLevel));
                }
            }
            idx++;
        }
        wyniki.close();
        myDbSector.close();

        opis.setText(opis_all);
        from.setText("");

        adresy();
    }

    /**
     * Builds a pie-slice polygon on a worker thread, adds its outline to lista_sektorow and then
     * adds the polygon on the UI thread. Each call has its own thread, so several sectors can
     * finish in any order.
     */
    void rysuj_sektor_db(final double minaz, final double maxaz, final double distance, final double TowerLatitude, final double TowerLongitude,final int border_color, final int fill_color) {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                PolygonOptions sektor_tlo = new PolygonOptions()
                        .geodesic(true)
                        .clickable(true)
                        .fillColor(fill_color)
                        .strokeColor(border_color)
                        .strokeWidth(5)
                        .geodesic(true)
                        .zIndex(0.4f);


                // The polygon runs from the tower to the point at minaz, along the arc, and back
                // to the tower, giving a pie slice. Example: -30 to 30 gives 61 arc points.
                sektor_tlo.add(new LatLng(TowerLatitude, TowerLongitude));
                sektor_tlo.add(new LatLng(new utils().destLat(TowerLatitude, TowerLongitude, minaz, distance), new utils().destLon(TowerLatitude, TowerLongitude, minaz, distance)));
                // The same points also go into lista_sektorow, which onLocationResult reads on the
                // main thread. That callback catches ConcurrentModificationException. Each sector's
                // points are added there as one block, since one thread runs per sector.
                final List<LatLng> outline = new ArrayList<LatLng>();
                outline.add(new LatLng(TowerLatitude, TowerLongitude));
                outline.add(new LatLng(new utils().destLat(TowerLatitude, TowerLongitude, minaz, distance), new utils().destLon(TowerLatitude, TowerLongitude, minaz, distance)));

                // Arc points one degree apart from minaz to maxaz; 350 to 10 crosses north and runs
                // on past 360.
                for (int i = 0; i < (maxaz >= minaz ? maxaz - minaz : maxaz + 360 - minaz) + 1; i++) {
                    sektor_tlo.add(new LatLng(new utils().destLat(TowerLatitude, TowerLongitude, minaz + i, distance), new utils().destLon(TowerLatitude, TowerLongitude, minaz + i, distance)));
                    outline.add(new LatLng(new utils().destLat(TowerLatitude, TowerLongitude, minaz + i, distance), new utils().destLon(TowerLatitude, TowerLongitude, minaz + i, distance)));
                }

                // Closing back at the tower makes the outline a closed slice for both the polygon
                // and the containment test.
                sektor_tlo.add(new LatLng(TowerLatitude, TowerLongitude));
                outline.add(new LatLng(TowerLatitude, TowerLongitude));
                synchronized (lista_sektorow) {
                    lista_sektorow.addAll(outline);
                }

                // Map objects must be added on the UI thread, so only the finished options are
                // posted there.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mMap.addPolygon(sektor_tlo);
                    }
                });

            }
        });

        thread.start();

    }
}
