/*
 * Shows a dialog that looks up a typed address with Android's Geocoder, lists the matches and
 * hands the chosen one's coordinates back to the target fragment. onCreateView wires the views,
 * puts back the last search phrase from the "settings" preferences and sets up the From/To choice
 * according to the mode argument passed to newInstance. The search button calls
 * searchFromLocationName, which fills two parallel lists: znalezione holds the coordinates and
 * listGEO holds the rows shown. A row click reads the coordinates from znalezione at the same
 * position, saves the phrase, calls the target's onActivityResult and closes the dialog.
 */
package com.cytelin.antennapointer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Okno reprezentujace uzyskane wyniki przy wykorzystaniu funkcji GeoCoder. Metoda
 * newInstance() okresla jak wyglada i jak dziala okno w zaleznosci od tego co bedzie
 * uzywane (From/To/Tower).
 */
public class fragment_geokoder extends DialogFragment {
    RadioButton From, To;
    RadioGroup pointMode;
    TextView pointType;
    int mNum;
    SimpleAdapter adapterGEO;
    ListView list;
    Geocoder myGeocoder;
    Button searchButton;
    EditText searchText;
    String searchPhrase;
    boolean useGPS = true;
    boolean isFrom = true;
    int mode = 0;
    /**
     * Sent as the "isFrom" extra: 1 when the chosen point is the From point, -1 when it is To.
     * onCreateView and the radio listener keep it in step with isFrom.
     */
    int isFromInt = -1;
    /**
     * Upper bound on the number of matches asked from each Geocoder call.
     */
    static final int MAX_RESULT = 10;
    /**
     * One entry per listed row, as {label, first address line, latitude, longitude}, with the
     * numbers stored as strings. The click handler parses indexes 2 and 3 at the clicked position,
     * so this list must stay aligned with listGEO entry by entry.
     */
    public List<String[]> znalezione = new ArrayList<String[]>();
    public List<Address> result;
    static final ArrayList<HashMap<String, String>> listGEO = new ArrayList<HashMap<String, String>>();

    /**
     * Create a new instance of fragment_geokoder, providing "mode"
     * as an argument.
     */
    static fragment_geokoder newInstance(int mode) {
        fragment_geokoder f = new fragment_geokoder();
        // Supply mode input as an argument.
        Bundle args = new Bundle();
        // The mode is kept in the arguments Bundle and read back in onCreateView, so it survives
        // the framework recreating the fragment.
        args.putInt("mode", mode);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_geokoder, container, false);

        // The title feature has to be requested before the dialog's content is set, so this runs
        // while the view is being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        searchText = (EditText) rootView.findViewById(R.id.searchtext);
        searchButton = (Button) rootView.findViewById(R.id.searchbutton);
        list = (ListView) rootView.findViewById(R.id.list);

        pointType = (TextView) rootView.findViewById(R.id.pointType);
        pointMode = (RadioGroup) rootView.findViewById(R.id.RadioMode);
        From = (RadioButton) rootView.findViewById(R.id.From);
        To = (RadioButton) rootView.findViewById(R.id.To);

