/*
 * Computes and draws antenna pointing data on a map, then saves it as an HTML report. The mode
 * argument picks the layout: 1 draws one line from the tower position using a stored bearing and
 * distance, 2 joins two stored points, 3 draws several azimuth lines from a string decoded into
 * wykaz, and 4 draws the tracks, sectors and waypoints of a chosen GPX file. onCreateView reads
 * the mode and wires the widgets, onResume loads coordinates, colours and azimuth strings from
 * preferences, and onMapReady draws the native map from those fields. The save button fills a raw
 * HTML template with JavaScript for a web map built from the same fields. An optional terrain
 * profile comes either from a private temp file or from the elevation web service on a background
 * thread.
 */
package com.cytelin.antennapointer;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;

import org.joda.time.DateTime;

/**
 * All state lives in plain instance fields shared by the lifecycle callbacks, the map callback,
 * the save handler and the elevation thread, so the order in which these run decides which values
 * each one sees.
 */
public class fragment_raport extends Fragment implements OnMapReadyCallback {
    //Variables
    double destLat;
    double destLon;
    double bearing;
    double distance;
    /**
     * The tower and antenna pairs start at 0 and are overwritten in onResume; in mode 3, drawing
     * and saving reuse the antenna pair as a scratch value for each line's end point.
     */
    double AntennaLatitude = 0;
    double AntennaLongitude = 0;
    double TowerLatitude = 0;
    double TowerLongitude = 0;
    double TowerLatitude_kontrola = 0;
    double TowerLongitude_kontrola = 0;
    LatLng nadajnik;
    LatLng antena;
    CheckBox includeProfile;

    int track_color;
    int sector_color;
    int sector_interior_color;
    /**
     * Both line colours start at -1 until onResume reads them from the default shared preferences.
     */
    int main_line_color = -1;
    int secondary_line_color = -1;

    /**
     * Groups are separated by '#', and each group holds four numbers separated by ';'. In mode 3
     * this string is decoded into wykaz by MultiAzimuthDecodeString.
     */
    String multiAzimuth;
    /**
     * Holds one Double[4] per decoded group. In mode 3 the fields are the first azimuth, the
     * second azimuth (negative when absent), the distance for the first and the distance for the
     * second. In mode 4, generateSectors reads index 0 as the sector centre and index 1 as its
     * width, and draws a row only when index 2 is negative.
     */
    public List<Double[]> wykaz = new ArrayList<Double[]>();
    /**
     * Uses the same '#' and ';' format as multiAzimuth and is decoded into wykaz when mode is 4.
     */
    String towerVadilation;
    /**
     * Comes from the fragment arguments in onCreateView; onResume may change 1 to 3, and 0 or any
     * other value matches no drawing or report branch.
     */
    int mode=0;
    /**
     * Read in onResume with a default of 1; the value 2 turns mode 1 into mode 3.
     */
    int azimuth_mode;
    GoogleMap mMap;
    MapView mapView;
    Spinner selectGPXFile;
    TextView txtSelectGPXfile;
    String selectedGPXfile = "";
    List<String> GPXfiles;
    /**
     * JavaScript built by showGPXonMap for each segment and non-tower waypoint of the last file
     * shown; a mode 4 report appends it to the map script.
     */
    String validation_desc = "";
    /**
     * Chart and profile-line JavaScript from generateProfileDesc. It stays null until the profile
     * checkbox is first checked.
     */
    String profile_desc;
    /**
     * HTML list items (source file, time range, track length) written by showGPXonMap and used as
     * the report's data block in mode 4.
     */
    String opis_vad = "";
    /**
     * Track length in metres, summed by calculateTotalDistance and shown in km in the report.
     */
    Double totalDistance=0.0;
    Boolean profile=false;
    /**
     * Loaded in onResume; no other code here reads these four values.
     */
    float profile_1_latitude=0;
    float profile_1_longitude=0;
    float profile_2_latitude=0;
    float profile_2_longitude=0;
    /**
     * The two draggable profile end markers and their connecting line exist only after
     * readProfilefromTemp has placed them on a ready map.
     */
    Marker profile_1;
    Marker profile_2;
    Polyline profile_line;
    /**
     * Profile rows of {latitude, longitude, cumulative distance in km, elevation in m}, filled by
     * readProfilefromTemp or by the getElevation thread.
     */
    public List<double[]> wyniki_all = new ArrayList<double[]>();
    /**
     * Chart points of (cumulative km, elevation), rebuilt from wyniki_all at the end of each
     * elevation fetch.
     */
    List<Entry> entries = new ArrayList<>();

