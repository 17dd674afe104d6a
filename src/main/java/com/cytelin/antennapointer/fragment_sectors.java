/*
 * Lets the user choose antenna sectors on one of three tabs: azimuths typed into a text field,
 * sectors saved in databaseSector, or GPX files saved in databaseGPX. Every edit of the text field
 * reparses it into wykaz and rewrites the preview in parsedData. The ok button writes the typed
 * sectors to the "settings" preferences and to a result Intent for the target fragment, then pops
 * the back stack. dbToListView and dbToListViewGPX rebuild the two checkbox lists and their
 * position-to-row-id maps, which the click and context-menu handlers read. Dialogs and the file
 * picker report back through onActivityResult, which reloads the affected list.
 */
package com.cytelin.antennapointer;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class fragment_sectors extends Fragment {

    /**
     * Request codes passed to setTargetFragment or startActivityForResult and matched in
     * onActivityResult to tell the returning dialog or picker apart.
     */
    public static final int HELP = 4;
    public static final int ADD_MARKER = 1;
    public static final int EXPORT_SECTORS = 2;
    public static final int IMPORT_SECTORS = 3;
    public static final int ADD_GPX_FILE = 4;

    /**
     * Both helpers are opened in onCreateView and closed by the ok and save handlers and again in
     * onDestroy.
     */
    databaseSector myDb;
    databaseGPX myDbGPX;
    /**
     * When true, both lists are built with limit_list as their row cap instead of -1, which means
     * no cap.
     */
    Boolean limit_function = false;

    /**
     * Holds 1 for single, 2 for multiple and 3 for GPX; it is saved as SectorsMode and decides
     * which context-menu items appear and which branch the ok handler takes.
     */
    int selectedTab = 0;

    TabHost tabs;

    EditText data;
    TextView parsedData;
    TextView limitGPX;
    TextView limitMultiple;
    ListView mainListView;
    ListSectorAdapter boxAdapter;
    ListSectorAdapter boxAdapterGPX;
    CheckBox show_all, show_all_GPX;
    Button ok;
    String vadilation;
    String vadilationString;
    Button selectFileGPX;
    ListView listviewGPX;
    String filePath;

    int limit_list = 3; //max number of list entries shown while the limit is on
    int limit=3; //max number of sectors read from the text field
    int max_find = 0;

    double[][] azymuty = new double[limit][4];

    /**
     * Distance in km given to any typed sector whose line carries no distance after a colon.
     */
    double distance = 10;

    /**
     * Sectors parsed from the text field, each a Double[4] of up to three azimuths and a distance,
     * with -1.0 in any unused azimuth slot; it is rebuilt from scratch on every text change.
     */
    public List<Double[]> wykaz = new ArrayList<>();
    /**
     * Backing list of boxAdapter; dbToListView clears and refills this same instance so the
     * adapter sees the new rows after notifyDataSetChanged.
     */
    ArrayList<ListSectorAdapter.Product> products = new ArrayList<>();
    /**
     * Maps a sector row id to its list position; filled alongside wpisy_abarot on every reload.
     */
    HashMap<String, Integer> wpisy = new HashMap<>();
    /**
     * Maps a list position back to the sector row id, so a context-menu position can be turned
     * into the row to delete or edit.
     */
    HashMap<Integer, String> wpisy_abarot = new HashMap<>();

    Boolean dataIsOk = false;

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MULTIPLE = 101;
    /**
     * The field is never assigned, so the first permission request is sent with request code 0.
     */
    int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;

    /**
     * GPX counterparts of products, wpisy and wpisy_abarot, rebuilt by dbToListViewGPX.
     */
    ArrayList<ListSectorAdapter.Product> productsGPX = new ArrayList<>();
    HashMap<String, Integer> wpisyGPX = new HashMap<>();
    HashMap<Integer, String> wpisy_abarot_GPX = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets onCreateOptionsMenu add the export, import and help items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sectors, container, false);

        getActivity().setTitle(getString(R.string.select_sectors));

        // The same "settings" file is written by the save and ok handlers, so the tab and text
        // restored here are whatever was stored last.
        SharedPreferences user_settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        // A missing SectorsMode key defaults to 1, the single tab.
        selectedTab=user_settings.getInt("SectorsMode", 1);

        tabs=(TabHost)rootView.findViewById(R.id.tab_host);
        limitGPX=(TextView)rootView.findViewById(R.id.limit_gpx);
        limitMultiple=(TextView)rootView.findViewById(R.id.limit_multiple);
        // setup() has to run before addTab on a TabHost found with findViewById.
        tabs.setup();

        TabHost.TabSpec tab1 = tabs.newTabSpec("single");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator(getString(R.string.single));

        TabHost.TabSpec tab2 = tabs.newTabSpec("multiple");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator(getString(R.string.multiple));

        TabHost.TabSpec tab3 = tabs.newTabSpec("GPX");
        tab3.setContent(R.id.tab3);
        tab3.setIndicator("GPX");

        // Tabs are added in the order single, multiple, GPX, so tab index 0..2 pairs with
        // SectorsMode 1..3; the switch below restores the saved mode, and any other stored value
        // opens the first tab.
        tabs.addTab(tab1);
        tabs.addTab(tab2);
        tabs.addTab(tab3);

        //1 = single, 2 = multiple, 3 = GPX
        switch (selectedTab) {
            case 1:
                tabs.setCurrentTab(0);
                break;
            case 2:
                tabs.setCurrentTab(1);
                break;
            case 3:
                tabs.setCurrentTab(2);
                break;
            default:
                tabs.setCurrentTab(0);
                break;
        }

        // Keeps selectedTab in step with the visible tab using the tag strings given to newTabSpec
        // above.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                if(s == "single")
                {
                    selectedTab=1;
                } else if(s == "multiple")
                {
                    selectedTab=2;
                } else if(s == "GPX"){
                    selectedTab=3;
                }
            }
        });

        // Turns row caps on only when the app_name resource equals this fixed name.
        if(getString(R.string.app_name).equals("Antenna Pointer")) {
            limit_function = true;
        }else{
            limit_function = false;
        }

        data=(EditText)rootView.findViewById(R.id.data);
        parsedData=(TextView)rootView.findViewById(R.id.parsedData);

        // Raw text last typed into the field, stored under vadilationString; it is put back into
        // the field further down.
        vadilation = user_settings.getString("vadilationString", "");

        // Asks for storage write permission only while it is not granted and Android does not
        // suggest showing a rationale first.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }

        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Button save=(Button)rootView.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends at most limit typed sectors; with nothing parsed nothing is stored or
                // returned.
                int number_of_entries=wykaz.size();

                if(number_of_entries >= limit)
                {
                    number_of_entries=limit;
                }

                if(number_of_entries !=0)
                {
                    String wyjscie="";
                    // Joins sectors with '#' and their four values with ';', for example
                    // [45,90,-1,5] and [10,-1,-1,10] give
                    // "45.0;90.0;-1.0;5.0#10.0;-1.0;-1.0;10.0".
                    for(int i=0;i<number_of_entries;++i)
                    {
                        Double[] temp=wykaz.get(i);
                        if(i==0)
                        {
                            wyjscie=temp[0]+";"+temp[1]+";"+temp[2]+";"+temp[3];
                        } else
                        {
                            wyjscie+="#"+temp[0]+";"+temp[1]+";"+temp[2]+";"+temp[3];
                        }
                    }

                    // Stores the joined sectors, blanks description and name, sets mode 4 and
                    // keeps the raw text so the field can be refilled next time.
                    SharedPreferences.Editor preferences_editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                    preferences_editor.putString("vadilation", wyjscie);
                    preferences_editor.putString("description", "");
                    preferences_editor.putString("name", "");
                    preferences_editor.putInt("mode", 4);
                    preferences_editor.putString("vadilationString", data.getText().toString());
                    preferences_editor.commit();

                    myDb.close();
                    myDbGPX.close();

                    Intent intent = new Intent();
                    intent.putExtra("vadilation", wyjscie)
                            .putExtra("description", "")
                            .putExtra("name", "");
                    // Delivers the sectors straight to the fragment that opened this one, using
                    // its request code.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }

            }
        });

        data.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String temp=s.toString();

                // Each run of line breaks separates sector lines, so blank lines between entries
                // are skipped.
                String[] splitted = temp.split("[\\r\\n]+");
                // Cleared first so wykaz always reflects only the current text.
                wykaz.clear();

                for (int i = 0; i < splitted.length; ++i)
                {
                    // Lines after the first limit ones are ignored, so at most three sectors are
                    // parsed.
                    if(i < limit) {
                        // With a colon, numbers before it are azimuths and numbers after it are
                        // distances, for example "45 90 : 5".
                        if (splitted[i].contains(":")) {
                            String[] splitted2 = splitted[i].split(":");
                            // A line such as "45:" splits into a single part, because split drops
                            // trailing empty strings, so it adds no sector.
                            if (splitted2.length > 1) {
                                ArrayList<Double> lista_azymutow = new ArrayList<Double>();
                                ArrayList<Double> lista_dystansow = new ArrayList<Double>();

                                // The pattern accepts no minus sign, so "-10" is read as 10; an
                                // exponent such as "1e2" is read as 100.0.
                                Pattern pattern_double = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?");
                                Matcher matcher_azymuty = pattern_double.matcher(splitted2[0]);
                                Matcher matcher_dystanse = pattern_double.matcher(splitted2[1]);

                                while (matcher_azymuty.find()) {
                                    lista_azymutow.add(Double.parseDouble(matcher_azymuty.group()));
                                }

                                while (matcher_dystanse.find()) {
                                    lista_dystansow.add(Double.parseDouble(matcher_dystanse.group()));
                                }

                                int licz_azymutow = lista_azymutow.size();
                                int licz_dystansow = lista_dystansow.size();

                                // One azimuth keeps the default distance unless a distance follows
                                // the colon; two or more azimuths need a distance, so "45 90:"
                                // with no number after the colon adds nothing. Extra azimuths
                                // beyond three are dropped.
                                if ((licz_azymutow == 1) && (licz_dystansow == 0))                  //pojedynczy azymut
                                {
                                    wykaz.add(new Double[]{lista_azymutow.get(0), -1.0, -1.0, distance});
                                } else if ((licz_azymutow == 1) && (licz_dystansow > 0))            //pojedynczy azymut z dystansem
                                {
                                    wykaz.add(new Double[]{lista_azymutow.get(0), -1.0, -1.0, lista_dystansow.get(0)});
                                } else if ((licz_azymutow == 2) && (licz_dystansow > 0))            //podwójny azymut z dystansem
                                {
                                    wykaz.add(new Double[]{lista_azymutow.get(0), lista_azymutow.get(1),-1.0, lista_dystansow.get(0)});
                                } else if ((licz_azymutow >= 3) && (licz_dystansow > 0))            //potrójny azymut z dystansem
                                {
                                    wykaz.add(new Double[]{lista_azymutow.get(0), lista_azymutow.get(1), lista_azymutow.get(2), lista_dystansow.get(0)});
                                }
                            }
                        } else {
                            // Without a colon every number on the line is an azimuth and the
                            // default distance is used, for example "45 90" gives [45,90,-1,10].
                            String temp2 = splitted[i];

                            ArrayList<Double> lista_azymutow = new ArrayList<Double>();
                            int licz_azymutow = 0;

                            Pattern pattern_double = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?");
                            Matcher matcher_azymuty = pattern_double.matcher(temp2);

                            while (matcher_azymuty.find()) {
                                lista_azymutow.add(Double.parseDouble(matcher_azymuty.group()));
                            }

                            licz_azymutow = lista_azymutow.size();

                            // A line with no numbers adds nothing.
                            if (licz_azymutow != 0) {
                                if (licz_azymutow == 1)                  //pojedynczy azymut
                                {
                                    wykaz.add(new Double[]{lista_azymutow.get(0), -1.0, -1.0, distance});
                                } else if (licz_azymutow == 2)            //podwójny azymut
                                {
                                    wykaz.add(new Double[]{lista_azymutow.get(0), lista_azymutow.get(1), -1.0, distance});
                                } else if (licz_azymutow > 2)            //potrójny azymut
                                {
                                    wykaz.add(new Double[]{lista_azymutow.get(0), lista_azymutow.get(1), lista_azymutow.get(2), distance});
                                }
                            }
                        }
                    }
                }

                // Only the first limit entries are previewed; if the text is not empty but nothing
                // parsed, parsedData keeps its previous text.
                if(s.length() != 0) {
                    int number_of_entries=wykaz.size();

                    if(number_of_entries >= limit)
                    {
                        number_of_entries=limit;
                    }

                    for(int i=0;i<number_of_entries;++i)
                    {
                        Double[] temp2=wykaz.get(i);
                        if(temp2.length == 4) {
                            // The first entry replaces the preview text and later entries are
                            // appended on new lines.
                            if (i == 0) {
                                // A second azimuth with no third selects the two-azimuth
                                // description; -1.0 in both extra slots means a single azimuth
                                // with no description.
                                if ((temp2[1] >= 0) && (temp2[2] < 0))               //dwa azymuty
                                {
                                    // i + 65 turns positions 0, 1, 2 into the letters A, B, C.
                                    parsedData.setText("sector " + ((char) (i + 65)) + ": " + temp2[0] + "\u00B0 " + new utils().opis_sektora(temp2[0], temp2[1], temp2[2], true) + " @ " + temp2[3] + " km");
                                } else if (((temp2[1] < 0) && (temp2[2] < 0)) == true)                          //pojedyńczy azymut
                                {
                                    parsedData.setText("sector " + ((char) (i + 65)) + ": " + temp2[0] + "\u00B0 @ " + temp2[3] + " km");
                                } else {
                                    parsedData.setText("sector " + ((char) (i + 65)) + ": " + temp2[0] + "\u00B0 " + new utils().opis_sektora(temp2[0], temp2[1], temp2[2], false) + " @ " + temp2[3] + " km");
                                }
                            } else {
                                if ((temp2[1] >= 0) && (temp2[2] < 0))               //dwa azymuty
                                {
                                    parsedData.setText(parsedData.getText() + "\n" + "sector " + ((char) (i + 65)) + ": " + temp2[0] + "\u00B0 " + new utils().opis_sektora(temp2[0], temp2[1], temp2[2], true) + " @ " + temp2[3] + " km");
                                } else if (((temp2[1] < 0) && (temp2[2] < 0)) == true)                          //pojedyńczy azymut
                                {
                                    parsedData.setText(parsedData.getText() + "\n" + "sector " + ((char) (i + 65)) + ": " + temp2[0] + "\u00B0 @ " + temp2[3] + " km");
                                } else {
                                    parsedData.setText(parsedData.getText() + "\n" + "sector " + ((char) (i + 65)) + ": " + temp2[0] + "\u00B0 " + new utils().opis_sektora(temp2[0], temp2[1], temp2[2], false) + " @ " + temp2[3] + " km");
                                }
                            }
                        }
                    }
                }else{
                    // An empty field shows the nothing-found message.
                    parsedData.setText(getString(R.string.foundNothing));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setting the text after adding the watcher triggers it, so wykaz and the preview are
        // filled from the saved text before any edit.
        data.setText(vadilation);

        Button add=(Button)rootView.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the sector dialog in add mode; it reports back with request code
                // ADD_MARKER.
                DialogFragment newFragment = new fragment_addSector();
                Bundle args = new Bundle();                                       //set arguments for a fragment
                args.putInt("mode", 1);                                //1 is new sector, 2 is edit
                newFragment.setArguments(args);
                newFragment.setTargetFragment(fragment_sectors.this, ADD_MARKER);
                newFragment.show(getFragmentManager().beginTransaction(), "AddMarker");

            }
        });

        // Must exist before the dbToListView call below, which reads it.
        myDb = new databaseSector(getActivity());

        mainListView=(ListView)rootView.findViewById(R.id.listview);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mainListView);

        show_all=(CheckBox)rootView.findViewById(R.id.select_all);
        // ok is looked up with the same R.id.save id as the save button above.
        ok=(Button)rootView.findViewById(R.id.save);

        // Same permission check as earlier, sent with request code 101.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_MULTIPLE);
            }
        }

        // Ticking or unticking sets the selected flag of every saved sector, then reloads the
        // list.
        show_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View checkView) {


                // The database write runs off the UI thread. dbToListView reloads on the UI thread
                // and notifies the adapter once the rows are read.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // runs on a background thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });

                        // The database write runs on the background thread, while show_all is only
                        // read here.
                        myDb.changeAllSelected(show_all.isChecked());

                        // Reload and notify are both posted to the UI thread in this order, so the
                        // notify runs after the rows are rebuilt.
                        if(limit_function)
                            dbToListView(limit_list);
                        else
                            dbToListView(-1);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boxAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }
        });

        // Called on the UI thread, so the reload runs at once, before boxAdapter exists;
        // dbToListView checks the adapter for null for this call.
        if(limit_function) {
            dbToListView(limit_list);
        }else{
            dbToListView(-1);
        }

        // The adapter wraps the products list filled just above.
        boxAdapter = new ListSectorAdapter(getActivity(), products);

        registerForContextMenu(mainListView);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

                // Flips the clicked row's stored selection, 1 to 0 or 0 to 1, based on its current
                // checkbox value, then reloads so the list shows the new state.
                if(Boolean.valueOf(products.get(position).box)==true)
                    myDb.changeSelected((products.get(position).id).toString(), 0);
                else
                    myDb.changeSelected((products.get(position).id).toString(), 1);

                // Reloading rebuilds wpisy and wpisy_abarot as well, keeping positions matched to
                // row ids.
                if(limit_function)
                    dbToListView(limit_list);
                else
                    dbToListView(-1);
            }
        });

        mainListView.setAdapter(boxAdapter);

        selectFileGPX=(Button)rootView.findViewById(R.id.add_GPX);
        listviewGPX=(ListView)rootView.findViewById(R.id.listview_GPX);
        // Long-pressing a GPX row opens the same context menu, which offers delete while the GPX
        // tab is active.
        registerForContextMenu(listviewGPX);
        show_all_GPX=(CheckBox)rootView.findViewById(R.id.select_all_GPX);

        myDbGPX = new databaseGPX(getActivity());

        // Lets the user pick any openable file; the returned Uri is handled under ADD_GPX_FILE in
        // onActivityResult.
        selectFileGPX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                Intent chooser = Intent.createChooser(intent, "Open file");
                startActivityForResult(chooser, ADD_GPX_FILE);
            }
        });

        // Same flow as show_all, applied to the GPX table and list.
        show_all_GPX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View checkView) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // runs on a background thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });

                        myDbGPX.changeAllSelected(show_all_GPX.isChecked());

                        if(limit_function)
                            dbToListViewGPX(limit_list);
                        else
                            dbToListViewGPX(-1);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boxAdapterGPX.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }
        });

        // Same initial fill as the sector list; boxAdapterGPX is still null here and
        // dbToListViewGPX checks for that.
        if(limit_function) {
            dbToListViewGPX(limit_list);
        }else{
            dbToListViewGPX(-1);
        }
        boxAdapterGPX = new ListSectorAdapter(getActivity(), productsGPX);

        registerForContextMenu(listviewGPX);

        listviewGPX.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

                // Flips the stored selection of the clicked GPX row, then reloads.
                if(Boolean.valueOf(productsGPX.get(position).box)==true)
                    myDbGPX.changeSelected((productsGPX.get(position).id).toString(), 0);
                else
                    myDbGPX.changeSelected((productsGPX.get(position).id).toString(), 1);

                if(limit_function)
                    dbToListViewGPX(limit_list);
                else
                    dbToListViewGPX(-1);
            }
        });

        listviewGPX.setAdapter(boxAdapterGPX);

        // Saves the active tab and returns it in the result; for the single tab it also returns up
        // to limit typed sectors in the format the save handler builds.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor preferences_editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                // SectorsMode is stored for every tab, so the same tab opens next time.
                preferences_editor.putInt("SectorsMode",selectedTab);
                Intent intent = new Intent();
                intent.putExtra("SectorsMode",selectedTab);

                // With nothing parsed on the single tab, only SectorsMode is saved and returned.
                if(selectedTab == 1) {
                    int number_of_entries = wykaz.size();

                    if (number_of_entries >= limit) {
                        number_of_entries = limit;
                    }

                    if (number_of_entries != 0) {
                        String wyjscie = "";
                        for (int i = 0; i < number_of_entries; ++i) {
                            Double[] temp = wykaz.get(i);
                            if (i == 0) {
                                wyjscie = temp[0] + ";" + temp[1] + ";" + temp[2] + ";" + temp[3];
                            } else {
                                wyjscie += "#" + temp[0] + ";" + temp[1] + ";" + temp[2] + ";" + temp[3];
                            }

                        }

                        // Keys match the save handler, mode 4 included.
                        preferences_editor.putString("vadilation", wyjscie);
                        preferences_editor.putString("description", "");
                        preferences_editor.putString("name", "");
                        preferences_editor.putInt("mode", 4);
                        preferences_editor.putString("vadilationString", data.getText().toString());

                        intent.putExtra("vadilation", wyjscie)
                                .putExtra("description", "")
                                .putExtra("name", "");

                    }
                } else if(selectedTab == 2){

                } else if(selectedTab == 3){

                }

                // Both helpers are closed before leaving the screen.
                myDb.close();
                myDbGPX.close();

                // commit writes synchronously, so the preferences are stored before the target
                // fragment gets the result.
                preferences_editor.commit();
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                // Leaves this screen after handing the result over.
                getActivity().getFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the export, import and help items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_sector, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item opens its dialog with this fragment as target, so the dialog's result arrives
        // in onActivityResult.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.export_markers) {
            DialogFragment newFragment = new fragment_export_sectors();
            newFragment.setTargetFragment(this, EXPORT_SECTORS);
            newFragment.show(getFragmentManager().beginTransaction(), "ExportMarkers");

            return true;
        }

        if (id == R.id.import_markers) {
            DialogFragment newFragment = new fragment_import_sectors();
            newFragment.setTargetFragment(this, IMPORT_SECTORS);
            newFragment.show(getFragmentManager().beginTransaction(), "ImportMarkers");
            return true;
        }

        if (id == R.id.sectorsHelp) {
            DialogFragment newFragment = new fragment_sector_help();
            newFragment.setTargetFragment(this, HELP);
            newFragment.show(getFragmentManager().beginTransaction(), "help");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Items depend on the active tab: edit and delete on the multiple tab, delete alone on the GPX
     * tab, and only the header on the single tab.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("menu");

        if(selectedTab == 2) {
            menu.add(0, 0, 0, getString(R.string.edit));
            menu.add(0, 1, 1, getString(R.string.delete));
        }else if(selectedTab == 3){
            menu.add(0, 1, 1, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem aItem) {
        // info.position is the long-pressed row's position in the list that opened the menu.
        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
        aItem.getItemId();

        // Items are told apart by their title text, so delete and edit must keep distinct strings.
        if(aItem.toString().equals(getString(R.string.delete))) {

            if(selectedTab == 2) {
                // Turns the position into the sector row id via wpisy_abarot, deletes that row and
                // reloads so positions and ids match again.
                myDb.deleteData(wpisy_abarot.get(info.position));
                if (limit_function) {
                    dbToListView(limit_list);
                } else {
                    dbToListView(-1);
                }
            }else if(selectedTab == 3){
                // Same steps for the GPX table using wpisy_abarot_GPX.
                myDbGPX.deleteData(wpisy_abarot_GPX.get(info.position));
                if (limit_function) {
                    dbToListViewGPX(limit_list);
                } else {
                    dbToListViewGPX(-1);
                }
            }

        }else if(aItem.toString().equals(getString(R.string.edit))) {
            // Opens the sector dialog in edit mode for the long-pressed row; its result also comes
            // back as ADD_MARKER.
            DialogFragment newFragment = new fragment_addSector ();
            Bundle args = new Bundle();                                       //set arguments for a fragment
            args.putInt("mode", 2);                                //1 is new sector, 2 is edit
            // The dialog receives the row id, looked up from the position.
            args.putString("ID", wpisy_abarot.get(info.position));
            newFragment.setArguments(args);
            newFragment.setTargetFragment(fragment_sectors.this, ADD_MARKER);
            newFragment.show(getFragmentManager().beginTransaction(), "AddMarker");
        }
        return true;
    }

    /**
     * Reloads products and both position maps from myDb on the UI thread. A limit of -1 shows every
     * row. Otherwise only the first limit rows are listed, and limitMultiple is shown when more
     * exist. View changes are posted to the UI thread.
     */
    void dbToListView(final int limit){

        // Runs on the UI thread, where the list reads the products and the position maps.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden until the loop below finds rows beyond the cap or the table turns
                        // out empty.
                        limitMultiple.setVisibility(View.GONE);
                    }
                });

                // The parameter limit shadows the field of the same name; both maps and products
                // are emptied before refilling.
                wpisy.clear();
                wpisy_abarot.clear();

                if(products.size() > 0)
                {
                    products.clear();
                }

                // Column layout used below: 0 is the row id, 3 and 4 are the texts shown, 7 the
                // colour and 9 the show flag.
                Cursor res = myDb.getAllData();

                // An empty table shows the no-sectors message; otherwise the text is set to the
                // limit notice, which appears only if the cap is hit.
                if(res.getCount() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    limitMultiple.setText(getString(R.string.noSectorsFound));
                                    limitMultiple.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }else{
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            limitMultiple.setText(getString(R.string.limitReached));
                        }
                    });
                }

                // Counts listed rows and gives each its position in products and the maps.
                int al=0;

                while (res.moveToNext()) {

                    // Rows past the cap are not listed and only make the limit notice visible;
                    // with limit 3 and five rows, positions 0 to 2 are filled.
                    if ((limit != -1) && (al >= limit)) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                limitMultiple.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        int kolor = res.getInt(7);
                        float[] hsv = new float[3];

                        boolean pokaz = false;

                        // Column 9 equal to 1 makes the row's checkbox ticked; any other value
                        // leaves it unticked.
                        if (res.getInt(9) == 1) {                    //display azimuths of this sector
                            pokaz = true;
                        } else {
                            pokaz = false;
                        }

                        hsv[0] = res.getInt(5);
                        hsv[1] = 1;
                        hsv[2] = 0.5f;

                        // Row id goes last, so the click handlers can read it back as id.
                        products.add(new ListSectorAdapter.Product(res.getString(3), res.getString(4), kolor, pokaz, res.getString(0)));

                        // Both directions are stored so a position or a row id can be looked up
                        // from the other.
                        wpisy.put(res.getString(0), al);
                        wpisy_abarot.put(al, res.getString(0));


                        al++;
                    }

                }
                // Cursor is closed once every row has been read.
                res.close();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // boxAdapter is null during the first load in onCreateView.
                        if(boxAdapter != null) {
                            boxAdapter.notifyDataSetChanged();
                        }

                    }
                });
            }
        });
    }

    /**
     * Reloads productsGPX and the two GPX maps from myDbGPX the same way dbToListView does for
     * sectors, with limitGPX as the notice; -1 means no cap.
     */
    void dbToListViewGPX(final int limit){

        // Runs on the UI thread, where the list reads the products and the position maps.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        limitGPX.setVisibility(View.GONE);
                    }
                });

                wpisyGPX.clear();
                wpisy_abarot_GPX.clear();

                if(productsGPX.size() > 0)
                {
                    productsGPX.clear();
                }

                // Column 0 is the row id, 1 and 2 the texts shown and 3 the show flag.
                Cursor res = myDbGPX.getAllData();

                if(res.getCount() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    limitGPX.setText(getString(R.string.noGPXFound));
                                    limitGPX.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }else{
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            limitGPX.setText(getString(R.string.limitReached));
                        }
                    });
                }

                int al=0;

                while (res.moveToNext()) {

                    if ((limit != -1) && (al >= limit)) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                limitGPX.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        // All GPX rows share the colour red.
                        int kolor = Color.RED;

                        boolean pokaz = false;

                        // Column 3 equal to 1 makes the checkbox ticked.
                        if (res.getInt(3) == 1) {                    //display this GPX file
                            pokaz = true;
                        } else {
                            pokaz = false;
                        }

                        productsGPX.add(new ListSectorAdapter.Product(res.getString(1), res.getString(2), kolor, pokaz, res.getString(0)));

                        // Same position and row-id pairing as the sector list, read by the GPX
                        // delete item.
                        wpisyGPX.put(res.getString(0), al);
                        wpisy_abarot_GPX.put(al, res.getString(0));

                        al++;
                    }

                }
                res.close();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // boxAdapterGPX is null during the first load in onCreateView.
                        if(boxAdapterGPX != null) {
                            boxAdapterGPX.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the add or edit dialog; extras mode 1 means added and 2 means updated, and the
        // list is reloaded in both cases.
        if((requestCode == ADD_MARKER) && (resultCode == Activity.RESULT_OK)){
            Bundle extras = data.getExtras();
            int mode=extras.getInt("mode");

            if(limit_function)
                dbToListView(limit_list);
            else
                dbToListView(-1);

            if(mode == 1)
                Snackbar.make(getView(), getString(R.string.sector_added), Snackbar.LENGTH_SHORT).show();

            if(mode == 2)
                Snackbar.make(getView(), getString(R.string.sector_updated), Snackbar.LENGTH_SHORT).show();

        }

        // The export dialog returns the written file name, which is shown in a snackbar.
        if((requestCode == EXPORT_SECTORS) && (resultCode == Activity.RESULT_OK))
        {
            String file_name=data.getExtras().getString("file_name");
            Snackbar.make(getView(), getString(R.string.sectorsExportOK)+": "+file_name, Snackbar.LENGTH_SHORT).show();
        }

        // After an import the sector list is reloaded to show the new rows.
        if((requestCode == IMPORT_SECTORS) && (resultCode == Activity.RESULT_OK))
        {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (limit_function) {
                        dbToListView(limit_list);
                    } else {
                        dbToListView(-1);
                    }
                }
            });

            Snackbar.make(getView(), getString(R.string.sectors_imported), Snackbar.LENGTH_SHORT).show();
        }

        // Stores the picked file as a GPX row with its flag set to 1, then reloads the GPX list.
        if(requestCode == ADD_GPX_FILE && resultCode == Activity.RESULT_OK) {
            Uri content_describer = data.getData();

            // When the resolved path begins with "null", that text is replaced by the part of the
            // Uri's last segment before ':' under "/storage/"; for example segment "AB12:x/a.gpx"
            // and path "null/x/a.gpx" give "/storage/AB12/x/a.gpx".
            filePath=utils.getPath(getActivity(), content_describer);
            Log.d("asd", ""+Environment.getExternalStorageDirectory().getAbsolutePath());
            if(filePath.startsWith("null"))
            {
                String[] splittedPath=content_describer.getLastPathSegment().split(":");
                filePath="/storage/"+filePath.replace("null", ""+splittedPath[0]);
            }

            // The text after the last '/' becomes the row's name and the full path its second
            // value.
            String[] splitted=filePath.split("/");
            myDbGPX.insertData(splitted[splitted.length-1], filePath, 1);

            if (limit_function) {
                dbToListViewGPX(limit_list);
            } else {
                dbToListViewGPX(-1);
            }
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes both helpers when the fragment is destroyed, after any close done by the ok or
        // save handler.
        myDb.close();
        myDbGPX.close();
    }
}
