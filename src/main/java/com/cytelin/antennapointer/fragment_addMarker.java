/*
 * Runs a dialog for placing one map marker and saving it with an address, a description and a hue,
 * either as a new entry or over an existing one. The coordinate lives in latitude_dec and
 * longitude_dec, and each input path writes them: the decimal fields, the degree-minute-second
 * masked fields, the hemisphere buttons, a long press on the map and the result of the geocoder
 * dialog. After an edit, checkLatLng moves the marker and camera, and latitude_hex or
 * longitude_hex rewrite the buttons and masked text from the decimal value. Many watchers act only
 * while their own field has focus, so the setText calls that keep the views in step do not loop
 * back into them. Saving goes through myDb and reports the mode to the target fragment before the
 * dialog closes.
 */
package com.cytelin.antennapointer;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.github.pinball83.maskededittext.MaskedEditText;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own map-ready callback and long-press listener; onMapReady registers it for long
 * presses once the map exists.
 */
public class fragment_addMarker extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener {
    /**
     * Request code given to the geocoder dialog as its target code; onActivityResult only acts on
     * results carrying it.
     */
    public static final int GEOCODER_FRAGMENT = 2;
    /**
     * 1 saves a new entry, 2 loads the entry named by ID and updates it; onCreateView replaces
     * this default with the "mode" argument.
     */
    int mode = 0;
    MapView mapView;

    databaseMarker myDb;
    private GoogleMap mMap;
    int mNum;
    /**
     * The single marker of this dialog; null until a long press, checkLatLng or LoadEntry creates
     * it, and the save button does nothing while it is null.
     */
    Marker localisation;
    /**
     * Key of the entry to load and update in mode 2, read from the "ID" argument; newInstance
     * stores only "mode", so a caller that needs mode 2 has to add "ID" itself.
     */
    String ID = "";

    EditText address;
    EditText description;
    EditText latitude;
    EditText longitude;

    MaskedEditText longitude_masked;
    MaskedEditText latitude_masked;

    EditText colorValue;
    SeekBar ColorSeekBar;
    RadioGroup longitude_sign;
    RadioButton east;
    RadioButton west;

    RadioGroup latitude_sign;
    RadioButton north;
    RadioButton south;

    ImageButton geocoderButton;
    Button add;

    /**
     * Current coordinate in signed decimal degrees, shared by all listeners; checkLatLng only uses
     * it when it lies within -90..90 and -180..180.
     */
    double latitude_dec;
    double longitude_dec;

    /**
     * +1 or -1 from the hemisphere buttons; toDec multiplies the unsigned degree-minute-second
     * value by these.
     */
    int lat_sign;
    int lon_sign;

    /**
     * Marker hue passed to defaultMarker, kept within 0..359 by the colour text watcher.
     */
    int color;
    int positionType = 0;
    /**
     * Value read from column 6 in LoadEntry and written back unchanged on update; an insert passes
     * 1 instead.
     */
    int show;
    /**
     * Whole degrees, minutes and seconds of the absolute coordinate, each truncated rather than
     * rounded, as shown in the masked fields.
     */
    int lat_stopnie = 0;
    int lat_minuty = 0;
    int lat_sekundy = 0;
    int lon_stopnie = 0;
    int lon_minuty = 0;
    int lon_sekundy = 0;