    boolean ptp;
    String opisFrom="";
    String opisTo="";
    double FromLatitude =0;
    double FromLongitude =0;
    double ToLatitude =0;
    double ToLongitude =0;
    /**
     * The report written by the last successful save; the snackbar action opens this file.
     */
    File file;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Scales by 10^precision, rounds to the nearest long and scales back. For example,
     * round(52.1234567, 6) uses the scale 1000000, so 52123456.7 becomes 52123457 and the result
     * is 52.123457.
     */
    public static double round (double value, int precision) {
        long scale = (long) Math.pow(10, precision);
        return (double) Math.round(value * scale) / scale;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // empty VM policy, so file:// URIs can be handed to other apps
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A MapView has to receive the host's lifecycle calls, so this override and onPause,
        // onDestroy and onLowMemory each forward the matching call to mapView.
        mapView.onResume();
        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        TowerLatitude = prefs.getFloat("TowerLatitude", 0);
        TowerLongitude = prefs.getFloat("TowerLongitude", 0);
        AntennaLatitude = prefs.getFloat("AntennaLatitude", 0);
        AntennaLongitude = prefs.getFloat("AntennaLongitude", 0);
        // When these keys are missing, the defaults are a 10 km distance and a 90° bearing.
        distance = prefs.getFloat("distance", 10);
        bearing = prefs.getFloat("bearing", 90);
        // The default azimuth string gives three groups at 0°, 120° and 240° with the second
        // azimuth set to -1, so mode 3 draws three single lines. The default validation string
        // gives three 60° wide sectors at the same centres, each with index 2 set to -1 so that
        // generateSectors draws it.
        multiAzimuth = prefs.getString("multiAzimuth","0.0;-1;10.0;10.0#120.0;-1;10;10.0#240.0;-1;10;10.0");
        towerVadilation = prefs.getString("vadilation","0.0;60.0;-1.0;10.0#120.0;60.0;-1.0;10.0#240.0;60.0;-1.0;10.0");
        //PTP
        FromLatitude = prefs.getFloat("FromLatitude", 0);
        FromLongitude = prefs.getFloat("FromLongitude", 0);
        ToLatitude = prefs.getFloat("ToLatitude", 0);
        ToLongitude = prefs.getFloat("ToLongitude", 0);
        // The point-to-point endpoints replace the tower and antenna values read just above. From
        // here on, the tower fields hold the From point and the antenna fields hold the To point,
        // whatever the mode.
        TowerLatitude = FromLatitude;
        TowerLongitude = FromLongitude;
        AntennaLatitude = ToLatitude;
        AntennaLongitude = ToLongitude;

        profile_1_latitude= prefs.getFloat("profile_1_latitude", 0);
        profile_1_longitude= prefs.getFloat("profile_1_longitude", 0);
        profile_2_latitude= prefs.getFloat("profile_2_latitude", 0);
        profile_2_longitude= prefs.getFloat("profile_2_longitude", 0);
        azimuth_mode = prefs.getInt("azimuth_mode",1);
        //trackcolor
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        track_color = preferences.getInt("track_color", Color.BLUE);
        sector_color = preferences.getInt("sector_color", Color.RED);
        sector_interior_color = preferences.getInt("sector_interior_color", 285147136);
        main_line_color = preferences.getInt("main_line_color",Color.RED);
        secondary_line_color = preferences.getInt("secondary_line_color", Color.YELLOW);

        // mode has already been set from the arguments in onCreateView. After this switch, later
        // resumes see 3 and keep it.
        if (mode==1 && azimuth_mode==2){
            mode=3;
        }

        // The string is decoded again on every resume, so wykaz follows preference changes made
        // while the fragment was paused. The decoder clears wykaz first, so repeated calls do not
        // stack rows.
        if (mode==3){
            MultiAzimuthDecodeString(multiAzimuth);
        } else if (mode==4){
            MultiAzimuthDecodeString(towerVadilation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Zmiana tytułu aktywity
        View rootView = inflater.inflate(R.layout.fragment_report, container, false);
        getActivity().setTitle(getString(R.string.app_name));

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        includeProfile = (CheckBox) rootView.findViewById(R.id.includeProfile);
        // The map view must get the saved state through onCreate before getMapAsync. onMapReady on
        // this fragment then receives the map later.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity().getApplicationContext());
        mapView.getMapAsync(this);

        final EditText info = (EditText) rootView.findViewById(R.id.adInfoText);
        final EditText filename = (EditText) rootView.findViewById(R.id.fileNameTXT);

        // getArguments() must return a bundle here; a bundle without "mode" gives 0.
        mode = getArguments().getInt("mode", 0);

        // Reports and GPX files live under the external storage root, so write access is requested
        // here. In the rationale branch nothing is requested and nothing is shown.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }

        selectGPXFile = (Spinner) rootView.findViewById(R.id.selectGPXFile);
        txtSelectGPXfile = (TextView) rootView.findViewById(R.id.txtSelectGPXfile);
        // Only validation mode lists GPX files; the other modes hide the picker and the profile
        // checkbox in the else branch.
        if (mode==4) {
            GPXfiles = new ArrayList<String>();
            // listFiles is read once here, so files added later appear only after the view is
            // created again.
            File pierwszy = new File(Environment.getExternalStorageDirectory() + "/AntennaPointer/gpx");
            File[] plistafiles = pierwszy.listFiles();
            // listFiles returns null when the folder is missing, is a file or cannot be read yet;
            // the check keeps the loop off that null.
            if (plistafiles != null) {
                for (File pplik : plistafiles) {
                    // endsWith is case sensitive, so a name ending in ".GPX" is not listed.
                    if (pplik.getName().endsWith(".gpx")) {
                        GPXfiles.add(pplik.getName());
                    }
                }
            }
            // Spinner Drop down elements
            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, GPXfiles);

            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            selectGPXFile.setAdapter(dataAdapter);
            // Preselects the last name in the order listFiles returned them.
            selectGPXFile.setSelection(GPXfiles.size()-1);
            // Each selection change removes everything from the map (the profile markers and line
            // included) before the chosen file is drawn, so tracks from two files never mix.
            selectGPXFile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (mMap!=null){
                        mMap.clear();
                    }
                    showGPXonMap(selectGPXFile.getSelectedItem().toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            selectGPXFile.setVisibility(View.GONE);
            txtSelectGPXfile.setVisibility(View.GONE);
            includeProfile.setVisibility(View.GONE);
        }

        //obsługa przycisków
        Button save =(Button) rootView.findViewById(R.id.save);

        // Checking the box loads the saved profile and builds its chart script. Unchecking removes
        // only the native map objects.
        includeProfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
                if (isChecked){
                    // readProfilefromTemp must run first, because generateProfileDesc builds its
                    // script from the wyniki_all rows that the read fills.
                    readProfilefromTemp();
                    generateProfileDesc();
                    profile = true;
                } else {
                    profile=false;
                    // Each reference is null unless the temp file held more than one row while the
                    // map was ready, so each one is checked before removal.
                    if (profile_1!=null){
                        profile_1.remove();
                    }
                    if (profile_2!=null) {
                        profile_2.remove();
                    }
                    if (profile_line!=null) {
                        profile_line.remove();
                    }
                }
            }
        });