        mode = getArguments().getInt("mode");
        //Ustalenie jaki typ danych ma byc wyszukiwany
        SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Modes 1 and 4 hide the From/To choice and its label. Every other mode shows them.
        if (mode == 1 || mode == 4) {
            pointType.setVisibility(View.GONE);
            pointMode.setVisibility(View.GONE);
        } else {
            pointType.setVisibility(View.VISIBLE);
            pointMode.setVisibility(View.VISIBLE);
        }
        //Okreslenie jak maja byc traktowane wyniki from / to
        if (isFrom) {
            From.setChecked(true);
            To.setChecked(false);
            isFromInt = 1;
        } else {
            From.setChecked(false);
            To.setChecked(true);
            isFromInt = -1;
        }
        //listener do przelaczania miedzy wybranymi opcjami
        pointMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checked = pointMode.getCheckedRadioButtonId();
                if (checked == R.id.To) {
                    isFrom = false;
                    isFromInt = -1;
                } else if (checked == R.id.From) {
                    isFrom = true;
                    isFromInt = 1;
                }
            }
        });

        //Ograniczenie mozliwosci wybierania from / to do odpowiednich przypadkow.
        if (mode == 1) {
            isFrom = true;
            for (int i = 0; i < pointMode.getChildCount(); i++) {
                pointMode.getChildAt(i).setEnabled(false);
            }
            From.setEnabled(false);
            To.setEnabled(false);
            pointMode.setEnabled(false);
        } else {
            // Other modes start on To. The listener above sets isFrom and isFromInt to match.
            isFrom = false;
            To.setChecked(true);
        }

        //Wczytanie poprzedniej wartosci poszukiwan
        searchPhrase = pref.getString("searchPhrase", "");
        // Puts back the phrase saved by the last row click. The empty default leaves the box as it
        // is.
        if (!searchPhrase.isEmpty()) {
            searchText.setText(searchPhrase);
        }

        // Only the first two keys are bound: "pen" to text1 and "price" to text2. The "color" text
        // that single-line addresses carry has no view to appear in.
        adapterGEO = new SimpleAdapter(getActivity(), listGEO, R.layout.custom_row_view,
                new String[]{"pen", "price", "color"}, new int[]{R.id.text1, R.id.text2});

        list.setAdapter(adapterGEO);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes znalezione directly, which relies on one entry per
                // listed row, in the same order.
                String[] LatLong = znalezione.get(position); //Pobranie numeru pozycji z listy
                double Latitude = Double.parseDouble(LatLong[2]);
                double Longitude = Double.parseDouble(LatLong[3]);

                SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("searchPhrase", searchPhrase);
                // Stores an empty tower name next to the phrase, so any tower name kept from
                // before is dropped.
                editor.putString("name_tower", ""); //wyzerowanie info o wiezy
                editor.commit();

                //Przeslanie wartosci lonLat do fragmentu docelowego.
                Intent intent = new Intent()
                        .putExtra("FromLatitude", Latitude)
                        .putExtra("FromLongitude", Longitude)
                        .putExtra("isFrom", isFromInt);

                // A target fragment must be set before the dialog is shown, because the result is
                // delivered by calling the target's onActivityResult directly with its request
                // code.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss(); //zamkniecie okna
            }
        });

        Button b1 = (Button) rootView.findViewById(R.id.searchbutton);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard opened on the search box before the lookup runs.
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                String data = searchText.getText().toString();
                // Updating searchPhrase here means a later row click saves this phrase, not the
                // one restored at start.
                searchPhrase = data;
                searchFromLocationName(data);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //resume tasks needing this fragment's content.
        listGEO.clear();
        znalezione.clear();
        list.setAdapter(adapterGEO);
    }

    /**
     * Pobranie za pomoca GeoCoder'a wspolrzedncyh geograficznych dla zadanego adresu.
     * @param searchText szukany adres
     */
    private void searchFromLocationName(String searchText) {

        try {
            // Runs two lookups of the same text. result, from a Geocoder with the default locale,
            // only decides whether anything was found. list, from a second Geocoder, supplies the
            // rows that are shown.
            Geocoder fwdGeocoder = new Geocoder(getActivity(), Locale.getDefault());
            //Proba wyszukania dla domyslnej lokalizacji
            result = fwdGeocoder.getFromLocationName(
                    searchText, //przekazany adres
                    MAX_RESULT); //max ilosc wynikow

            Geocoder geocoder = new Geocoder(getActivity());
            List<Address> list = geocoder.getFromLocationName(searchText, MAX_RESULT);
            // When result has matches, both lists are rebuilt from list. If list is empty, a
            // not-found toast is shown and the lists stay cleared.
            if (result != null && !result.isEmpty()) {
                listGEO.clear();
                znalezione.clear();
                if (list.size() == 0) {
                    Resources res = getResources();
                    Toast.makeText(getActivity(), res.getString(R.string.foundNothing), Toast.LENGTH_LONG).show();
                    HashMap<String, String> hm = new HashMap<>();
                    hm.clear();
                } else {
                    //Zapisanie wyszukanych wynikow do stringa, aby mozna bylo je wyswietlic
                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.clear();
                        // getMaxAddressLineIndex gives the index of the last address line, or -1
                        // when there are none. The branches below handle 1 or more and exactly 0,
                        // so an address with no lines goes into neither list and the two lists
                        // stay aligned.
                        int max = list.get(i).getMaxAddressLineIndex();

                        if (max >= 1) {
                            znalezione.add(new String[]{
                                    list.get(i).getAddressLine(1),
                                    list.get(i).getAddressLine(0),
                                    Double.toString(list.get(i).getLatitude()),
                                    Double.toString(list.get(i).getLongitude())});
                            hm.put("pen", list.get(i).getAddressLine(0));

                            if (list.get(i).getAdminArea() != null) {
                                hm.put("price", list.get(i).getAdminArea());
                            }
                            listGEO.add(hm);
                        }
                        if (max == 0) {
                            hm.put("pen", list.get(i).getAddressLine(0));
                            hm.put("color", list.get(i).getLatitude() + " / " + list.get(i).getLongitude());
                            znalezione.add(new String[]{
                                    list.get(i).getAddressLine(0),
                                    list.get(i).getAddressLine(0),
                                    Double.toString(list.get(i).getLatitude()),
                                    Double.toString(list.get(i).getLongitude())});
                            hm.put("pen", list.get(i).getAddressLine(0));
                            if (list.get(i).getAdminArea() != null) {
                                hm.put("price", list.get(i).getAdminArea());
                            }
                            listGEO.add(hm);
                        }
                        // Setting the adapter again makes the list show the rows added so far.
                        this.list.setAdapter(adapterGEO);
                    }
                }
            } else { //Wyprowadzenie informacji o nie znalezieniu niczego
                // Nothing was found: both lists are emptied, so old rows no longer map to
                // coordinates.
                Resources res = getResources();
                Toast.makeText(getActivity(), res.getString(R.string.foundNothing), Toast.LENGTH_LONG).show();
                listGEO.clear();
                znalezione.clear();
            }
        } catch (IOException e) {
            // A geocoder I/O failure is only printed. Neither list is cleared, so both keep what
            // they held before.
            e.printStackTrace();
        }
    }
}
