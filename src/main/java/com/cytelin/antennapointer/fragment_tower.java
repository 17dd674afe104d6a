/*
 * Edits a point's coordinates in a dialog, either as decimal degrees or as degrees, minutes and
 * seconds in masked fields, and keeps both forms and the hemisphere buttons in step. onCreateView
 * reads the starting coordinates and a mode from the arguments, fills every field, and only then
 * attaches the listeners. Each text watcher acts only while its own field has focus, so when one
 * field rewrites another from code, the change does not bounce back. The shared fields
 * dec_latitude, dec_longitude, lat_sign and lon_sign carry the current values between the
 * watchers, the sign listeners and toDec. Save checks both values and hands them to the target
 * fragment.
 */
package com.cytelin.antennapointer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.pinball83.maskededittext.MaskedEditText;

import java.util.Locale;

public class fragment_tower extends DialogFragment {
    EditText latitude;
    EditText longitude;
    MaskedEditText latitude_masked, longitude_masked;
    RadioButton east, west, north, south;
    RadioGroup latitude_sign, longitude_sign;
    /**
     * Current coordinates in signed decimal degrees; these are the values that save checks and
     * returns.
     */
    double dec_latitude, dec_longitude;
    RadioGroup pointMode;
    RadioButton To, From;
    TextView pointType, parsedData;
    int positionType = 0;
    /**
     * +1 for north or east and -1 for south or west; toDec multiplies the unsigned degrees,
     * minutes and seconds by these.
     */
    int lat_sign, lon_sign;
    /**
     * Whole degrees, minutes and seconds of the absolute latitude, recomputed whenever either
     * latitude field is edited.
     */
    int lat_stopnie = 0;
    int lat_minuty = 0;
    int lat_sekundy = 0;
    int lon_stopnie = 0;
    int lon_minuty = 0;
    int lon_sekundy = 0;
    int mNum, mode = 0;
    boolean isFrom = true;
    /**
     * Returned as "isFrom": 1 when From is picked and -1 when To is picked. It stays -1 unless the
     * user picks From, which matches the default of To in mode 2.
     */
    int isFromInt = -1;

    /**
     * Builds a fragment_geokoder and stores num under both the "AntennaLatitude" and
     * "AntennaLongitude" argument keys.
     */
    static fragment_geokoder newInstance(int num) {
        fragment_geokoder f = new fragment_geokoder();

        Bundle args = new Bundle();
        args.putDouble("AntennaLatitude", num);
        args.putDouble("AntennaLongitude", num);


        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tower_position, container, false);
        // Runs before the dialog's content is attached, which requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        latitude = (EditText) v.findViewById(R.id.latitude);
        longitude = (EditText) v.findViewById(R.id.longitude);
        longitude_masked = (MaskedEditText) v.findViewById(R.id.longitude_masked);
        latitude_masked = (MaskedEditText) v.findViewById(R.id.latitude_masked);
        longitude_sign = (RadioGroup) v.findViewById(R.id.longitude_sign);
        east = (RadioButton) v.findViewById(R.id.longitude_east);
        west = (RadioButton) v.findViewById(R.id.longitude_west);
        latitude_sign = (RadioGroup) v.findViewById(R.id.latitude_sign);
        north = (RadioButton) v.findViewById(R.id.latitude_north);
        south = (RadioButton) v.findViewById(R.id.latitude_south);
        Button save = (Button) v.findViewById(R.id.save);
        pointType = (TextView) v.findViewById(R.id.pointType);
        pointMode = (RadioGroup) v.findViewById(R.id.RadioMode);
        From = (RadioButton) v.findViewById(R.id.From);
        To = (RadioButton) v.findViewById(R.id.To);