        // Reads the HTML template, builds map JavaScript (mapa) and list items (dane) for the
        // current mode, replaces the template placeholders and writes the result to external
        // storage.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the app name resource equals this fixed name, only a snackbar is shown and
                // no report is written.
                if (getString(R.string.app_name).equals("Antenna Pointer")) {
                    Snackbar.make(getView(), getString(R.string.unavailable_go_pro), Snackbar.LENGTH_LONG).show();
                } else {
                    ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    //Odczyt szablonu HTML
                    InputStream inputStream = getResources().openRawResource(R.raw.new_template);
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder total = new StringBuilder();
                    String line;
                    // readLine strips line ends, so each line is rejoined with "\n". A read error
                    // is only printed, and the report continues with whatever was read.
                    try {
                        while ((line = r.readLine()) != null) {
                            total.append(line).append("\n");
                        }
                        r.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    GregorianCalendar gc = new GregorianCalendar();
                    int Day = gc.get(Calendar.DAY_OF_MONTH);
                    // Calendar.MONTH is zero based, hence the +1. Date parts are not zero padded,
                    // so a single-digit month appears as one character in the file name.
                    int Month = gc.get(Calendar.MONTH) + 1;
                    int Year = gc.get(Calendar.YEAR);

                    // Calendar.HOUR is on a 12-hour clock, so a morning save and an evening save
                    // at the same clock time give the same unnamed file name.
                    int hours = gc.get(Calendar.HOUR);
                    int minutes = gc.get(Calendar.MINUTE);
                    int seconds = gc.get(Calendar.SECOND);

                    String dane = "";
                    // The web map is centred on the tower fields at zoom 18 in satellite view with
                    // a marker there; each mode appends its own shapes to this script.
                    String mapa = "var wspolrzedne = new google.maps.LatLng(" + TowerLatitude + "," + TowerLongitude + ");\n" +
                            "                var opcjeMapy = {\n" +
                            "                    zoom: 18,\n" +
                            "                    center: wspolrzedne,\n" +
                            "                    mapTypeId: google.maps.MapTypeId.SATELLITE\n" +
                            "                };\n" +
                            "                mapa = new google.maps.Map(document.getElementById(\"mapka\"), opcjeMapy); \n" +
                            "\t\t\t\tnew google.maps.Marker({position: wspolrzedne, map: mapa});\n";

                    // Modes 1 and 2 add a marker at the antenna fields and a red line from the
                    // tower to it. The list items round the coordinates to 6 decimals and the
                    // distance and bearing to 1, so a bearing of 123.456 is printed as 123.5.
                    if (mode == 1 || mode == 2) { //normal or ptp
                        mapa += "\t\t\t\tnew google.maps.Marker({position: new google.maps.LatLng(" + AntennaLatitude + "," + AntennaLongitude + "), map: mapa});\n" +
                                "var kreska = [wspolrzedne,\n" +
                                "\t\t\t\t\t\t\tnew google.maps.LatLng(" + AntennaLatitude + "," + AntennaLongitude + ")];\n" +
                                "  \t\t\t\tvar Path = new google.maps.Polyline({\n" +
                                "\t\t\t\tpath: kreska,\n" +
                                "\t\t\t\tstrokeColor: \"#FF0000\",\n" +
                                "\t\t\t\tstrokeOpacity: 1.0,\n" +
                                "\t\t\t\tstrokeWeight: 2\n" +
                                "\t\t\t  });\n" +
                                "\t\t\t\n" +
                                "\t\t\t  Path.setMap(mapa);";

                        dane = "<li>from: [" + round(TowerLatitude, 6) + ", " + round(TowerLongitude, 6) + "] " + opisFrom + "</li>" +
                                "\n" +
                                "    <li>to: [" + round(AntennaLatitude, 6) + ", " + round(AntennaLongitude, 6) + "] " + opisTo + "</li>" +
                                "\n" +
                                "    <li>distance: " + round(distance, 1) + " km, bearing: " + round(bearing, 1) + "°</li>";

                    } else if (mode == 3) { //multi azimuth
                        // wykaz is decoded again from the current string so that the report
                        // matches the azimuths in preferences, not whatever mode 4 may have left
                        // there.
                        MultiAzimuthDecodeString(multiAzimuth);
                        //Markery z lini
                        for (int i = 0; i < wykaz.size(); i++) {
                            Double[] tablica = wykaz.get(i);
                            //ustawienie współrzędnych kresek
                            AntennaLatitude = new utils().destLat(TowerLatitude, TowerLongitude, tablica[0], tablica[2]);
                            // The first line of each group ends at the azimuth in index 0 with the
                            // distance in index 2.
                            AntennaLongitude = new utils().destLon(TowerLatitude, TowerLongitude, tablica[0], tablica[2]);

                            //dodawanie kreski na kartę
                            if (tablica[0].equals(tablica[1]) || tablica[1] < 0) { //jeżeli jeden azymut
                                //dodanie kreski
                                mapa += "var kreska = [wspolrzedne,\n" +
                                        "\t\t\t\t\t\t\tnew google.maps.LatLng(" + AntennaLatitude + "," + AntennaLongitude + ")];\n" +
                                        "  \t\t\t\tvar Path = new google.maps.Polyline({\n" +
                                        "\t\t\t\tpath: kreska,\n" +
                                        "\t\t\t\tstrokeColor: \"#FF0000\",\n" +
                                        "\t\t\t\tstrokeOpacity: 1.0,\n" +
                                        "\t\t\t\tstrokeWeight: 2\n" +
                                        "\t\t\t  });\n" +
                                        "\t\t\t\n" +
                                        "\t\t\t  Path.setMap(mapa);";

                                // This branch is reached only when the second azimuth equals the
                                // first. A dashed yellow line is then drawn over the red one along
                                // the same path.
                                if (tablica[1] >= 0) {
                                    //dodaj przerywaną kreskę
                                    mapa += "var lineSymbol = {\n" +
                                            "          path: 'M 0,-1 0,1',\n" +
                                            "          strokeOpacity: 1,\n" +
                                            "          scale: 2\n" +
                                            "        };\n";
                                    // Each block declares kreska and Path again, which JavaScript
                                    // var allows. Every polyline is already attached with setMap
                                    // before the names are rebound, so all lines stay on the map.
                                    mapa += "var kreska = [wspolrzedne,\n" +
                                            "\t\t\t\t\t\t\tnew google.maps.LatLng(" + AntennaLatitude + "," + AntennaLongitude + ")];\n" +
                                            "  \t\t\t\tvar Path = new google.maps.Polyline({\n" +
                                            "\t\t\t\tpath: kreska,\n" +
                                            "\t\t\t\tstrokeColor: \"#FFFF00\",\n" +
                                            "\t\t\t\tstrokeOpacity: 0,\n" +
                                            "\t\t\t\ticons: [{\n" +
                                            "            icon: lineSymbol,\n" +
                                            "            offset: '0',\n" +
                                            "            repeat: '40px'\n" +
                                            "          }],\n" +
                                            "\t\t\t\tstrokeWeight: 2\n" +
                                            "\t\t\t  });\n" +
                                            "\t\t\t\n" +
                                            "\t\t\t  Path.setMap(mapa);";
                                }
                            } else { //2 azimuthy
                                //dodanie kreski
                                mapa += "var kreska = [wspolrzedne,\n" +
                                        "\t\t\t\t\t\t\tnew google.maps.LatLng(" + AntennaLatitude + "," + AntennaLongitude + ")];\n" +
                                        "  \t\t\t\tvar Path = new google.maps.Polyline({\n" +
                                        "\t\t\t\tpath: kreska,\n" +
                                        "\t\t\t\tstrokeColor: \"#FFFF00\",\n" +
                                        "\t\t\t\tstrokeOpacity: 1.0,\n" +
                                        "\t\t\t\tstrokeWeight: 2\n" +
                                        "\t\t\t  });\n" +
                                        "\t\t\t\n" +
                                        "\t\t\t  Path.setMap(mapa);";
                                //ustawienie współrzędnych kresek
                                AntennaLatitude = new utils().destLat(TowerLatitude, TowerLongitude, tablica[1], tablica[3]);
                                // In two-azimuth groups the first line (index 0, distance index 2)
                                // is yellow, and this second line uses azimuth index 1 with
                                // distance index 3 and is red.
                                AntennaLongitude = new utils().destLon(TowerLatitude, TowerLongitude, tablica[1], tablica[3]);
                                antena = new LatLng(AntennaLatitude, AntennaLongitude);
                                //dodanie kreski
                                mapa += "var kreska = [wspolrzedne,\n" +
                                        "\t\t\t\t\t\t\tnew google.maps.LatLng(" + AntennaLatitude + "," + AntennaLongitude + ")];\n" +
                                        "  \t\t\t\tvar Path = new google.maps.Polyline({\n" +
                                        "\t\t\t\tpath: kreska,\n" +
                                        "\t\t\t\tstrokeColor: \"#FF0000\",\n" +
                                        "\t\t\t\tstrokeOpacity: 1.0,\n" +
                                        "\t\t\t\tstrokeWeight: 2\n" +
                                        "\t\t\t  });\n" +
                                        "\t\t\t\n" +
                                        "\t\t\t  Path.setMap(mapa);";
                            }
                        }

                        // Builds the azimuth text. For example, rows {0,-1,10,10} and
                        // {120,130,10,10} give "0.0°, 120.0° => 130.0°", because Double values are
                        // concatenated with their decimal part.
                        String mapsDesc2 = "";
                        for (int i = 0; i < wykaz.size(); i++) {
                            Double[] tablica = wykaz.get(i);
                            if (i == 0) {
                                if (tablica[0].equals(tablica[1]) || tablica[1] < 0) { //jeżeli jeden azymut
                                    mapsDesc2 = tablica[0] + "°";
                                } else {
                                    mapsDesc2 = tablica[0] + "° => " + tablica[1] + "°";
                                }
                            } else {
                                if (tablica[0].equals(tablica[1]) || tablica[1] < 0) { //jeżeli jeden azymut
                                    mapsDesc2 = mapsDesc2 + ", " + tablica[0] + "°";
                                } else {
                                    mapsDesc2 = mapsDesc2 + ", " + tablica[0] + "° => " + tablica[1] + "°";
                                }
                            }
                        }
                        dane = "<li>from: [" + round(TowerLatitude, 6) + ", " + round(TowerLongitude, 6) + "] " + opisFrom + "</li>" +
                                "\n" +
                                "    <li>azimuths: " + mapsDesc2 + "</li>";
                    } else if (mode == 4) {
                        // Mode 4 uses the script from the file last drawn by showGPXonMap and the
                        // profile script last built by generateProfileDesc, so both reflect the
                        // state of the screen, not a fresh parse.
                        mapa += validation_desc + profile_desc;
                        dane = opis_vad;
                    }

                    // Each placeholder word is replaced at every place it occurs in the template.
                    String temp = total.toString().replaceAll("MAPA", mapa);
                    String temp1 = temp.toString().replaceAll("DANE", dane);
                    //Add sectors
                    String opis_sektorow = "";
                    // Sector outlines are generated only in mode 4; other modes replace TOWER_VAD
                    // with an empty string.
                    if (mode != 4) {
                        temp1 = temp1.replaceAll("TOWER_VAD", opis_sektorow);
                    } else {
                        opis_sektorow = generateSectors();
                        temp1 = temp1.replaceAll("TOWER_VAD", opis_sektorow);
                    }
                    String AdInfo;
                    // A blank info field removes the whole "<li>INFO</li>" item. Otherwise the
                    // text is HTML encoded, and Matcher.quoteReplacement makes any "$" or "\" in
                    // it land literally.
                    if (!info.getText().toString().trim().equals("")) {
                        AdInfo = temp1.replaceAll("INFO", Matcher.quoteReplacement("info:" + TextUtils.htmlEncode(info.getText().toString())));
                    } else {
                        AdInfo = temp1.replaceAll("<li>INFO</li>", "");
                    }
                    FileWriter fileWriter;
                    BufferedWriter bufferedWriter;

                    try {
                        // The reports folder sits under the external storage root in
                        // AntennaPointer/reports.
                        File myFolder = new File(Environment.getExternalStorageDirectory() + "/AntennaPointer/reports");
                        // mkdirs also creates AntennaPointer when it does not exist yet.
                        if (!myFolder.isDirectory()) {
                            File folder = new File(Environment.getExternalStorageDirectory().toString());
                            myFolder = new File(folder.toString() + "/AntennaPointer/reports");
                            myFolder.mkdirs();
                        }
                        // A typed name gives Year_Month_Day_name.html, and an empty name gives
                        // Year_Month_Day_hour_minute_second.html.
                        if (!filename.getText().toString().trim().equals("")) {
                            file = new File(Environment.getExternalStorageDirectory() + "/AntennaPointer/reports", Year + "_"+ Month + "_" + Day + "_" + filename.getText().toString().trim() + ".html");
                        } else {
                            file = new File(Environment.getExternalStorageDirectory() + "/AntennaPointer/reports", Year + "_"+ Month + "_" + Day + "_" + hours + "_" + minutes + "_" + seconds + ".html");
                        }
                        // FileWriter truncates an existing file, so two saves with the same typed
                        // name on the same day keep only the second report.
                        fileWriter = new FileWriter(file);
                        bufferedWriter = new BufferedWriter(fileWriter);
                        bufferedWriter.write(AdInfo);
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        // The snackbar names the saved file, and its action opens that file
                        // through myOnClickListener.
                        Snackbar.make(getView(),getString(R.string.raportSaved) + ": " + file.getName(), Snackbar.LENGTH_LONG)
                                .setAction(R.string.show, new myOnClickListener())
                                .setAction(R.string.show, new myOnClickListener()).show();
                    } catch (IOException e) {
                        // A write failure is only printed; no snackbar appears and file keeps the
                        // File object set just above.
                        e.printStackTrace();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, nothing else to do here

                }
                return;
            }
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map reference is kept for showGPXonMap and the profile code. Drawing here reads the
        // fields loaded in onResume and wykaz.
        mMap=googleMap;
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);

