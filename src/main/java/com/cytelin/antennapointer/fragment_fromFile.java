/*
 * Lists points read from a chosen file (KML placemarks or semicolon-separated text rows) that lie
 * within a maximum distance of a reference position, and returns the tapped point to the target
 * fragment. updateDataFull runs on a worker thread: it clears listFull and calls reloadData, which
 * parses the file, links each displayed row to its full record by a shared ident, sorts by the
 * stored filter and refills the adapter's list on the UI thread. The file path and sort choice
 * live in the "settings" preferences. onResume triggers a reload each time the fragment shows.
 */
package com.cytelin.antennapointer;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The parse state lives in fields, so only one reload may use it at a time; updateDataFull runs
 * reloads one after another by locking on listFull.
 */
public class fragment_fromFile extends Fragment {
    Button update;
    EditText maximumRange;
    ListView listview;
    ArrayList<Map<String, String>> list;
    /**
     * Every accepted point with its description and both coordinate strings, keyed by the same
     * ident as its row in list. The click handler finds points here by ident rather than by
     * position, because search filtering and sorting change row positions.
     */
    ArrayList<Map<String, String>> listFull;
    SimpleAdapter adapter;
    /**
     * Reference position taken from the fragment arguments; every distance is measured from it.
     * Both stay 0.0 when no arguments are given.
     */
    double AntennaLatitude;
    double AntennaLongitude;
    /**
     * Set in onCreateView when the app name resource equals one fixed title; while true, a read
     * stops once pozycja reaches licznik.
     */
    Boolean limit = false;
    /**
     * Cap on accepted points when limit is set. With 5, after five points are accepted, the next
     * entry checked ends the read and shows the limitReached toast.
     */
    int licznik = 5;
    /**
     * Count of accepted points, compared with licznik; reset in onResume and at the start of each
     * text-file read.
     */
    int pozycja = 0;
    /**
     * Read from the arguments: 1, 3 and 4 save the tapped point under the From keys, 2 under the
     * To keys; see the click handler.
     */
    int mode = 0;
    /**
     * Written by onActivityResult; reloadData reads the path from preferences instead of this
     * field.
     */
    String filePath = "";
    /**
     * Never assigned, so the permission request below uses request code 0.
     */
    int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
    ProgressDialog progressDialog;
    /**
     * KML parser flags: each one is set by its start tag and cleared by its end tag, so a TEXT
     * event can be attributed to the element that encloses it.
     */
    boolean Placemark = false;
    boolean description = false;
    boolean name = false;
    boolean Point = false;
    boolean coordinates = false;
    /**
     * Distance bound in the units getDistance returns, displayed as km. Defaults to 50, is
     * overwritten from preferences in onCreateView, and from the text box on each reload.
     */
    int distanceMax = 50;
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to run, so the file, sort and search items appear.
        setHasOptionsMenu(true);
    }
    /**
     * Text of the current placemark's name, description and coordinates, reset to empty at each
     * Placemark start tag.
     */
    String point_name, point_description, point_coordinates;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fromfile2, container, false);
        listview = (ListView) rootView.findViewById(R.id.listview);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default shared preferences hold the range as a string, while the "settings" store
        // used elsewhere holds the path, the sort choice and the chosen point.
        distanceMax = Integer.parseInt(pref.getString("distanceMax", "50"));
        update = (Button) rootView.findViewById(R.id.update_range);
        maximumRange = (EditText) rootView.findViewById(R.id.maximum_distance);
        // Showing the current range means that pressing update without editing keeps it.
        maximumRange.setText(""+distanceMax);
        if(getString(R.string.app_name).equals("Antenna Pointer")) limit = true;
        else limit = false;
        // Without arguments, mode stays 0, which matches neither branch in the click handler, so
        // nothing is reported to the target fragment before the back stack is popped.
        Bundle args = getArguments();
        if (args != null) {
            AntennaLatitude = args.getDouble("TowerLatitude");
            AntennaLongitude = args.getDouble("TowerLongitude");
            mode = args.getInt("mode");
        }

        list = new ArrayList();
        listFull = new ArrayList();
        // Reloads using whatever range is in the text box at that moment.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {updateDataFull();
            }
        });
        // These three keys must match putData, and they map in order onto the three TextViews of
        // row_line.
        String[] from = {"name", "distance", "ident"};
        adapter =
                new SimpleAdapter(
                        getActivity(),
                        list,
                        R.layout.row_line,
                        from,
                        new int[] {R.id.name, R.id.distance, R.id.ident});
        // Returning true for every value makes the binder handle all three views. Spanned values
        // are set as they are and anything else is parsed as HTML, so the <b> and <br> tags built
        // for text-file names render as bold and as a line break.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                if (data instanceof Spanned && view instanceof TextView) {
                    TextView tv = (TextView) view;
                    Spanned spanned = (Spanned) data;
                    tv.setText(spanned);
                    return true;
                } else {
                    TextView tv = (TextView) view;
                    tv.setText(Html.fromHtml(String.valueOf(data)));
                }
                return true;
            }
        });
        listview.setAdapter(adapter);
        listview.setTextFilterEnabled(true);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getItem goes through the adapter, so after a search it returns the row visible
                // at this position, which may differ from list.get(position).
                HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);
                String selectedId = item.get("ident");
                Double TowerLatitude = null;
                Double TowerLongitude = null;
                String name = null;
                String description = null;
                // Linear search by ident in which the first match wins. Idents are unique within
                // one reload because licznik2 grows once per accepted point.
                for (int i = 0; i < listFull.size(); i++) {
                    if (listFull.get(i).get("ident").equals(selectedId)) {
                        // The "longitude" key goes into TowerLatitude and "latitude" into
                        // TowerLongitude. Traced through both readers, TowerLatitude ends up
                        // holding the value passed to getDistance as its third argument; for KML
                        // text 21.0,52.2 it gets 52.2.
                        TowerLatitude = Double.parseDouble(listFull.get(i).get("longitude"));
                        TowerLongitude = Double.parseDouble(listFull.get(i).get("latitude"));
                        name = listFull.get(i).get("name");
                        description = listFull.get(i).get("description");
                        break;
                    }
                }
                // Name and description are put first so the commit in either branch below saves
                // them together with the coordinates.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                editor.putString("name", name);
                editor.putString("description", description);
                if(mode==1 || mode==4 || mode==3) {
                    // Preferences have no double type, so the value is narrowed to float through
                    // its string form; 52.2 becomes 52.2f.
                    editor.putFloat("FromLatitude", Float.parseFloat(String.valueOf(TowerLatitude)));
                    editor.putFloat("FromLongitude", Float.parseFloat(String.valueOf(TowerLongitude)));
                    editor.commit();
                    Intent intent = new Intent().putExtra("TowerLatitude", TowerLatitude).putExtra("TowerLongitude", TowerLongitude).putExtra("name", name).putExtra("description", description);
                    // Delivers the point straight to the fragment registered as target, with the
                    // request code that fragment gave; no activity result is involved.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }else if(mode==2) {
                    editor.putFloat("ToLatitude", Float.parseFloat(String.valueOf(TowerLatitude)));
                    editor.putFloat("ToLongitude", Float.parseFloat(String.valueOf(TowerLongitude)));
                    editor.commit();
                    Intent intent = new Intent().putExtra("AntennaLatitude", TowerLatitude).putExtra("AntennaLongitude", TowerLongitude).putExtra("name", name).putExtra("description", description);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                // Runs for every mode and returns to the previous fragment.
                getActivity().getFragmentManager().popBackStack();
            }

        });
        client = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_file, menu);
        SearchManager sm = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(sm.getSearchableInfo(getActivity().getComponentName()));

        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Each keystroke re-filters the adapter's rows only; listFull stays complete for
                // the ident lookup.
                adapter.getFilter().filter(text);
                return true ;
            }
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                // Returning true marks submission as handled, so submitting does nothing beyond
                // the live filtering.
                return true;
            }

        });
    }
    /**
     * Builds one displayed row; its keys must match the from array in onCreateView.
     */
    private HashMap<String, String> putData(String name, String distance, String ident){
        HashMap<String, String> item = new HashMap<String, String>();
        item.put( "name", name);
        item.put( "distance", distance);
        item.put( "ident", ident);
        return item;
    }
    /**
     * Builds the full record, whose ident equals that of the row built for the same point.
     */
    private HashMap<String, String> putDataFull(String ident, String name, String distance, String description, String latitude, String longitude){
        HashMap<String, String> item = new HashMap<String, String>();
        item.put( "ident", ident);
        item.put( "name", name);
        item.put( "distance", distance);
        item.put( "description", description);
        item.put( "latitude", latitude);
        item.put( "longitude", longitude);
        return item;
    }
    /**
     * Called on the worker thread from updateDataFull while the lock on listFull is held, so
     * anything touching the UI is posted with runOnUiThread.
     */
    void reloadData() throws IOException {
        SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // This local path from preferences shadows the field, and only the local one is used for
        // reading.
        String filePath = pref.getString("filePath", "");
        // 0 keeps file order, 1 sorts by name and 2 by distance; the value is set from the options
        // menu.
        int filter = pref.getInt("filter", 0);
        utils u = new utils();
        // Ident counter for this read, starting at 0, so idents run 0, 1, 2 in file order of
        // accepted points.
        int licznik2 = 0;
        // Raw entries are collected here and copied, formatted, into the adapter's list afterwards
        ArrayList<Map<String, String>> list = new ArrayList<>();
        // Asks only when the permission is not granted and no rationale is due. The answer arrives
        // later through the activity, so this call reads the file only if the permission was
        // granted beforehand.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File file2 = new File(filePath);
            // The text after the last dot selects the format: exactly "kml" is parsed as KML, and
            // anything else, including a path with no dot, as text. An empty path fails to open
            // and leaves the lists empty.
            String[] fileFormat = filePath.split("\\.");
            if (fileFormat.length > 0) {
                if (fileFormat[fileFormat.length - 1].equals("kml")) {
                    try {
                        XmlPullParserFactory pullParserFactory;
                        pullParserFactory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = pullParserFactory.newPullParser();
                        FileInputStream fis = new FileInputStream(file2);
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(fis, null);
                        int eventType = parser.getEventType();

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            // Each new placemark starts with empty name, description and
                            // coordinates, so values never carry over from the previous one.
                            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Placemark")) {
                                Placemark = true;
                                point_description = "";
                                point_name = "";
                                point_coordinates = "";
                            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("Placemark")) {
                                Placemark = false;
                                // KML coordinates are longitude,latitude[,altitude], so split[1]
                                // is the latitude and split[0] the longitude. Double.parseDouble
                                // trims the whitespace that often surrounds this text.
                                String[] split = point_coordinates.split(",");
                                double TowerDistance = u.getDistance(AntennaLatitude, AntennaLongitude, Double.parseDouble(split[1]), Double.parseDouble(split[0]));
                                // The cap is tested before the range, so once licznik points are
                                // accepted the next placemark ends the loop whatever its distance.
                                // break leaves only the while loop, so fis.close still runs.
                                if ((limit && (pozycja >= licznik))) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getActivity(), R.string.limitReached, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    break;
                                }
                                // Only points within distanceMax receive an ident; licznik2 and
                                // pozycja advance together.
                                if (TowerDistance <= distanceMax) {
                                    list.add(putData(point_name, "" + TowerDistance, "" + licznik2));
                                    listFull.add(putDataFull("" + licznik2, point_name, "" + TowerDistance, point_description, split[0], split[1]));
                                    pozycja++;
                                    licznik2++;
                                }
                            } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Point")) {
                                Point = true;
                            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("Point")) {
                                Point = false;
                            }
                            // Child elements are tracked only inside a Placemark, so a
                            // document-level name or description is ignored.
                            if (Placemark) {
                                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("description")) {
                                    description = true;
                                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("description")) {
                                    description = false;
                                } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("name")) {
                                    name = true;
                                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("name")) {
                                    name = false;
                                } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("coordinates")) {
                                    coordinates = true;
                                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("coordinates")) {
                                    coordinates = false;
                                }
                                // When flags overlap, name wins over description and description
                                // over coordinates; a later TEXT event for the same element
                                // replaces the earlier one.
                                if (eventType == XmlPullParser.TEXT) {
                                    if (name) point_name = parser.getText();
                                    else if (description) {
                                        point_description = parser.getText();
                                    } else if (coordinates) point_coordinates = parser.getText();
                                }
                            }
                            eventType = parser.next();
                        }
                        fis.close();
                        } catch(XmlPullParserException e){
                            e.printStackTrace();
                        } catch(IOException | RuntimeException e){
                            // A placemark without coordinates, or with malformed ones, ends the
                            // read; the points before it stay listed.
                            e.printStackTrace();
                        }
                    } else{
                        try {
                            // Semicolon-separated rows. The first line is skipped as a header.
                            // Fields 0 and 1 are passed to getDistance as its third and fourth
                            // arguments, field 2 is the name and an optional field 3 is the
                            // description.
                            FileInputStream stream = new FileInputStream(file2);

                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                            String line;
                            int position = 0;
                            // Reset here so the cap counts only this file's rows.
                            pozycja = 0;
                            while ((line = reader.readLine()) != null) {
                                if (position > 0) {
                                    String[] split = line.split(";");

                                    double TowerDistance = u.getDistance(AntennaLatitude, AntennaLongitude, Double.parseDouble(split[0]), Double.parseDouble(split[1]));
                                    // As in the KML branch, the cap is checked before the range
                                    // and break ends the read.
                                    if ((limit && (pozycja >= licznik))) {
                                        getActivity().runOnUiThread(new Runnable() {
                                          public void run() {
                                              Toast.makeText(getActivity(), R.string.limitReached, Toast.LENGTH_LONG).show();
                                          }
                                      });
                                        break;
                                    }
                                    if (TowerDistance <= distanceMax) {
                                        if (split.length >= 4) {
                                            // With a description the row shows the bold name above
                                            // it, as in "<b>Mast</b><br>North hill"; without one,
                                            // only the bold name is shown.
                                            list.add(putData("<b>" + split[2] + "</b><br>" + split[3], "" + TowerDistance, "" + licznik2));
                                            listFull.add(putDataFull("" + licznik2, split[2], "" + TowerDistance, split[3], split[1], split[0]));
                                            pozycja++;
                                        } else {
                                            list.add(putData("<b>" + split[2] + "</b>", "" + TowerDistance, "" + licznik2));
                                            listFull.add(putDataFull("" + licznik2, split[2], "" + TowerDistance, "", split[1], split[0]));
                                            pozycja++;
                                        }
                                        licznik2++;
                                    }
                                }
                                position++;
                            }
                            stream.close();
                        } catch (Exception ex) {
                        }
                        ;
                    }
                }
                // Sorting compares the raw distance strings, which is why formatting to "%.1f km"
                // waits for the UI copy below. Both lists are sorted the same way, though the
                // click lookup goes by ident.
                if (filter == 2) {
                    Collections.sort(list, new Comparator<Map<String, String>>() {
                        @Override
                        public int compare(Map<String, String> result1, Map<String, String> result2) {
                            int value1 = Double.compare(Double.parseDouble(result1.get("distance")), Double.parseDouble(result2.get("distance")));
                            return value1;
                        }

                    });
                    Collections.sort(listFull, new Comparator<Map<String, String>>() {
                        @Override
                        public int compare(Map<String, String> result1, Map<String, String> result2) {
                            int value1 = Double.compare(Double.parseDouble(result1.get("distance")), Double.parseDouble(result2.get("distance")));
                            return value1;
                        }

                    });
                } else if (filter == 1) {
                    Collections.sort(list, new Comparator<Map<String, String>>() {
                        @Override

                        public int compare(Map<String, String> result1, Map<String, String> result2) {
                            // compareTo is case-sensitive, so uppercase letters sort first; "Zeta"
                            // comes before "alpha".
                            int value1 = result1.get("name").compareTo(result2.get("name"));
                            return value1;
                        }

                    });
                    Collections.sort(listFull, new Comparator<Map<String, String>>() {
                        @Override

                        public int compare(Map<String, String> result1, Map<String, String> result2) {
                            int value1 = result1.get("name").compareTo(result2.get("name"));
                            return value1;
                        }

                    });
                }
                // This copies from the local list into this.list, on the UI thread where the list
                // reads it. The adapter was built over this.list, so that list object must be
                // filled in place and never replaced.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (fragment_fromFile.this.list.size() > 0) fragment_fromFile.this.list.clear();
                        for (int i = 0; i < list.size(); i++) {
                            // A raw distance of 12.3456 becomes "12.3 km". String.format uses the
                            // default locale, so the decimal mark may be a comma.
                            fragment_fromFile.this.list.add(putData(list.get(i).get("name"), String.format("%.1f km", Double.parseDouble(list.get(i).get("distance"))), list.get(i).get("ident")));
                        }
                        adapter.notifyDataSetChanged();
                        // Re-enables the list that updateDataFull disabled while loading.
                        listview.setEnabled(true);
                    }
                });
            }
        }
    /**
     * App Indexing client, built in onCreateView, which runs before onStart connects it.
     */
    private GoogleApiClient client;

    /**
     * Describes this screen as a completed view action; onStart and onStop pass the same
     * description to start and end.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("fromFile Page") // TODO: Define a title for the content shown.
                // TODO: Make sure this auto-generated URL is correct.
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // end is called before disconnect so that it still runs on a connected client.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.selectFile:
            {
                // Accepts any MIME type that can be opened as a stream; request code 1 is the one
                // onActivityResult handles.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                startActivityForResult(Intent.createChooser(intent, "Open file"), 1);
                return true;
            }
            case R.id.asABC:
            {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                // Each sort item stores its filter value before reloading, so the choice also
                // applies to later reloads.
                editor.putInt("filter", 1);
                editor.commit();
                updateDataFull();
                return true;
            }
            case R.id.asDistance:
            {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                editor.putInt("filter", 2);
                editor.commit();
                updateDataFull();
                return true;
            }
            case R.id.asFile:
            {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                editor.putInt("filter", 0);
                editor.commit();
                updateDataFull();
                return true;
            }
            default:return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Only stores the path; the list is rebuilt by the reload that onResume starts when the
     * fragment shows again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    String uriString = uri.getPath();
                    // utils.getPath turns the chosen Uri into a file path, which reloadData later
                    // opens with FileInputStream.
                    filePath = utils.getPath(getActivity(), uri);
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                    editor.putString("filePath", filePath);
                    editor.commit();
                }
                break;
        }
    }
    /**
     * Reads the stream to its end in 1 KB chunks and decodes the bytes with the default charset;
     * on an IOException it returns the text read so far.
     */
    public String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }

    /**
     * Each call starts a new thread, and the lock on listFull below makes overlapping calls run
     * reloadData one after another.
     */
    void updateDataFull(){
        Thread t = new Thread(new Runnable() {
            public void run() {
                // This runs off the UI thread. An empty or non-numeric range keeps the range used
                // before.
                try {
                    distanceMax = Integer.parseInt(maximumRange.getText().toString());
                } catch (NumberFormatException e) {
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressDialog();
                        listview.setEnabled(false);
                    }
                });
                // listFull is cleared before reloading, otherwise a reload would append to the
                // previous results; the list shown is refilled at the end of reloadData.
                // Overlapping reloads take turns.
                synchronized (listFull) {
                    if(listFull.size()>0) listFull.clear();
                    try {
                        reloadData();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Posted after the list refresh that reloadData queued on the UI thread, so the
                // dialog closes only once the new rows are in place.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mHandler.sendEmptyMessage(EMPTY_MESSAGE);
                    }
                });
            }
        });
        t.start();
    }
    /**
     * Creates a new dialog on each call and keeps only the latest one in progressDialog.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.searching));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    /**
     * A no-argument Handler uses the Looper of the thread that constructs the fragment. It
     * dismisses the dialog whatever message arrives.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissProgressDialog();
        }
    };
    private static final int EMPTY_MESSAGE = 0;

    public void onResume() {
        super.onResume();
        // Resets the cap count so each return to the screen, including from the file chooser,
        // starts a fresh read.
        pozycja = 0;
        updateDataFull();
    }
}
