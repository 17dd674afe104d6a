/*
 * Lets the user pick a target either as one bearing and distance from the saved start point or as
 * a list of azimuth sectors typed one per line, and hands the choice back to the fragment that
 * opened it. onCreateView reads the arguments and saved settings, builds two tabs whose selection
 * sets azimuth_mode, and attaches a text watcher that reparses the whole multi-line input into
 * wykaz on every change and shows a lettered preview. The select button then acts on azimuth_mode:
 * mode 1 parses the two fields and computes tower coordinates, and mode 2 serialises wykaz. Both
 * modes save to the "settings" preferences and call onActivityResult on the target fragment before
 * dismissing.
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
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class fragment_select_azimuth extends DialogFragment {
    ImageButton help;
    TextView parsedData;
    TabHost tabs;
    public static final int HELP = 4;

    /**
     * Decides what the select button does: 1 handles a single bearing and distance, and 2 handles
     * the multi-line list. onCreateView turns 0 and unknown values into 1.
     */
    int azimuth_mode=0;

    double  AntennaLatitude,AntennaLongitude,TowerLatitude=0,TowerLongitude=0,bearing=0,distance=0;

    /**
     * Caps both the number of input lines parsed and the number of entries sent. onCreateView
     * lowers it to 3 for one specific app name, so later lines are ignored and the preview stops
     * at letter C.
     */
    int limit = 20;

    int max_find=0;
    /**
     * Distance given to list entries that have no distance after a colon, so "120 30" gets 10 and
     * 10.
     */
    double distance_multiazimuth=10;
    EditText data;

    int mNum;
    /**
     * Ends up holding the saved raw list text from "multiAzimuthString". This overwrites the
     * argument value read in onCreateView, and the text is put back into the input box at the end
     * of that method.
     */
    String multiAzimuth;


    /**
     * Parsed entries of four values each: first number, second number, first distance, second
     * distance. The second value is -1 when a line without a colon holds only one number. The list
     * is cleared and rebuilt on every text change.
     */
    public List<Double []> wykaz= new ArrayList<>();




    /**
     * The same num is stored as both bearing and distance. No azimuth_mode is set, so it reads
     * back as 0 and the dialog opens on the single tab.
     */
    static fragment_select_azimuth newInstance(int num) {
        fragment_select_azimuth f = new fragment_select_azimuth();

        double bear = num;
        double dist = num;
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putDouble("bearing", bear);
        args.putDouble("distance", dist);
        f.setArguments(args);

        return f;


    }

  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_azimuth, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        SharedPreferences settings = this.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The caller must set arguments. A missing azimuth_mode key reads as 0, and a missing
        // multiAzimuth key reads as null.
        azimuth_mode = this.getArguments().getInt("azimuth_mode");
        bearing = this.getArguments().getDouble("bearing");
        distance =  this.getArguments().getDouble("distance");
        multiAzimuth =  this.getArguments().getString("multiAzimuth");
        // A single bearing and distance are measured from the start point.
        AntennaLatitude = settings.getFloat("FromLatitude", 0);
        AntennaLongitude = settings.getFloat("FromLongitude", 0);

        // Matching the app name resource against this literal reduces how many list lines are
        // parsed and sent.
        if (getString(R.string.app_name).equals("Antenna Pointer"))
            limit=3;

        help = (ImageButton) rootView.findViewById(R.id.multizimuthHelp);
        help.setVisibility(View.GONE);



        tabs=(TabHost)rootView.findViewById(R.id.tab_host);
        tabs.setup();

        TabHost.TabSpec tab1spec = tabs.newTabSpec("single");
        tab1spec.setContent(R.id.tab1);
        tab1spec.setIndicator(getString(R.string.single));

        TabHost.TabSpec tab2spec = tabs.newTabSpec("multiple");
        tab2spec.setContent(R.id.tab2);
        tab2spec.setIndicator(getString(R.string.multiple));


        tabs.addTab(tab1spec);
        tabs.addTab(tab2spec);

        // Only mode 2 opens the multiple tab with help visible; 0, 1 and any other value open the
        // single tab, which Select reads as mode 1.
        switch (azimuth_mode){
            case 0 :
                tabs.setCurrentTab(0);
                azimuth_mode = 1;
                break;
            case 1 :
                tabs.setCurrentTab(0);
                break;
            case 2 :
                tabs.setCurrentTab(1) ;
                help.setVisibility(View.VISIBLE);
                 break;
            default :
                tabs.setCurrentTab(0);
                azimuth_mode = 1;
                break;
        }
        // The listener compares the new tab tag with "single" and "multiple", sets azimuth_mode to
        // 1 or 2 to match, and toggles the help button along with it.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String newTabSpec) {
                if (newTabSpec=="single"){
                    azimuth_mode=1;
                    help.setVisibility(View.GONE);
                }
                else if (newTabSpec=="multiple"){
                    azimuth_mode=2;
                    help.setVisibility(View.VISIBLE);
                }

            }
        });



        final EditText TXTbearing = (EditText) rootView.findViewById(R.id.azimuth);
        final EditText TXTdistance = (EditText) rootView.findViewById(R.id.distance);

        // String.format uses the default locale, so the prefilled values may carry a decimal
        // comma, such as "120,0". The select handler replaces commas with dots so that such text
        // still parses.
        TXTbearing.setText(String.format("%.1f", bearing));
        TXTdistance.setText(String.format("%.1f", distance));

        final Button selectButton = (Button) rootView.findViewById(R.id.save);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String a="0";

                if (azimuth_mode==1) {

                    // Any failure in this block, such as text that Double.parseDouble rejects or a
                    // missing target fragment, lands in the catch. It shows the wrongdata toast
                    // and leaves the dialog open.
                    try {
                        a = TXTbearing.getText().toString().replace(',', '.');
                        String b = TXTdistance.getText().toString().replace(',', '.');
                        bearing = Double.parseDouble(a);
                        distance = Double.parseDouble(b);
                        // Tower coordinates come from utils.destLat and destLon, applied to the
                        // saved start point with the typed bearing and distance.
                        utils u = new utils();
                        TowerLatitude = u.destLat(AntennaLatitude, AntennaLongitude, bearing, distance);
                        TowerLongitude = u.destLon(AntennaLatitude, AntennaLongitude, bearing, distance);

                        // Saved with mode 1 and an empty name and description before the result is
                        // sent, so the stored choice matches what the target fragment receives.
                        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putFloat("bearing", (float) bearing);
                        editor.putFloat("distance", (float) distance);
                        editor.putFloat("TowerLatitude", (float) TowerLatitude);
                        editor.putFloat("TowerLongitude", (float) TowerLongitude);
                        editor.putString("description","");
                        editor.putString("name","");
                        editor.putInt("mode",1);
                        editor.putInt("azimuth_mode",1);
                        editor.commit();

                        Intent intent = new Intent()

                                .putExtra("distance", distance)
                                .putExtra("azimuth_mode", 1)
                                .putExtra("bearing", bearing);
                        // The result goes straight to the target fragment's onActivityResult with
                        // the target request code, so the caller must call setTargetFragment
                        // before showing the dialog.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        fragment_select_azimuth.this.dismiss();
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), getString(R.string.wrongdata), Toast.LENGTH_SHORT).show();
                    }

                }
                else if (azimuth_mode==2) {
                    // No more than limit entries are serialised.
                    int size=wykaz.size();
                    if (size>=limit)
                        size=limit;

                    // Each entry becomes four ";"-separated values, with "#" between entries,
                    // using Double's text form. For example, {120,30,15,15} and {200,-1,10,10}
                    // give "120.0;30.0;15.0;15.0#200.0;-1.0;10.0;10.0". This local string shadows
                    // the multiAzimuth field.
                    String multiAzimuth="";
                    // With no parsed entries nothing is saved or sent, and the dialog stays open
                    // without a message.
                    if ((size) != 0) {
                        for (int i = 0; i < (size); i++) {
                            Double [] entry = wykaz.get(i);
                            if  (i==0)
                                multiAzimuth = entry[0]+";"+entry[1]+";"+entry[2] +";"+entry[3];
                            else
                                multiAzimuth = multiAzimuth + "#" + entry[0]+";"+entry[1]+";"+entry[2] +";"+entry[3];
                        }

                        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("multiAzimuth", multiAzimuth);
                        editor.putString("description","");
                        editor.putString("name","");
                        editor.putInt("mode", 3);
                        editor.putInt("azimuth_mode", 2);
                        // The raw typed text is stored as well, so the next opening can refill the
                        // input box and reparse it.
                        editor.putString("multiAzimuthString",data.getText().toString());
                        editor.commit();

                        Intent intent = new Intent()

                                .putExtra("multiAzimuth", multiAzimuth)
                                .putExtra("description","")
                                .putExtra("azimuth_mode", 2)
                                .putExtra("name","");
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        fragment_select_azimuth.this.dismiss();
                    }
                }


            }
        });

        help.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the multi-azimuth help as a separate dialog on top of this one.
                new fragment_multiazimuth_help().show(getFragmentManager().beginTransaction(), "help");
            }
        });


        data = (EditText) rootView.findViewById(R.id.data);
        parsedData = (TextView) rootView.findViewById(R.id.parsedData);



       // Read before the watcher is attached and before the setText below, and it replaces the
       // value taken from the arguments.
       multiAzimuth =  getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("multiAzimuthString", "");

        // Attached before data.setText at the end of onCreateView, so the restored text is parsed
        // and previewed as soon as the dialog opens.
        data.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                // A run of line breaks counts as one separator, so blank lines between entries
                // don't use up the limit. Only the first limit resulting lines are parsed.
                String[] lines = sequence.toString().split("[\\r\\n]+");

                wykaz.clear();
                List<Double> arrayList;

                for (int j = 0; j < lines.length; j++) {
                    if (j < limit) {
                        // A line with a colon is split into numbers before it and numbers after
                        // it. split drops a trailing empty part, so "120 :" has one part and
                        // yields no entry.
                        if ((lines[j]).contains(":")) {
                            String[] line = (lines[j]).split(":");

                            if (line.length > 1) {
                                arrayList = new ArrayList<>();
                                List<Double> arrayList1 = new ArrayList<>();
                                String nums = line[0];
                                String nums1 = line[1];

                                // The pattern matches unsigned decimals with an optional plus sign
                                // and exponent. A minus sign isn't matched, so "-5" reads as 5,
                                // and other text between numbers is ignored.
                                Matcher m = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?").matcher(nums);
                                Matcher m1 = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?").matcher(nums1);


                                while (m.find()) {
                                    arrayList.add(Double.parseDouble(m.group()));
                                }
                                while (m1.find()) {
                                    arrayList1.add(Double.parseDouble(m1.group()));
                                }

                                int valCount0=arrayList.size();
                                int valCount1=arrayList1.size();

                                // Only four count pairs make an entry. (1,0) and (1,1) repeat the
                                // azimuth as the second value, (2,1) repeats the distance, and
                                // (2,2) keeps all four, so "120 30 : 15" gives {120, 30, 15, 15}.
                                // Any other pair, such as three numbers before the colon, adds
                                // nothing.
                                if (valCount0==1 && valCount1==0)  {
                                    wykaz.add(new Double[]{arrayList.get(0), arrayList.get(0), distance_multiazimuth, distance_multiazimuth});
                                }
                                else if (valCount0==1 && valCount1==1)  {
                                    wykaz.add(new Double[]{arrayList.get(0), arrayList.get(0), arrayList1.get(0), arrayList1.get(0)});
                                }

                                else if (valCount0==2 && valCount1==1) {
                                    wykaz.add(new Double[]{arrayList.get(0), arrayList.get(1), arrayList1.get(0), arrayList1.get(0)});
                                }
                                else if (valCount0==2 && valCount1==2) {
                                    wykaz.add(new Double[]{arrayList.get(0), arrayList.get(1), arrayList1.get(0), arrayList1.get(1)});
                                }


                            }

                        } else {

                            String nums = lines[j];
                            List<Double> listDouble = new ArrayList<>();
                            Matcher m = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?").matcher(nums);
                            while (m.find()) {
                                listDouble.add(Double.parseDouble(m.group()));
                            }

                            int valCount = listDouble.size();
                            if (valCount != 0) {

                                // Without a colon, one number gives {az, -1, 10, 10}. Two or more
                                // numbers keep the first two with the default distance, so "120
                                // 110 140" gives {120, 110, 10, 10}.
                                if (valCount == 1)
                                    wykaz.add(new Double[]{listDouble.get(0), -1., distance_multiazimuth, distance_multiazimuth});

                                else if (valCount >= 2)
                                    wykaz.add(new Double[]{listDouble.get(0), listDouble.get(1), distance_multiazimuth, distance_multiazimuth});
                            }
                        }
                    }
                }
                // Input without any entry shows no_data_found. Otherwise the preview lists one
                // labelled line per kept entry.
                if (wykaz.size() != 0) {
                    int size = wykaz.size();
                    if (size >= limit)
                        size = limit;

                        // Each entry is labelled with a capital letter from A, found by adding its
                        // index to 65. The first entry replaces the preview text, and later ones
                        // are appended after a newline.
                        for (int i = 0; i < size; i++) {
                            Double[] a = wykaz.get(i);
                                if (a.length == 4 && i == 0) {
                                    // An entry shows as a single azimuth when its two numbers are
                                    // equal or the second is negative. It shows as a range with
                                    // one distance when both distances match, and otherwise with
                                    // both ranges. For example, {120, 30, 15, 15} shows "120.0° =>
                                    // 30.0° @ 15.0 km".
                                    if (a[0].equals(a[1]) || a[1]<0)
                                        parsedData.setText(getString(R.string.sector)+" "+(char) (65 + i) + ": " + a[0] + "° @" + a[2] + " km");
                                    else if (a[2].equals(a[3]))
                                        parsedData.setText(getString(R.string.sector)+" "+(char) (65 + i) + ": " + a[0] + "° => " + a[1] + "° @ " + a[2] + " km");
                                    else
                                        parsedData.setText(getString(R.string.sector)+" "+(char) (65 + i) + ": " + a[0] + "° => " + a[1] + "° @ " + a[2] + " km => "+ a[3]+" km");


                                } else if (a.length == 4 && i > 0) {
                                    if (a[0].equals(a[1]) || a[1]<0)
                                        parsedData.setText(parsedData.getText() + "\n"+getString(R.string.sector)+" "+(char) (65 + i) + ": " + a[0] + "° @ " + a[2] + " km");
                                    else if (a[2].equals(a[3]))
                                        parsedData.setText(parsedData.getText() + "\n"+getString(R.string.sector)+" "+(char) (65 + i) + ": " + a[0] + "° => " + a[1] + "° @ " + a[2] + " km");
                                    else
                                        parsedData.setText(parsedData.getText() + "\n"+getString(R.string.sector)+" "+(char) (65 + i) + ": " + a[0] + "° => " + a[1] + "° @ " + a[2] + " km => "+ a[3]+" km");

                                }

                        }
                } else
                    parsedData.setText(getString(R.string.no_data_found));


            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }
        });


        // Setting the text fires onTextChanged, which fills wykaz and the preview from the
        // restored input.
        data.setText(multiAzimuth);



        return rootView;
    }



}