        // In mode 4 the map shows the GPX file picked in the spinner, here for a pick made before
        // the map was ready and later from the spinner itself.
        switch(mode){
            case 1: //normal
                // Mode 1 passes the tower position, bearing and distance to utils.destLat and
                // utils.destLon to get the antenna point that is marked and joined to the tower.
                AntennaLatitude= new utils ().destLat(TowerLatitude,TowerLongitude,bearing,distance);
                AntennaLongitude=new utils().destLon(TowerLatitude,TowerLongitude,bearing,distance);

                //markers, lines and polygons
                nadajnik = new LatLng(TowerLatitude, TowerLongitude);
                antena = new LatLng(AntennaLatitude,AntennaLongitude);
                nadajnik = new LatLng(TowerLatitude, TowerLongitude);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nadajnik,15));
                // String.format uses the default locale, so a distance of 12.345 shows as "12.3
                // km", with the device's decimal separator.
                googleMap.addMarker(new MarkerOptions().position(antena).title(getString(R.string.antenna)).snippet(String.format("%s: %.1f km", getString(R.string.distance), distance)).draggable(false).zIndex(1));
                googleMap.addMarker(new MarkerOptions().position(nadajnik).title(getString(R.string.your_position)).snippet(String.format("%s: %.1f°", getString(R.string.azimuthToTower), bearing)).draggable(false));

                googleMap.addPolyline(new PolylineOptions().geodesic(true)
                        .add(antena)
                        .add(nadajnik)
                        .width(5)
                        .geodesic(true)
                        .color(main_line_color)
                        .zIndex(0.4f));
                break;
            case 2:
                //centering, markers, lines and polygons
                bearing = new utils().getBearing(TowerLatitude,TowerLongitude,AntennaLatitude,AntennaLongitude);
                distance = new utils().getDistance(AntennaLatitude,AntennaLongitude, TowerLatitude,TowerLongitude);
                antena = new LatLng(AntennaLatitude, AntennaLongitude);
                nadajnik = new LatLng(TowerLatitude, TowerLongitude);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nadajnik,15));
                googleMap.addMarker(new MarkerOptions().position(antena).title(getString(R.string.antenna)).snippet(String.format("%s: %.1f km", getString(R.string.distance), distance)).draggable(false).zIndex(1));
                googleMap.addMarker(new MarkerOptions().position(nadajnik).title(getString(R.string.your_position)).snippet(String.format("%s: %.1f°", getString(R.string.azimuthToTower), bearing)).draggable(false));
                googleMap.addPolyline(new PolylineOptions().geodesic(true)
                        .add(antena)
                        .add(nadajnik)
                        .width(5)
                        .geodesic(true)
                        .color(main_line_color)
                        .zIndex(0.4f));
                break;
            case 3:
                //centering
                String multiAzimuth_satellite="";
                boolean isFirst = false;
                for (int i=0;i<wykaz.size();i++){
                    Double[] tablica = wykaz.get(i);
                    if (tablica[1]>=0){ //jeżeli dwa azymuty
                        if (isFirst==false){
                            multiAzimuth_satellite += tablica[1] + "°";
                            isFirst=true;
                        } else {
                            multiAzimuth_satellite += ", " + tablica[1] + "°";
                        }
                    }
                }
                nadajnik = new LatLng(TowerLatitude, TowerLongitude);
                googleMap.addMarker(new MarkerOptions()
                        .position(nadajnik)
                        .title(getString(R.string.your_position))
                        .snippet(getString(R.string.azimuths) + ": " + multiAzimuth_satellite)
                        .draggable(false)
                        .zIndex(1));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nadajnik,15));
                //markers, lines and polygons
                for (int i=0;i<wykaz.size();i++){
                    Double[] tablica = wykaz.get(i);
                    //ustawienie współrzędnych kresek
                    AntennaLatitude = new utils ().destLat(TowerLatitude,TowerLongitude,tablica[0],tablica[2]);
                    AntennaLongitude=new utils().destLon(TowerLatitude,TowerLongitude,tablica[0],tablica[2]);
                    antena = new LatLng(AntennaLatitude, AntennaLongitude);
                    //rysowanie odpowiednio linii i markerów
                    if (tablica[0].equals(tablica[1]) || tablica[1]<0) { //jeżeli jeden azymut
                        // Sector titles use letters from character code 65 plus the index, so the
                        // first group is "A", the second "B" and so on.
                        googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(antena).title(getString(R.string.sector) + " " + (char) (65 + i)).snippet(String.format("%s: %.1f km, %.1f°", getString(R.string.distance), tablica[2], tablica[0])).draggable(false));
                        googleMap.addPolyline(new PolylineOptions().geodesic(true)
                                .add(antena)
                                .add(nadajnik)
                                .width(5)
                                .clickable(false)
                                .geodesic(true)
                                .color(main_line_color)
                                .zIndex(0.5f));
                        // Only a second azimuth equal to the first reaches this point, and it adds
                        // a dashed line in the secondary colour over the solid one.
                        if (tablica[1]>=0){ //dodaj przerywaną kreskę
                            List<PatternItem> pattern = Arrays.asList(
                                    new Dash(60), new Gap(60));
                            googleMap.addPolyline(new PolylineOptions().geodesic(true)
                                    .add(antena)
                                    .add(nadajnik)
                                    .width(5)
                                    .clickable(false)
                                    .pattern(pattern)
                                    .color(secondary_line_color)
                                    .geodesic(true)
                                    .zIndex(0.5f));
                        }
                    } else { //2 azimuthy
                        // The yellow marker and the secondary-colour line mark the first azimuth;
                        // the main-colour line and the red sector marker below mark the second.
                        googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)).position(antena).title(getString(R.string.tower)).snippet(String.format("%s: %.1f km, %.1f° => %.1f°", getString(R.string.distance), tablica[2], tablica[0], tablica[1])).draggable(false));
                        //parametry linii drugorzędnej
                        googleMap.addPolyline(new PolylineOptions().geodesic(true)
                                .add(antena)
                                .add(nadajnik)
                                .width(5)
                                .clickable(false)
                                .geodesic(true)
                                .color(secondary_line_color)
                                .zIndex(0.5f));
                        //obliczenie 2 kreski
                        AntennaLatitude = new utils ().destLat(TowerLatitude,TowerLongitude,tablica[1],tablica[3]);
                        AntennaLongitude=new utils().destLon(TowerLatitude,TowerLongitude,tablica[1],tablica[3]);
                        antena = new LatLng(AntennaLatitude, AntennaLongitude);
                        googleMap.addPolyline(new PolylineOptions().geodesic(true)
                                .add(antena)
                                .add(nadajnik)
                                .width(5)
                                .clickable(false)
                                .geodesic(true)
                                .color(main_line_color)
                                .zIndex(0.5f));
                        // This marker sits at the end of the second line: second azimuth, fourth
                        // field's distance.
                        googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(new LatLng(new utils ().destLat(TowerLatitude,TowerLongitude,tablica[1],tablica[3]),new utils().destLon(TowerLatitude,TowerLongitude,tablica[1],tablica[3])))
                                .title(getString(R.string.sector) + " " + (char)(65 + i))
                                .snippet(String.format("%s: %.1f km, %.1f°", getString(R.string.distance), tablica[3], tablica[1]))
                                .draggable(false));
                    }
                }
                break;
            case 4:
                // The selected item is null when no GPX file was listed, and then nothing is
                // drawn.
                if (selectGPXFile.getSelectedItem() != null)
                    showGPXonMap(selectGPXFile.getSelectedItem().toString());
                break;
        }
    }

    String generateSectors(){
        // Builds one JavaScript array of points and a red polyline through it. The array holds an
        // outline for each wykaz row with a negative index 2 and a non-negative index 1, with
        // radius taken from the distance field.
        String opis_sektor = "var sektor = [";
        for (int i = 0; i<wykaz.size();i++){
            Double[] tablica = wykaz.get(i);
            // Index 0 is the centre bearing and index 1 the full width, so the arc runs half the
            // width to each side of the centre.
            if ((tablica[2]<0 && tablica[1]>=0)){
                double punkt1 = tablica[0] - tablica[1]/2;
                double punkt2 = tablica[0] + tablica[1]/2;
                opis_sektor += "new google.maps.LatLng("+ TowerLatitude + "," + TowerLongitude + "),\n" +
                        "new google.maps.LatLng("+ new utils().destLat(TowerLatitude,TowerLongitude,punkt1,distance)+ "," + new utils().destLon(TowerLatitude,TowerLongitude,punkt1,distance) + "),\n";
                // Points are placed 1° apart from punkt1. For the default row {0, 60, -1, 10},
                // punkt1 is -30 and punkt2 is 30, so ii runs from 0 to 60 and gives 61 points from
                // -30° to 30°.
                for(int ii=0;ii<Math.abs(punkt2-punkt1)+1;ii++){
                    opis_sektor += "new google.maps.LatLng("+ new utils().destLat(TowerLatitude,TowerLongitude,punkt1+ii,distance)+ "," + new utils().destLon(TowerLatitude,TowerLongitude,punkt1+ii,distance) + "),\n";
                }
                // The path goes back to the tower and then to the arc start again, which closes
                // the wedge outline.
                opis_sektor += "new google.maps.LatLng("+ TowerLatitude + "," + TowerLongitude + "),\n" +
                               "new google.maps.LatLng("+ new utils().destLat(TowerLatitude,TowerLongitude,punkt1,distance)+ "," + new utils().destLon(TowerLatitude,TowerLongitude,punkt1,distance) + "),\n";
            }
        }
        opis_sektor += "]; var Pati = new google.maps.Polyline({ path: sektor, strokeColor: \"#FF0000\",strokeOpacity: 1.0, strokeWeight: 2});\n" +
                "Pati.setMap(mapa);";
        return opis_sektor;
    }

    void MultiAzimuthDecodeString(String data){
        // Clearing first means wykaz holds only the rows of this string.
        wykaz.clear();
        //Split multiazimuth string
        String[] azimuths = data.split("#");
        for(int i = 0;i < azimuths.length;i++) {
            String temp = azimuths[i];
            String[] params = temp.split(";");
            // Each group needs at least four numeric fields. A shorter or non-numeric group, an
            // empty string included, throws from the index or from parseDouble, and the exception
            // reaches the caller.
            wykaz.add(new Double[]{Double.parseDouble(params[0]), Double.parseDouble(params[1]), Double.parseDouble(params[2]), Double.parseDouble(params[3])});
        }
    }

    public class myOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            FileProvider.getUriForFile(getActivity(), "com.cytelin.antennapointer.provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "text/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    void showGPXonMap(String type){
        // The file name is HTML encoded before it goes into the report list item. validation_desc
        // and totalDistance are reset so that each file starts fresh.
        opis_vad = "<li>generated from file: " + TextUtils.htmlEncode(type) +"</li>\n";
        validation_desc = "";
        totalDistance =0.0;
        final StringBuffer stringBuffer = new StringBuffer();

        DateTime czas = null;
        DateTime czas1 = null;

        double last_latitude = 0.0;
        double last_longitude = 0.0;

        GPXParser parser = new GPXParser();
        try {
            File plikGPX = new File(Environment.getExternalStorageDirectory()+"/AntennaPointer/gpx/"+type);
            // The file is read from AntennaPointer/gpx under the external storage root, and mMap
            // must already be set by onMapReady.
            final Gpx parsedGpx = parser.parse(new FileInputStream(plikGPX));
            if (parsedGpx != null) {
                List<Track> tracks = parsedGpx.getTracks();

                //setting towerlocation for profile
                nadajnik = new LatLng(TowerLatitude, TowerLongitude);

                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    List<TrackSegment> segments = track.getTrackSegments();
                    // The three flags are per track, not per segment, so once set they stay true
                    // for the track's later segments.
                    Boolean polyline = false;
                    Boolean polygon = false;
                    Boolean polyline_track = false;
                    //iteracja po trasach
                    for (int s = 0 ; s < segments.size(); s++){
                        TrackSegment segment = segments.get(s);
                        List<TrackPoint> punkty = segment.getTrackPoints();
                        PolylineOptions p = new PolylineOptions().geodesic(true)
                                .width(5)
                                .clickable(false)
                                .geodesic(true)
                                .color(main_line_color)
                                .zIndex(0.4f);
                        PolygonOptions parametry_sektor = new PolygonOptions().geodesic(true)
                                .clickable(true)
                                .fillColor(sector_interior_color)
                                .strokeColor(sector_color)
                                .strokeWidth(5)
                                .geodesic(true)
                                .zIndex(0.4f);

                        PolylineOptions p_track = new PolylineOptions().width(5)
                                .color(track_color)
                                .geodesic(true);
                        // Each segment gets its own JavaScript array named from the track and
                        // segment indexes; for example, track 0, segment 2 gives kreska02.
                        validation_desc += "var kreska"+i+s+" = [\n";
                        //iteracja po punktach
                        for (int ii = 0; ii < punkty.size(); ii++) {
                            // A track whose name contains "sector" becomes a filled polygon, a
                            // track named exactly "track" becomes the timed route, and any other
                            // track becomes a main-colour line.
                            if (tracks.get(i).getTrackName().contains("sector")) {
                                parametry_sektor.add(new LatLng(punkty.get(ii).getLatitude(),punkty.get(ii).getLongitude()));
                                polygon = true;
                                validation_desc += " {lat: "+punkty.get(ii).getLatitude()+", lng: "+punkty.get(ii).getLongitude()+"},\n";
                            } else if (tracks.get(i).getTrackName().equals("track")) {
                                p_track.add(new LatLng(punkty.get(ii).getLatitude(),punkty.get(ii).getLongitude()));
                                polyline_track = true;
                                validation_desc += " {lat: "+punkty.get(ii).getLatitude()+", lng: "+punkty.get(ii).getLongitude()+"},\n";
                                // The first point of each segment only sets the start, so gaps
                                // between segments are not counted in the length. czas is reset at
                                // each segment's first point and czas1 follows the latest point.
                                if(ii==0){ //first point
                                    czas = punkty.get(ii).getTime();
                                    last_latitude = punkty.get(ii).getLatitude();
                                    last_longitude = punkty.get(ii).getLongitude();
                                } else {
                                    czas1 = punkty.get(ii).getTime();
                                    // Distances are added in metres.
                                    totalDistance = calculateTotalDistance(last_latitude,last_longitude,punkty.get(ii).getLatitude(),punkty.get(ii).getLongitude(),totalDistance);
                                    last_latitude = punkty.get(ii).getLatitude();
                                    last_longitude = punkty.get(ii).getLongitude();
                                }
                            } else {
                                p.add(new LatLng(punkty.get(ii).getLatitude(),punkty.get(ii).getLongitude()));
                                polyline=true;
                                validation_desc += " {lat: "+punkty.get(ii).getLatitude()+", lng: "+punkty.get(ii).getLongitude()+"},\n";
                                // The tower point follows each point of a generic track, so it
                                // ends at that track's last point.
                                nadajnik = new LatLng(punkty.get(ii).getLatitude(),punkty.get(ii).getLongitude());
                            }
                        }
                        validation_desc += "];\n";
                        //Rysowanie na karcie

                        if (polygon==true){
                            // Native shapes are added to the map, and the JavaScript that draws
                            // the same path in the report is appended after it.
                            mMap.addPolygon(parametry_sektor);
                            validation_desc += "new google.maps.Polygon({\n" +
                                    "          path: kreska"+i+s+",\n" +
                                    "          geodesic: true,\n" +
                                    "          strokeColor: '#FF0000',\n" +
                                    "          strokeOpacity: 1.0,\n" +
                                    "          strokeWeight: 2,\n" +
                                    "          fillColor: '#FF0000',\n" +
                                    "          map: mapa,\n" +
                                    "          fillOpacity: 0.10\n" +
                                    "        });\n";
                        }
                        if (polyline==true){
                            validation_desc +=  "new google.maps.Polyline({\n" +
                                    "          path: kreska"+i+s+",\n" +
                                    "          geodesic: true,\n" +
                                    "          strokeColor: '#0000FF',\n" +
                                    "          strokeOpacity: 1.0,\n" +
                                    "          map: mapa,\n" +
                                    "          strokeWeight: 2\n" +
                                    "        });\n";
                            mMap.addPolyline(p);
                        }
                        if (polyline_track==true){
                            mMap.addPolyline(p_track);
                            validation_desc += "new google.maps.Polyline({\n" +
                                    "          path: kreska"+i+s+",\n" +
                                    "          geodesic: true,\n" +
                                    "          strokeColor: '#0000FF',\n" +
                                    "          strokeOpacity: 1.0,\n" +
                                    "          map: mapa,\n" +
                                    "          strokeWeight: 2\n" +
                                    "        });\n";
                        }
                    }
                }

                //adding wypoints
                List<WayPoint> pktwys = parsedGpx.getWayPoints();
                // Every waypoint gets a red marker titled with its name and with the file name as
                // its snippet.
                for (int i = 0; i < pktwys.size(); i++) {
                    mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(new LatLng(pktwys.get(i).getLatitude(),pktwys.get(i).getLongitude()))
                            .title(pktwys.get(i).getName())
                            .snippet(type)
                            .draggable(false));
                    // A waypoint whose name contains "tower" recentres the camera and replaces the
                    // tower coordinates. Other waypoints become markers in the report script only.
                    if (pktwys.get(i).getName().contains("tower")) {
                        nadajnik = new LatLng(pktwys.get(i).getLatitude(),pktwys.get(i).getLongitude());
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nadajnik,15));
                        TowerLatitude = pktwys.get(i).getLatitude();
                        TowerLongitude = pktwys.get(i).getLongitude();
                    } else { //not tower
                        validation_desc += "\t\t\t\tnew google.maps.Marker({position: new google.maps.LatLng(" + pktwys.get(i).getLatitude() + "," + pktwys.get(i).getLongitude() + "), map: mapa});\n";
                    }
                }
                // If the file has no "track" track with at least two timed points, czas or czas1
                // is null here. The exception is caught below, and neither this item nor the
                // length item is added.
                opis_vad += "<li>date/time: "+czas.toString()+" - " + czas1.toString()+"</li>\n";
                // Metres are shown as km with one decimal, so 12345.6 m is printed as "12.3 km".
                opis_vad += "<li>" + String.format("total track length: %.1f km", (totalDistance/1000.0)) +"</li>\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void generateProfileDesc(){
        // Builds script only when wyniki_all holds at least two rows; otherwise profile_desc stays
        // empty.
        profile_desc = "";
        if (wyniki_all.size()>1){
            profile_desc += "google.charts.load('current', {'packages':['corechart']});\n" +
                    "      google.charts.setOnLoadCallback(drawChart);\n" +
                    "\n"+
                    "      function drawChart() {\n" +
                    "\t  var dataTable = new google.visualization.DataTable();\n" +
                    "        dataTable.addColumn('number', 'distance [km]');\n" +
                    "        dataTable.addColumn('number', 'altitude [m]');\n" +
                    "        // A column for custom tooltip content\n" +
                    "        dataTable.addColumn({type: 'string', role: 'annotationText'});\n" +
                    "        dataTable.addColumn({type: 'string', role: 'annotationText'});";
            profile_desc += "dataTable.addRows([\n";
            for (int i=0;i<wyniki_all.size();i++){
                double[] tablica = wyniki_all.get(i);
                // Each row puts cumulative km and elevation as the chart x and y values, and
                // latitude and longitude as the two string annotation columns.
                profile_desc += "[" + tablica[2] + ", " + tablica[3]+ "," + "'" + tablica[0] + "', '" + tablica[1] + "'],\n";
            }
            profile_desc += "]);\n";
            double fromLatitude=0,fromLongitude=0,toLatitude=0,toLongitude=0;

            double[] tablica_pierwsza = wyniki_all.get(0);
            fromLatitude = tablica_pierwsza[0];
            fromLongitude = tablica_pierwsza[1];

            double[] tablica_ostatnia = wyniki_all.get(wyniki_all.size()-1);
            toLatitude = tablica_ostatnia[0];
            toLongitude = tablica_ostatnia[1];

            // The select handler reads columns 2 and 3 of the clicked row, the latitude and
            // longitude strings, and moves a single profile marker there. The closing brace at the
            // end ends drawChart, so the from and to markers and the orange line appear when the
            // chart loads.
            profile_desc += "var options = {\n" +
                    "          title: 'Terrain profile [orange line on map]',\n" +
                    "          curveType: 'function',\n" +
                    "          legend: 'none',\n" +
                    "\t\t  hAxis: {\n" +
                    "          title: 'distance [km]'\n" +
                    "          },\n" +
                    "\t\t  vAxis: {\n" +
                    "          title: 'altitude [m]'\n" +
                    "          },\n" +
                    "        };\n" +
                    "\t\t\n" +
                    "\t\t\t\tfunction selectHandler() {\n" +
                    "    var selectedItem = chart.getSelection()[0];\n" +
                    "    if (selectedItem) {\n" +
                    "      var value = dataTable.getValue(selectedItem.row, selectedItem.column);\n" +
                    "\t  var latitude = dataTable.getValue(selectedItem.row, 2);\n" +
                    "\t  var longitude = dataTable.getValue(selectedItem.row, 3);\n" +
                    "\t  var myLatLng = {lat: parseFloat(dataTable.getValue(selectedItem.row, 2)), lng: parseFloat(dataTable.getValue(selectedItem.row, 3))};\n" +
                    "\t  if(markerAltitude!=null){\n" +
                    "\t  markerAltitude.setMap(null);\n" +
                    "\t  }\n" +
                    "\t  markerAltitude = new google.maps.Marker({\n" +
                    "    position: myLatLng,\n" +
                    "    map: mapa,\n" +
                    "    icon: 'http://maps.google.com/mapfiles/ms/icons/purple-dot.png',    title: 'profile marker'\n" +
                    "  });\n" +
                    "      //alert('The user selected ' + selectedItem.row + ', ' + dataTable.getValue(selectedItem.row, 2) + ', ' + dataTable.getValue(selectedItem.row, 3));\n" +
                    "\t  \n" +
                    "    }\n" +
                    "  } \n" +
                    "\t\t\n" +
                    "        var chart = new google.visualization.LineChart(document.getElementById('curve_chart'));\n" +
                    "\t\t  google.visualization.events.addListener(chart, 'select', selectHandler);\n" +
                    "\n" +
                    "        chart.draw(dataTable, options);";

            //Markers from and to
            profile_desc+= "var marker_from = new google.maps.Marker({\n" +
                    "   map: mapa,\n" +
                    "   position: new google.maps.LatLng("+fromLatitude+","+fromLongitude+"),\n" +
                    "   icon: 'http://maps.google.com/mapfiles/ms/icons/orange-dot.png'\n" +
                    "});" +
                    "var marker_from = new google.maps.Marker({\n" +
                    "   map: mapa,\n" +
                    "   position: new google.maps.LatLng("+toLatitude+","+toLongitude+"),\n" +
                    "   icon: 'http://maps.google.com/mapfiles/ms/icons/orange-dot.png'" +
                    "});" +
                    "var linia = [new google.maps.LatLng("+fromLatitude+","+fromLongitude+"),\n" +
                    "\t\t\t\t\t\t\tnew google.maps.LatLng("+toLatitude+","+toLongitude+")];\n" +
                    "  \t\t\t\tvar Path = new google.maps.Polyline({\n" +
                    "\t\t\t\tpath: linia,\n" +
                    "\t\t\t\tstrokeColor: \"#ffa500\",\n" +
                    "\t\t\t\tstrokeOpacity: 1.0,\n" +
                    "\t\t\t\tstrokeWeight: 2\n" +
                    "\t\t\t  });\n" +
                    "\t\t\t\n" +
                    "\t\t\t  Path.setMap(mapa);" +
                    "}";
        }
    }

    /**
     * Location.distanceTo gives metres between the two points. That value is added to the running
     * total passed in and returned, so the caller carries the sum.
     */
    protected double calculateTotalDistance(double lastLatitude, double lastLongitude, double currLatitude, double currLongitude, double totalDistance)
    {
        Location currLocation = new Location("currLocation");
        currLocation.setLatitude(currLatitude);
        currLocation.setLongitude(currLongitude);

        Location lastLocation = new Location("lastLocation");
        lastLocation.setLatitude(lastLatitude);
        lastLocation.setLongitude(lastLongitude);

        double distance = lastLocation.distanceTo(currLocation);

        // get the total distance of the all coordinates
        totalDistance = totalDistance + distance;

        return totalDistance;
    }

    /**
     * Replaces the orange line between the two profile markers and starts a 512-sample elevation
     * fetch for that segment.
     */
    void profile_draw_line(){
        if (profile_2!=null){
            if (profile_2!=null){
                if (profile_line!=null){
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
                getElevation(profile_1.getPosition().latitude,profile_1.getPosition().longitude,profile_2.getPosition().latitude,profile_2.getPosition().longitude, 512);
            }
        }
    }

    void getElevation(final double latitudeFrom, final double longitudeFrom, final double latitudeTo, final double longitudeTo, final int ilosc) {
        // The path runs from the first point to the second, "%7C" being the encoded "|" separator,
        // and samples asks for ilosc evenly spaced points.
        final String urlElevation = "https://maps.googleapis.com/maps/api/elevation/xml?path="+latitudeFrom+","+longitudeFrom+"%7C"+latitudeTo+","+longitudeTo+"&samples="+ilosc + "&key=" + "YOUR_GOOGLE_API_KEY";
        // Holds one row per sample: latitude, longitude, cumulative km and elevation, in the order
        // wyniki_all uses.
        final double[][] dane = new double[ilosc][4];
        // wyniki_all is cleared before the thread starts, so readers see it empty until the thread
        // adds rows.
        wyniki_all.clear();
        Thread thread = new Thread() {

            public void run() {

                try {

                    // A null stream (a non-200 answer or a connection error) ends the thread and
                    // leaves wyniki_all empty.
                    InputStream in = openHttpConnection(urlElevation);
                    if (in == null) {
                        return;
                    }
                    String dane1 = convertStreamToString(in);
                    // The parser goes line by line and expects each tag on its own line. The lat
                    // and lng lines fill the current row, and the elevation line completes it and
                    // moves to the next row.
                    String[] kawalki = dane1.split("\n");

                    String temp = "";
                    int i = 0;
                    int ii = 0;
                    for (i = 0; i < kawalki.length; i++) {
                        temp = kawalki[i];
                        if (temp.contains("<lat>")) {
                            temp = temp.replace("<lat>", "");
                            temp = temp.replace("</lat>", "");
                            dane[ii][0] = Double.parseDouble(temp);
                        } else if (temp.contains("<lng>")) {
                            temp = temp.replace("<lng>", "");
                            temp = temp.replace("</lng>", "");
                            dane[ii][1] = Double.parseDouble(temp);
                        } else if (temp.contains("<elevation>")) {
                            temp = temp.replace("<elevation>", "");
                            temp = temp.replace("</elevation>", "");
                            dane[ii][3] = Double.parseDouble(temp);
                            ii++;
                        }
                    }
                    // Column 2 adds each step's great-circle distance to the previous total. Two
                    // samples one degree of arc apart add about 111.19 km.
                    for (int y = 0; y < ilosc; y++) {
                        if (y == 0) {
                            dane[y][2] = 0;
                            wyniki_all.add(new double[]{dane[y][0], dane[y][1], dane[y][2], dane[y][3]});
                        } else {
                            dane[y][2] = dane[y - 1][2] + distance(dane[y - 1][0], dane[y - 1][1], dane[y][0], dane[y][1]);
                            wyniki_all.add(new double[]{dane[y][0], dane[y][1], dane[y][2], dane[y][3]});

                        }

                    }
                    // Chart entries are rebuilt from the fresh rows as (km, elevation) pairs.
                    entries.clear();
                    for(int yx=0; yx<wyniki_all.size(); yx++){
                        double[] tablica = wyniki_all.get(yx);
                        entries.add(new Entry((float) tablica[2],(float) tablica[3]));
                    }
                    in.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

    }

    private String convertStreamToString(InputStream is) {
        // Each line is rejoined with '\n' so that getElevation can split on it again. The stream
        // is closed in finally even after a read error.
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

    private InputStream openHttpConnection(String urlString) throws IOException {
        // Returns the response stream only when the status check gives HTTP 200. Any other status,
        // or a caught URL or IO error, gives null.
        InputStream in = null;
        int response = -1;

        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();

            // The connect timeout is 15 seconds.
            conn.setConnectTimeout(15000);
            conn.setAllowUserInteraction(false);
            conn.setDoOutput(true);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            HttpURLConnection.setFollowRedirects(false);
            httpConn.setConnectTimeout(15000);
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)" );
            httpConn.connect();

            if (!(conn instanceof HttpURLConnection))
                throw new IOException("URL is not an Http URL");

            HttpURLConnection httpConn1 = (HttpURLConnection) conn;
            httpConn1.setAllowUserInteraction(false);
            httpConn1.setInstanceFollowRedirects(true);
            httpConn1.setRequestMethod("GET");
            httpConn1.connect();
            response = httpConn1.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
                httpConn1.disconnect();
            }
        }

        catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return in;

    }

    /**
     * Uses the spherical law of cosines. The central angle in degrees times 60 times 1.1515 gives
     * statute miles, and times 1.609344 gives km, so one degree of arc comes out at about 111.19
     * km.
     */
    double distance(double lat1, double lon1, double lat2, double lon2) {// generally used geo measurement function
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(
                Math.toRadians(theta));
        dist = Math.acos(dist);
        dist = Math.toDegrees(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;
        return (dist);
    }

    void readProfilefromTemp(){
        // Reads the app-private file "temp_elevation" into wyniki_all. When the file is missing,
        // the exception is printed and the list stays empty.
        final String FILENAME = "temp_elevation";
        getActivity().getFilesDir();
        String line;
        wyniki_all.clear();
        try {
                BufferedReader r;
                FileInputStream inputStream = getActivity().openFileInput(FILENAME);
                InputStreamReader InputRead= new InputStreamReader(inputStream);

                r = new BufferedReader(InputRead);
                StringBuilder total = new StringBuilder();
                while ((line = r.readLine()) != null) {
                    total.append(line);
                    String[] result = line.split(";");
                    // Each line needs at least four numbers separated by ';', in the column order
                    // generateProfileDesc reads. A bad line throws NumberFormatException, which is
                    // not caught here and reaches the checkbox listener.
                    wyniki_all.add(new double[]{Double.parseDouble(result[0]),Double.parseDouble(result[1]),Double.parseDouble(result[2]),Double.parseDouble(result[3])});
                }

                // At least two rows are needed for a from point and a to point; the first and last
                // rows give the two draggable markers.
                if (wyniki_all.size()>1){ //to jeżeli jest więcej niż jeden punkt zapisany do pliku
                    double[] tablica_pierwsza = wyniki_all.get(0);
                    LatLng fromPosition = new LatLng(tablica_pierwsza[0],tablica_pierwsza[1]);
                    double[] tablica_ostatnia = wyniki_all.get(wyniki_all.size()-1);
                    LatLng toPosition = new LatLng(tablica_ostatnia[0],tablica_ostatnia[1]);
                    // The markers and line are placed only when the map is ready; otherwise only
                    // wyniki_all is filled.
                    if (mMap!=null){
                        profile_1 = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)).position(fromPosition)
                                .title("profile marker 1")
                                .snippet("profile marker 1")
                                .draggable(true)
                                .zIndex(0.4f));
                        profile_2 = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)).position(toPosition)
                                .title("profile marker 2")
                                .snippet("profile marker 2")
                                .draggable(true)
                                .zIndex(0.4f));
                        if (profile_2!=null){
                            if (profile_2!=null){
                                if (profile_line!=null){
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
                        }
                    }
                }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