        // The stored signs are only a starting value, because the hemisphere checks below
        // overwrite both from the starting coordinates.
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        lat_sign = settings.getInt("lat_sign", 1);
        lon_sign = settings.getInt("lon_sign", 1);
        // Missing keys read as 0.0, and a missing mode reads as 0.
        dec_latitude = getArguments().getDouble("FromLatitude");
        dec_longitude = getArguments().getDouble("FromLongitude");
        mode = getArguments().getInt("mode");
        // Only mode 2 shows the From/To choice. Its listener is attached later, so checking To
        // here leaves isFromInt at its default of -1.
        if (mode != 2) {
            pointType.setVisibility(View.GONE);
            pointMode.setVisibility(View.GONE);
        } else {
            pointType.setVisibility(View.VISIBLE);
            pointMode.setVisibility(View.VISIBLE);
            To.setChecked(true);

        }

        // Reads the checked id from the group instead of checkedId, and updates the flag that save
        // sends back.
        pointMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (pointMode.getCheckedRadioButtonId()) {
                    case R.id.To:
                        isFrom = false;
                        isFromInt = -1;
                        // To
                        break;
                    case R.id.From:
                        isFrom = true;
                        isFromInt = 1;
                        // From
                        break;
                }

            }

        });


        // Locale.ROOT keeps a dot as the decimal separator, so the watcher can parse this text
        // back. "%6f" gives six decimals, for example 52.5 becomes "52.500000".
        latitude.setText(String.format(Locale.ROOT, "%6f", dec_latitude));
        longitude.setText(String.format(Locale.ROOT, "%6f", dec_longitude));

        // split decimal degrees into degrees, minutes and seconds
        lat_stopnie = (int) Math.abs(dec_latitude);
        // The remainder is truncated at each step, not rounded. For 52.2297, 0.2297*60=13.782
        // gives 13 minutes, and 0.782*60=46.92 gives 46 seconds.
        lat_minuty = (int) ((Math.abs(dec_latitude) - lat_stopnie) * 60);
        lat_sekundy = (int) (((Math.abs(dec_latitude) - lat_stopnie) * 60 - lat_minuty) * 60);
        // The masked field holds the magnitude only, with the hemisphere carried by the radio
        // buttons. For the example above, latitude is padded to two-digit groups: "521346".
        latitude_masked.setMaskedText(String.format("%02d%02d%02d", lat_stopnie, lat_minuty, lat_sekundy));
        lon_stopnie = (int) Math.abs(dec_longitude);
        lon_minuty = (int) ((Math.abs(dec_longitude) - lon_stopnie) * 60);
        lon_sekundy = (int) (((Math.abs(dec_longitude) - lon_stopnie) * 60 - lon_minuty) * 60);
        // Longitude degrees get three digits, so 8.5 becomes "0083000".
        longitude_masked.setMaskedText(String.format("%03d%02d%02d", lon_stopnie, lon_minuty, lon_sekundy));


        // Exactly 0.0 selects south (and west below). The sign listeners are attached afterwards,
        // so lat_sign and lon_sign are set here to follow the ticked buttons.
        if (dec_latitude > 0.0d) {
            north.setChecked(true);
            south.setChecked(false);
            lat_sign = 1;
        } else {
            north.setChecked(false);
            south.setChecked(true);
            lat_sign = -1;
        }
        if (dec_longitude > 0.0d) {
            east.setChecked(true);
            west.setChecked(false);
            lon_sign = 1;
        } else {
            east.setChecked(false);
            west.setChecked(true);
            lon_sign = -1;
        }


        // Turning the hemisphere flips the sign of the stored decimal value if it disagrees and
        // rewrites the decimal text. For example, -33.9 with north becomes 33.9. The masked text
        // needs no change because it holds only the magnitude.
        latitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (latitude_sign.getCheckedRadioButtonId()) {
                    case R.id.latitude_north:
                        lat_sign = 1;
                        if (dec_latitude < 0) {
                            dec_latitude = -dec_latitude;
                            latitude.setText(String.format(Locale.ROOT, "%6f", dec_latitude));
                        }
                        break;
                    case R.id.latitude_south:
                        lat_sign = -1;
                        if (dec_latitude > 0) {
                            dec_latitude = -dec_latitude;
                            latitude.setText(String.format(Locale.ROOT, "%6f", dec_latitude));
                        }
                        break;
                }
            }
        });
        longitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (longitude_sign.getCheckedRadioButtonId()) {
                    case R.id.longitude_east:
                        lon_sign = 1;
                        if (dec_longitude < 0) {
                            dec_longitude = -dec_longitude;
                            // Locale.US, like Locale.ROOT above, gives a dot separator.
                            longitude.setText(String.format(Locale.US, "%6f", dec_longitude));
                        }
                        break;
                    case R.id.longitude_west:
                        lon_sign = -1;

                        if (dec_longitude > 0) {
                            dec_longitude = -dec_longitude;
                            longitude.setText(String.format(Locale.US, "%6f", dec_longitude));
                        }
                        break;
                }
            }
        });


        latitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                String dec_temp;


                // A comma is accepted as the decimal separator. Empty text, a lone "-" and any
                // other text that is no number yet, such as ".", are skipped while the user is
                // still typing.
                dec_temp = text.toString().replace(",", ".");

                if (!dec_temp.equals("")) {
                    if (!dec_temp.equals("-")) {
                        // Without the focus check, the text that toDec and the sign listener write
                        // here would be parsed again and would rewrite the masked field in turn.
                        if (latitude.hasFocus()) {


                            try {
                                // A partial entry such as "1e" fails to parse and leaves every
                                // value as it was.
                                dec_latitude = Double.parseDouble(dec_temp);
                            } catch (NumberFormatException e) {
                                return;
                            }

                            // Checking a button fires the latitude_sign listener, which keeps
                            // lat_sign in step with the typed sign. The value already has that
                            // sign, so the listener leaves the text alone. Zero selects south.
                            if (dec_latitude > 0.0d) {
                                north.setChecked(true);
                                south.setChecked(false);
                            } else {
                                north.setChecked(false);
                                south.setChecked(true);
                            }

                            // Same truncating split as in setup, pushed into the masked field.
                            // That field has no focus now, so its watcher does not call toDec.
                            lat_stopnie = (int) Math.abs(dec_latitude);
                            lat_minuty = (int) ((Math.abs(dec_latitude) - lat_stopnie) * 60);
                            lat_sekundy = (int) (((Math.abs(dec_latitude) - lat_stopnie) * 60 - lat_minuty) * 60);
                            latitude_masked.setMaskedText(String.format("%02d%02d%02d", lat_stopnie, lat_minuty, lat_sekundy));
                        }
                    }
                }
            }
        });
        longitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String dec_temp;


                dec_temp = s.toString().replace(",", ".");

                if (!dec_temp.equals("")) {
                    if (!dec_temp.equals("-")) {
                        // Mirrors the latitude watcher, with the east/west buttons and three-digit
                        // degrees.
                        if (longitude.hasFocus()) {


                            try {
                                dec_longitude = Double.parseDouble(dec_temp);
                            } catch (NumberFormatException e) {
                                return;
                            }

                            if (dec_longitude > 0.0d) {
                                east.setChecked(true);
                                west.setChecked(false);
                            } else {
                                east.setChecked(false);
                                west.setChecked(true);
                            }

                            lon_stopnie = (int) Math.abs(dec_longitude);
                            lon_minuty = (int) ((Math.abs(dec_longitude) - lon_stopnie) * 60);
                            lon_sekundy = (int) (((Math.abs(dec_longitude) - lon_stopnie) * 60 - lon_minuty) * 60);
                            longitude_masked.setMaskedText(String.format("%03d%02d%02d", lon_stopnie, lon_minuty, lon_sekundy));
                        }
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
                // Converts only user edits in this field. The setMaskedText calls from the decimal
                // watchers happen while this field is unfocused and are ignored.
                if (longitude_masked.hasFocus())
                    toDec(1, s.toString());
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
                if (latitude_masked.hasFocus()) {
                    toDec(0, s.toString());
                }
            }
        });

        // The values checked are the last ones computed by any of the listeners, not a fresh parse
        // of the text.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkLatitude = new utils().checkLatitude(dec_latitude);
                boolean checkLongitude = new utils().checkLongitude(dec_longitude);

                if (checkLatitude && checkLongitude) {
                    Intent intent = new Intent()
                            .putExtra("isFrom", isFromInt)
                            .putExtra("FromLatitude", dec_latitude)
                            .putExtra("FromLongitude", dec_longitude);

                    // The result goes straight to the target fragment, so the caller must have set
                    // one with a request code before showing the dialog.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                    // Dismisses only after a valid result has been delivered. On invalid input the
                    // dialog stays open.
                    dismiss();
                } else {
                    // Both toasts can appear when both coordinates fail their checks.
                    if(!checkLatitude) Toast.makeText(getActivity(), getString(R.string.wrongLatitude), Toast.LENGTH_SHORT).show();
                    if(!checkLongitude) Toast.makeText(getActivity(), getString(R.string.wrongLongitude), Toast.LENGTH_SHORT).show();


                }
            }
        });


        return v;
    }

    // converts masked degrees/minutes/seconds text into decimal degrees (0 = latitude, 1 = longitude)
    void toDec(int i, String data) {

        // i selects the axis: 0 is latitude and any other value is longitude. The masked text is
        // turned back into signed decimal degrees, and the decimal field is rewritten with the
        // result.
        if (i == 0) {

            // Splitting on non-word characters keeps underscores, because they count as word
            // characters. They are stripped below as unfilled places, and a group left empty
            // counts as 0. The code reads the first three groups, so the text must split into at
            // least three.
            String[] str = data.toString().split("\\W");

            if (!(str[0].replace("_", "").equals(""))) {
                lat_stopnie = Integer.parseInt(str[0].replace("_", ""));
            } else lat_stopnie = 0;

            if (!(str[1].replace("_", "").equals(""))) {
                lat_minuty = Integer.parseInt(str[1].replace("_", "").replace("\'", ""));
            } else lat_minuty = 0;

            if (!(str[2].replace("_", "").equals(""))) {
                lat_sekundy = Integer.parseInt(str[2].replace("_", ""));
            } else lat_sekundy = 0;

            // For groups "52", "13" and "46": 52 + 13/60 + 46/3600 = 52.229444. With lat_sign -1
            // the result is -52.229444.
            dec_latitude = lat_stopnie + ((double) lat_minuty / 60) + ((double) lat_sekundy / 3600);
            dec_latitude = lat_sign * dec_latitude;
            latitude.setText(String.format(Locale.US, "%6f", dec_latitude));


        } else if (i == 1) {

            // The same parsing for longitude, signed with lon_sign.
            String[] str = data.toString().split("\\W");

            if (!(str[0].replace("_", "").equals(""))) {
                lon_stopnie = Integer.parseInt(str[0].replace("_", ""));
            } else lon_stopnie = 0;

            if (!(str[1].replace("_", "").equals(""))) {
                lon_minuty = Integer.parseInt(str[1].replace("_", ""));
            } else lon_minuty = 0;

            if (!(str[2].replace("_", "").equals(""))) {
                lon_sekundy = Integer.parseInt(str[2].replace("_", ""));
            } else lon_sekundy = 0;
            // For groups "008", "30" and "00": 8 + 30/60 = 8.5. With lon_sign -1 the result is
            // -8.5.
            dec_longitude = lon_stopnie + ((double) lon_minuty / 60) + ((double) lon_sekundy / 3600);
            dec_longitude = lon_sign * dec_longitude;
            longitude.setText(String.format(Locale.US, "%6f", dec_longitude));

        }

    }

}