    /**
     * Puts only the mode into the arguments; onCreateView reads both "mode" and "ID" from them.
     */
    static fragment_addMarker newInstance(int jo) {
        fragment_addMarker f = new fragment_addMarker();
        Bundle args = new Bundle();
        args.putInt("mode", jo);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View head = inflater.inflate(R.layout.fragment_add_marker, container, true);
        // A window feature has to be requested before the dialog's content is set, so it is done
        // while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clears the dimming so the screen behind the dialog stays at full brightness.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        myDb = new databaseMarker(getActivity());
        mapView = (MapView) head.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle forwarded to it: onCreate here, and onResume,
        // onPause, onDestroy and onLowMemory in the overrides below.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity().getApplicationContext());
        // onMapReady runs later; until then mMap is null, which is why the listeners test it
        // before calling checkLatLng.
        mapView.getMapAsync(this);
        mode = getArguments().getInt("mode");
        ID = getArguments().getString("ID");
        longitude_masked = (MaskedEditText) head.findViewById(R.id.longitude_masked);
        latitude_masked = (MaskedEditText) head.findViewById(R.id.latitude_masked);

        longitude_sign = (RadioGroup) head.findViewById(R.id.longitude_sign);
        east = (RadioButton) head.findViewById(R.id.longitude_east);
        west = (RadioButton) head.findViewById(R.id.longitude_west);
        latitude_sign = (RadioGroup) head.findViewById(R.id.latitude_sign);
        north = (RadioButton) head.findViewById(R.id.latitude_north);
        south = (RadioButton) head.findViewById(R.id.latitude_south);

        SharedPreferences sharedPref = getActivity().getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        // The starting coordinate comes from the "settings" preferences, stored as floats and
        // defaulting to 0; the signs read here are replaced below by the sign of that coordinate.
        lat_sign = sharedPref.getInt("lat_sign", 1);
        lon_sign = sharedPref.getInt("lon_sign", 1);
        latitude_dec = sharedPref.getFloat("FromLatitude", 0);
        longitude_dec = sharedPref.getFloat("FromLongitude", 0);
        lat_sign = sharedPref.getInt("lat_sign", 1);
        lon_sign = sharedPref.getInt("lon_sign", 1);
        Log.d("lat", latitude_dec + "," + longitude_dec);

        ColorSeekBar = (SeekBar) head.findViewById(R.id.color_selector);
        colorValue = (EditText) head.findViewById(R.id.color_value);
        latitude = (EditText) head.findViewById(R.id.latitude);
        longitude = (EditText) head.findViewById(R.id.longitude);
        address = (EditText) head.findViewById(R.id.address);
        description = (EditText) head.findViewById(R.id.description);
        geocoderButton = (ImageButton) head.findViewById(R.id.geocoder);
        add = (Button) head.findViewById(R.id.add);

        colorValue.setText("0");
        // "%6f" means a minimum width of 6 and six decimals, and Locale.ROOT keeps a dot
        // separator, so 52.5 becomes "52.500000".
        latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
        longitude.setText(String.format(Locale.ROOT, "%6f", longitude_dec));
        if (mode == 2) {
            add.setText(getString(R.string.update_entry));
        }
        ColorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skipped while the user is typing into the colour text, whose own watcher drives
                // the seek bar then; otherwise setText runs that watcher, which sets color before
                // the icon is redrawn.
                if (!colorValue.hasFocus()) {
                    colorValue.setText("" + progress);
                }
                if (localisation != null)
                    localisation.setIcon(BitmapDescriptorFactory.defaultMarker(color));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        colorValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text leaves color as it was. Values outside 0..359 are clamped and written
                // back, which re-enters this watcher with the clamped value: typing 400 gives
                // color 359, text "359" and the seek bar at 359.
                if (colorValue.getText().length() > 0) {
                    color = Integer.parseInt(colorValue.getText().toString());
                    if (color >= 0 && color <= 359) {
                        ColorSeekBar.setProgress(color);
                    } else if (color > 359) {
                        color = 359;
                        ColorSeekBar.setProgress(359);
                        colorValue.setText("359");
                    } else if (color < 0) {
                        color = 0;
                        ColorSeekBar.setProgress(0);
                        colorValue.setText("0");
                    } else {
                        color = 0;
                        ColorSeekBar.setProgress(0);
                        colorValue.setText("0");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Splits the absolute start latitude into truncated degrees, minutes and seconds: 52.2297
        // gives 52, then 0.2297 × 60 = 13.782 gives 13, then 0.782 × 60 = 46.92 gives 46, written
        // as "521346".
        lat_stopnie = (int) Math.abs(latitude_dec);
        double tmp = Math.abs((Math.abs(latitude_dec) - lat_stopnie)) * 60;
        lat_minuty = (int) tmp;
        tmp = (tmp - lat_minuty) * 60;
        lat_sekundy = (int) tmp;
        latitude_masked.setMaskedText(String.format("%02d%02d%02d",
                lat_stopnie,
                lat_minuty,
                lat_sekundy));
        // Longitude uses three digits for degrees: 21.0122 gives 21, then 0 minutes from 0.732 and
        // 43 seconds from 43.92, written as "0210043".
        lon_stopnie = (int) Math.abs(longitude_dec);
        tmp = Math.abs((Math.abs(longitude_dec) - lon_stopnie)) * 60;
        lon_minuty = (int) tmp;
        tmp = (tmp - lon_minuty) * 60;
        lon_sekundy = (int) tmp;
        longitude_masked.setMaskedText(String.format("%03d%02d%02d",
                lon_stopnie,
                lon_minuty,
                lon_sekundy));

        // Zero counts as south and west, because the check is strictly greater than zero. The
        // sign listeners are attached afterwards, so lat_sign and lon_sign are set here.
        if (latitude_dec > 0) {
            north.setChecked(true);
            south.setChecked(false);
            lat_sign = 1;
        } else {
            north.setChecked(false);
            south.setChecked(true);
            lat_sign = -1;
        }
        if (longitude_dec > 0) {
            east.setChecked(true);
            west.setChecked(false);
            lon_sign = 1;
        } else {
            east.setChecked(false);
            west.setChecked(true);
            lon_sign = -1;
        }
        // Makes latitude_dec carry the chosen hemisphere's sign and rewrites the decimal field;
        // since that field is unfocused, its watcher only re-reads the value. latitude_hex checks
        // these buttons from code, which also runs this listener and so keeps lat_sign in step
        // with typed, tapped or geocoded values.
        latitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = latitude_sign.getCheckedRadioButtonId();
                if (selectedId == R.id.latitude_north) {
                    lat_sign = 1;
                    if (latitude_dec < 0) {
                        latitude_dec = -latitude_dec;
                        latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
                    }
                } else if (selectedId == R.id.latitude_south) {
                    lat_sign = -1;
                    if (latitude_dec > 0) {
                        latitude_dec = -latitude_dec;
                        latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
                    }
                }
                // Passing false keeps the current zoom while the marker and camera move.
                if (mMap != null)
                    checkLatLng(false, 10);
            }
        });
        // Same as the latitude listener, for the east or west sign of longitude_dec.
        longitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = longitude_sign.getCheckedRadioButtonId();
                if (selectedId == R.id.longitude_east) {
                    lon_sign = 1;
                    if (longitude_dec < 0) {
                        longitude_dec = -longitude_dec;
                        longitude.setText(String.format(Locale.US, "%6f", longitude_dec));
                    }
                } else if (selectedId == R.id.longitude_west) {
                    lon_sign = -1;
                    if (longitude_dec > 0) {
                        longitude_dec = -longitude_dec;
                        longitude.setText(String.format(Locale.US, "%6f", longitude_dec));
                    }
                }
                if (mMap != null)
                    checkLatLng(false, 10);
            }
        });

        latitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on any text that does not start with a minus, and on a negative one only
                // from three characters on, so "-" and "-5" are skipped while "-52" is parsed. A
                // comma is read as the decimal point.
                if ((latitude.getText().length() > 0 && s.charAt(0) != "-".charAt(0)) || latitude.getText().length() > 2) {
                    latitude.getText().toString().replace(",", ".");
                    // Out-of-range values, and text that is no number yet such as ".", are ignored
                    // and leave latitude_dec unchanged.
                    try {
                        if (Double.parseDouble(latitude.getText().toString().replace(",", ".")) >= -90.00 && Double.parseDouble(latitude.getText().toString().replace(",", ".")) <= 90.00) {
                            latitude_dec = Double.parseDouble(latitude.getText().toString().replace(",", "."));
                            // Only a value typed by the user moves the map; text written from
                            // code, as by toDec or onMapLongClick, just updates latitude_dec.
                            if (latitude.hasFocus())
                                checkLatLng(false, 10);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("latitude", "afterTextChanged");
                String val = s.toString().replace(",", ".");
                if (!val.equals("") && !val.equals("-")) {
                    // While the field has focus, the value is taken without a range check and the
                    // buttons and masked field are refreshed from it; text that is not a number,
                    // such as ".", stops here.
                    if (latitude.hasFocus()) {
                        try {
                            latitude_dec = Double.parseDouble(val);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        latitude_hex();
                    }
                }
            }
        });

        longitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rules as the latitude watcher, with the range widened to -180..180.
                if ((longitude.getText().length() > 0 && s.charAt(0) != "-".charAt(0)) || longitude.getText().length() > 2) {
                    try {
                        if (Double.parseDouble(longitude.getText().toString().replace(",", ".")) >= -180.00 && Double.parseDouble(longitude.getText().toString().replace(",", ".")) <= 180.00) {
                            longitude_dec = Double.parseDouble(longitude.getText().toString().replace(",", "."));
                            if (longitude.hasFocus())
                                checkLatLng(false, 10);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = s.toString().replace(",", ".");
                if (!val.equals("") && !val.equals("-")) {
                    // Refreshes the east/west buttons and the three-digit-degree masked field from
                    // a typed value.
                    if (longitude.hasFocus()) {
                        try {
                            longitude_dec = Double.parseDouble(val);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        longitude_hex();
                    }
                }
            }


        });
        longitude_masked.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only typing converts the masked text; setMaskedText from longitude_hex runs
                // while the field is unfocused, so it does not come back through toDec. The 15 has
                // no effect because flag is false.
                if (longitude_masked.hasFocus()) {
                    toDec(1, s.toString());
                    if (mMap != null)
                        checkLatLng(false, 15);
                }
            }
        });

        latitude_masked.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same as the longitude masked field, with index 0 selecting latitude in toDec.
                if (latitude_masked.hasFocus()) {
                    toDec(0, s.toString());
                    if (mMap != null)
                        checkLatLng(false, 15);
                }
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       // Nothing is saved before a marker has been placed, and the
                                       // colour text must hold a number. Mode 2 writes back the
                                       // show value read in LoadEntry.
                                       if (localisation == null)
                                           return;
                                       // The stored coordinate is the marker's position, not the
                                       // text fields, so a typed value that checkLatLng rejected
                                       // is not saved. A new entry gets show 1.
                                       if (mode == 1) {
                                           myDb.insertData(localisation.getPosition().latitude, localisation.getPosition().longitude, address.getText().toString(), description.getText().toString(),
                                                   Integer.parseInt(colorValue.getText().toString()), 1);
                                       } else if (mode == 2) {
                                           myDb.updateData(ID, localisation.getPosition().latitude, localisation.getPosition().longitude, address.getText().toString(), description.getText().toString(),
                                                   Integer.parseInt(colorValue.getText().toString()), show);
                                       }
                                       // The target fragment receives the result directly through
                                       // its onActivityResult with its request code, the extra
                                       // telling whether an entry was added or updated.
                                       Intent i = new Intent().putExtra("mode", mode);
                                       getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                                       myDb.close();
                                       dismiss();
                                   }
                               }
        );
        geocoderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the geocoder dialog with mode 1 and this fragment as target, so its result
                // comes back to onActivityResult under GEOCODER_FRAGMENT.
                DialogFragment newFragment = new fragment_geokoder();
                Bundle args = new Bundle();
                args.putInt("mode", 1);
                newFragment.setArguments(args);
                newFragment.setTargetFragment(fragment_addMarker.this, GEOCODER_FRAGMENT);
                newFragment.show(getFragmentManager().beginTransaction(), "MyProgressDialog");
            }
        });

        // Long press toggles between normal and hybrid map
        geocoderButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                else
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Returning true consumes the long press, so the click handler that opens the
                // geocoder does not also run.
                return true;
            }
        });
        return head;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned coordinate is placed on the map first, then copied into the text fields;
        // "%.6f" uses the default locale and may give a comma, which the decimal watchers accept.
        // The fields are unfocused, so both hex methods are called to refresh buttons and masked
        // text.
        if (requestCode == GEOCODER_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                latitude_dec = b.getDouble("FromLatitude");
                longitude_dec = b.getDouble("FromLongitude");
                checkLatLng(false, 10);
                latitude.setText(String.format("%.6f", latitude_dec));
                longitude.setText(String.format("%.6f", longitude_dec));
                longitude_hex();
                latitude_hex();
            }
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapLongClickListener(this);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // From API 23 the location layer is enabled only when fine location permission is already
        // granted; it is not requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        } else {
            mMap.setMyLocationEnabled(true);
        }
        // In mode 2 the stored entry replaces the start coordinate and places the marker; then a
        // coordinate with both parts non-zero is centred at zoom 10, so a point exactly on the
        // equator or the prime meridian is not placed automatically.
        if (mode == 2) {
            LoadEntry(ID);
        }
        if (mMap != null && latitude_dec != 0 && longitude_dec != 0)
            checkLatLng(true, 10);
    }

    /**
     * These overrides forward the fragment lifecycle to the MapView, which does not follow it on
     * its own.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Closes the database also when the dialog goes away without saving.
        if (myDb != null)
            myDb.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50); // 50 is time in ms
        // A long press creates the marker on first use and moves it afterwards, without moving the
        // camera.
        if (localisation == null) {
            localisation = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color))
                    .position(latLng)
                    .draggable(true));
        } else {
            localisation.setPosition(latLng);
        }
        // Writing the fields runs their watchers, which parse the text back into latitude_dec and
        // longitude_dec; the hex methods after this rely on those updated values.
        latitude.setText(String.format("%.6f", latLng.latitude));
        longitude.setText(String.format("%.6f", latLng.longitude));
        // The fields are unfocused here, so the hemisphere buttons and DMS fields are refreshed
        // explicitly.
        longitude_hex();
        latitude_hex();
        // Fills the address field from the pressed point in either mode, unlike checkLatLng.
        geocoder(latLng.latitude, latLng.longitude);
    }

    /**
     * Looks up at most one address for the point with Locale.ROOT; a lookup that throws
     * IOException or IllegalArgumentException, or finds nothing, leaves the address field as it
     * was. Only the first address line is shown.
     */
    void geocoder(double lat, double lon) {
        List<Address> address = null;
        try {
            Geocoder gcd = new Geocoder(getActivity(), Locale.ROOT);
            address = gcd.getFromLocation(lat, lon, 1);
        } catch (IOException | IllegalArgumentException e1) {
        }
        if (address != null && address.size() != 0) {
            Address addr = address.get(0);
            List<String> fullAddress = new ArrayList<String>();
            this.address.setText(addr.getAddressLine(0));
            for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                fullAddress.add(addr.getAddressLine(i));
            }
        }
    }

    /**
     * flag true jumps to the given zoom; false keeps the map's current zoom, so a map at 7.3
     * animates to the new point at 7.3. Out-of-range coordinates and a map not yet ready leave
     * marker and camera untouched.
     */
    void checkLatLng(boolean flag, float zoom) {
        if (mMap != null && latitude_dec >= -90 && latitude_dec <= 90 && longitude_dec >= -180 && longitude_dec <= 180) {
            if (localisation == null) {
                localisation = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color))
                        .position(new LatLng(latitude_dec, longitude_dec))
                        .draggable(true));
            } else {
                localisation.setPosition(new LatLng(latitude_dec, longitude_dec));
            }
            // Only a new entry takes its address from reverse geocoding, so in mode 2 the stored
            // address is kept when the point moves.
            if (mode == 1)
                geocoder(latitude_dec, longitude_dec);
            LatLng coordinate = new LatLng(latitude_dec, longitude_dec);
            if (!flag) zoom = mMap.getCameraPosition().zoom;
            CameraUpdate yourLocation = zoom != 5 ? CameraUpdateFactory.newLatLngZoom(coordinate, zoom) : CameraUpdateFactory.newLatLngZoom(coordinate, 5);
            mMap.animateCamera(yourLocation);
        }
    }

    void LoadEntry(String ID) {
        Cursor rawQuery = null;
        rawQuery = myDb.getEntry(ID);
        // Columns 1 to 6 are latitude, longitude, address, description, hue and show; nothing is
        // loaded unless exactly one row matches, and the cursor is closed on each path.
        if (rawQuery.getCount() == 0) {
            rawQuery.close();
            return;
        }
        if (rawQuery.getCount() == 1) {
            while (rawQuery.moveToNext()) {
                latitude_dec = rawQuery.getDouble(1);
                longitude_dec = rawQuery.getDouble(2);
                latitude.setText("" + latitude_dec);
                longitude.setText("" + longitude_dec);
                address.setText(rawQuery.getString(3));
                description.setText(rawQuery.getString(4));
                color = rawQuery.getInt(5);
                show = rawQuery.getInt(6);
                // Setting the colour text runs its watcher, which clamps the hue and sets color
                // and the seek bar.
                colorValue.setText("" + color);
                ColorSeekBar.setProgress(color);
                checkLatLng(true, 10);
            }
        }
        rawQuery.close();
    }

    /**
     * Checking the buttons from code runs the hemisphere listener, which sets lat_sign. Example:
     * -33.8688 checks south and gives 33 degrees, 0.8688 × 60 = 52.128 → 52 minutes, 0.128 × 60 =
     * 7.68 → 7 seconds, shown as "335207".
     */
    void latitude_hex() {
        if (latitude_dec > 0) {
            north.setChecked(true);
            south.setChecked(false);
        } else {
            north.setChecked(false);
            south.setChecked(true);
        }
        lat_stopnie = (int) Math.abs(latitude_dec);
        double tmp = Math.abs((Math.abs(latitude_dec) - lat_stopnie)) * 60;
        lat_minuty = (int) tmp;
        tmp = (tmp - lat_minuty) * 60;
        lat_sekundy = (int) tmp;
        latitude_masked.setMaskedText(String.format("%02d%02d%02d",
                lat_stopnie,
                lat_minuty,
                lat_sekundy));
    }

    /**
     * Same as latitude_hex with three-digit degrees: 151.2093 gives 151, then 12 from 12.558 and
     * 33 from 33.48, shown as "1511233".
     */
    void longitude_hex() {
        if (longitude_dec > 0) {
            east.setChecked(true);
            west.setChecked(false);
        } else {
            east.setChecked(false);
            west.setChecked(true);
        }
        lon_stopnie = (int) Math.abs(longitude_dec);
        double tmp = Math.abs((Math.abs(longitude_dec) - lon_stopnie)) * 60;
        lon_minuty = (int) tmp;
        tmp = (tmp - lon_minuty) * 60;
        lon_sekundy = (int) tmp;
        longitude_masked.setMaskedText(String.format("%03d%02d%02d",
                lon_stopnie,
                lon_minuty,
                lon_sekundy));
    }

    /**
     * Index 0 converts the latitude masked text, 1 the longitude one. The text is split on
     * non-word characters into degrees, minutes and seconds; underscores, being word characters,
     * stay in the parts as unfilled places and are stripped, and an empty part counts as 0. The
     * text must split into at least three parts.
     */
    void toDec(int i, String s) {
        if (i == 0) {
            String[] hex = s.toString().split("\\W");
            if (!hex[0].replace("_", "").equals(""))
                lat_stopnie = Integer.parseInt(hex[0].replace("_", ""));
            else lat_stopnie = 0;
            if (!hex[1].replace("_", "").equals(""))
                lat_minuty = Integer.parseInt(hex[1].replace("_", "").replace("'", ""));
            else lat_minuty = 0;
            if (!hex[2].replace("_", "").equals(""))
                lat_sekundy = Integer.parseInt(hex[2].replace("_", ""));
            else lat_sekundy = 0;
            // The magnitude gets the sign of the hemisphere buttons: 52, 13, 46 with lat_sign -1
            // gives -(52 + 13/60 + 46/3600) = -52.229444. Writing the unfocused decimal field
            // updates latitude_dec through its watcher without moving the map.
            latitude_dec = (double) lat_stopnie + (double) lat_minuty / 60 + (double) lat_sekundy / 3600;
            latitude_dec = lat_sign * latitude_dec;
            latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
        } else if (i == 1) {
            String[] hex = s.toString().split("\\W");
            if (!hex[0].replace("_", "").equals(""))
                lon_stopnie = Integer.parseInt(hex[0].replace("_", ""));
            else lon_stopnie = 0;
            if (!hex[1].replace("_", "").equals(""))
                lon_minuty = Integer.parseInt(hex[1].replace("_", ""));
            else lon_minuty = 0;
            if (!hex[2].replace("_", "").equals(""))
                lon_sekundy = Integer.parseInt(hex[2].replace("_", ""));
            else lon_sekundy = 0;
            longitude_dec = (double) lon_stopnie + (double) lon_minuty / 60 + (double) lon_sekundy / 3600;
            longitude_dec = lon_sign * longitude_dec;
            longitude.setText(String.format(Locale.ROOT, "%6f", longitude_dec));
        }
    }

}
