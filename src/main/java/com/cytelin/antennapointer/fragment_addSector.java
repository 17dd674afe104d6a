/*
 * Dialog that collects a tower position and a list of antenna sectors, previews them on a map and
 * saves them as a new or updated row in databaseSector. The position lives in latitude_dec and
 * longitude_dec, which the decimal fields, the degree/minute/second masked fields, the hemisphere
 * radio groups, a map long-press, the geocoder dialog and a loaded entry all write. Writers then
 * call checkLatLng, which moves the marker in localisation and calls sektory to redraw every entry
 * of wykaz. The free-text data field is parsed into wykaz on each change. The add button
 * serialises wykaz with '#' and ';', the format MultiAzimuthDecodeString reads back when
 * onMapReady draws other stored rows.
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
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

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
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expects the arguments "mode" (1 inserts, 2 edits the row named by "ID") and a target fragment
 * set by the caller, which receives the result when the add button is pressed.
 */
public class fragment_addSector extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener{
	/**
	 * Each of the two helpers is closed both in the add handler and again in onDestroy; myDbX is
	 * only read here, to show stored markers.
	 */
	databaseSector myDb;
	databaseMarker myDbX;
	/**
	 * 1 inserts a new row and reverse-geocodes each new position; 2 loads and updates row ID; any
	 * other value writes nothing but still returns a result.
	 */
	int mode = 0;
	String ID = "";

	EditText longitude, latitude, address, description, data;
	TextView title;
	ImageButton geocoderButton;
	Button add, sectorColor, sectorInteriorColor;
	MaskedEditText longitude_masked, latitude_masked;
	RadioGroup longitude_sign, latitude_sign;
	RadioButton east, west, north, south;
	TextView parsedData;
	/**
	 * Each entry is Double[4]: azimuth, beam width or range start, range end, distance in km, with
	 * -1.0 marking an absent field. The data watcher rebuilds it, and drawActiveSectorsOnMap also
	 * borrows it as scratch space.
	 */
	public List<Double[]> wykaz = new ArrayList<>();

	/**
	 * These two values are the one position that checkLatLng, sektory and the add button read.
	 */
	double latitude_dec = 0;
	double longitude_dec = 0;
	/**
	 * The signs are +1 or -1 and only toDec multiplies by them; the degree, minute and second
	 * fields hold magnitudes.
	 */
	int lat_sign, lon_sign, lat_stopnie, lat_minuty, lat_sekundy, lon_stopnie, lon_minuty, lon_sekundy;
	int positionType = 0;
	@SuppressWarnings("FieldCanBeLocal")
	private GoogleMap mMap;
	MapView mapView;
	int mNum;
	String vadilation;
	public static final int GEOCODER_FRAGMENT = 2;

	int show;
	/**
	 * Builds a fragment_geokoder, not this class, carrying only the "mode" argument.
	 */
	static fragment_geokoder newInstance(int num) {
		fragment_geokoder f = new fragment_geokoder();
		Bundle args = new Bundle();
		args.putInt("mode", num);
		f.setArguments(args);
		return f;
	}

	/**
	 * Caps both the number of parsed text lines and the number of entries serialised on save.
	 */
	int limit = 6;
	/**
	 * Used when a sector line gives no distance of its own.
	 */
	double distance = 10; //domyślna odległość sektora w km

	/**
	 * These hold only the most recently drawn preview objects; the lists declared lower down hold
	 * all of them for removal.
	 */
	Polygon activeSector;
	Marker MarkerTowerMulti;
	Polyline lineMulti;
	int sector_color, sector_interior_color, track_color, main_line_color = -1, secondary_line_color = -1;
	double TowerLatitude_kontrola = 0, TowerLongitude_kontrola = 0;
	LatLng antena, nadajnik;
	/**
	 * Filled from worker threads in rysuj_sektor_db, so every write happens under its own lock.
	 */
	List<LatLng> lista_sektorow = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_add_sector, container, true);
		// A window feature must be requested before the dialog's content view is set, which
		// DialogFragment does after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		myDb = new databaseSector(getActivity());
		myDbX = new databaseMarker(getActivity());

		//ka¿dy sektor ma swoje kolory, które s¹ przypisane do bazy danych i SharedPreferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Preference defaults for colours; in edit mode LoadEntry later overwrites the two sector
		// colours with the stored ones.
		track_color = sharedPref.getInt("track_color", Color.BLUE);
		sector_color = sharedPref.getInt("sector_color", Color.RED);
		sector_interior_color = sharedPref.getInt("sector_interior_color", 0x10FF0000);
		main_line_color = sharedPref.getInt("main_line_color", Color.RED);
		secondary_line_color = sharedPref.getInt("secondary_line_color", Color.YELLOW);

		mapView = rootView.findViewById(R.id.mapView);
		// MapView needs its lifecycle forwarded by hand, here and in onResume, onPause, onDestroy
		// and onLowMemory. getMapAsync reports back in onMapReady, so code that can run earlier
		// checks mMap first.
		mapView.onCreate(savedInstanceState);
		MapsInitializer.initialize(getActivity().getApplicationContext());
		mapView.getMapAsync(this);
		
		// A new entry normally carries no "ID", leaving ID null; only mode 2 uses it.
		mode = getArguments().getInt("mode");
		ID = getArguments().getString("ID");

		longitude_masked = rootView.findViewById(R.id.longitude_masked);
		latitude_masked = rootView.findViewById(R.id.latitude_masked);
		longitude_sign = rootView.findViewById(R.id.longitude_sign);
		east = rootView.findViewById(R.id.longitude_east);
		west = rootView.findViewById(R.id.longitude_west);
		latitude_sign = rootView.findViewById(R.id.latitude_sign);
		north = rootView.findViewById(R.id.latitude_north);
		south = rootView.findViewById(R.id.latitude_south);

		//odczytaj zapisane znaki i wspó³rzêdne
		SharedPreferences activity_settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// These stored signs are replaced a few lines down by signs taken from the sign of the
		// saved decimal values.
		lat_sign = activity_settings.getInt("lat_sign", 1);
		lon_sign = activity_settings.getInt("lon_sign", 1);

		// Stored as float, so only about seven significant digits survive the round trip into
		// these doubles.
		latitude_dec = activity_settings.getFloat("FromLatitude", 0);
		longitude_dec = activity_settings.getFloat("FromLongitude", 0);

		lat_sign = activity_settings.getInt("lat_sign", 1);
		lon_sign = activity_settings.getInt("lon_sign", 1);
		latitude = rootView.findViewById(R.id.latitude);
		longitude = rootView.findViewById(R.id.longitude);
		address = rootView.findViewById(R.id.address);
		description = rootView.findViewById(R.id.description);
		geocoderButton = rootView.findViewById(R.id.geocoder);
		add = rootView.findViewById(R.id.add);
		sectorColor = rootView.findViewById(R.id.sectorColor);
		sectorInteriorColor = rootView.findViewById(R.id.sectorInteriorColor);

		title = rootView.findViewById(R.id.title);
		// "%6f" means width at least 6 with six decimals, so 52.75 shows as "52.750000";
		// Locale.ROOT keeps a dot as separator.
		latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
		longitude.setText(String.format(Locale.ROOT, "%6f", longitude_dec));

		// Degrees, minutes and seconds come by truncating each remainder: 52.75 gives 52, 0.75*60
		// = 45 minutes, 0 seconds, masked as "524500".
		lat_stopnie = (int) Math.abs(latitude_dec);
		double lat_minuty_inc = Math.abs(latitude_dec) - lat_stopnie;
		lat_minuty_inc = lat_minuty_inc * 60;
		lat_minuty = (int) lat_minuty_inc;
		double lat_sekundy_inc = lat_minuty_inc - lat_minuty;
		lat_sekundy_inc = lat_sekundy_inc * 60;
		lat_sekundy = (int) lat_sekundy_inc;

		latitude_masked.setMaskedText(String.format("%02d%02d%02d",lat_stopnie,lat_minuty,lat_sekundy));
		lon_stopnie = (int) Math.abs(longitude_dec);
		double lon_minuty_inc = Math.abs(longitude_dec) - lon_stopnie;
		lon_minuty_inc = lon_minuty_inc * 60;
		lon_minuty = (int) lon_minuty_inc;
		double lon_sekundy_inc = lon_minuty_inc - lon_minuty;
		lon_sekundy_inc = lon_sekundy_inc * 60;
		lon_sekundy = (int) lon_sekundy_inc;

		// Longitude uses three degree digits, so 21.25 becomes 21, 15, 0 and the mask text
		// "0211500".
		longitude_masked.setMaskedText(String.format("%03d%02d%02d",lon_stopnie,lon_minuty,lon_sekundy));

		//wybór kierunków odpowiednich stron wspó³rzêdnych, w oparciu o znak dziesiêtny lon lat
		if(latitude_dec>0) {north.setChecked(true); south.setChecked(false); lat_sign = 1;} else {north.setChecked(false); south.setChecked(true); lat_sign = -1;}
		if(longitude_dec>0) {east.setChecked(true); west.setChecked(false); lon_sign = 1;} else {east.setChecked(false); west.setChecked(true); lon_sign = -1;}

		//je¿eli wybrano edycjê wpisu
		if(mode == 2) {
			add.setText(getString(R.string.update_entry));
			title.setText(getString(R.string.update_entry));
		}

		// Code such as latitude_hex checks these buttons too, which also fires this listener;
		// because it negates only on a sign mismatch, a value already of the right sign is never
		// flipped.
		latitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int SelectedId = latitude_sign.getCheckedRadioButtonId();
				if(SelectedId == R.id.latitude_north) {
					lat_sign = 1;
					if(latitude_dec<0) { //aktualizuj lat tylko gdy aktualnie ma minus
						latitude_dec = -latitude_dec;
						latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
					}
				} else if (SelectedId == R.id.latitude_south) {
					lat_sign = -1;
					if(latitude_dec>0) { //aktualizuj lat tylko gdy aktualnie nie ma minusa
						latitude_dec = -latitude_dec;
						latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
					}
				}
				// Passing false keeps the current zoom while the marker and sectors move.
				if(mMap != null) {checkLatLng(false, 10f);}
			}
		});
		longitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int SelectedId = longitude_sign.getCheckedRadioButtonId();
				if(SelectedId == R.id.longitude_east) {
					lon_sign = 1;
					if(longitude_dec<0) { //aktualizuj lon tylko gdy aktualnie ma minus
						longitude_dec = -longitude_dec;
						longitude.setText( String.format(Locale.US, "%6f", longitude_dec));
					}
				} else if (SelectedId == R.id.longitude_west) {
					lon_sign = -1;
					if(longitude_dec>0) { //aktualizuj lon tylko gdy aktualnie nie ma minusa
						longitude_dec = -longitude_dec;
						longitude.setText( String.format(Locale.US, "%6f", longitude_dec));
					}
				}
				if(mMap != null) {checkLatLng(false, 10f);}
			}
		});


		//format dziesiêtny, pola reaguj¹ na zmianê tylko gdy maj¹ focus (nie przeskakuj¹ na siebie)
		latitude.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {
				// A comma is accepted as decimal separator, which also lets the watcher read text
				// written with a locale that uses commas.
				String tekst_lat = arg0.toString().replace(",",".");
				if(!tekst_lat.equals("") && !tekst_lat.equals("-")) {
					if (latitude.hasFocus()) { //tylko przy wpisywaniu przez u¿ytkownika
						try {
							// There is no range check here, so 95 is stored and mirrored into the
							// masked field, while onTextChanged, which runs first, has already
							// declined to move the marker.
							latitude_dec = Double.parseDouble(tekst_lat);
						} catch (NumberFormatException e) {
							return;
						}
						latitude_hex();
					}
				}
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// A leading minus is parsed only from the third character on, so "-" and "-5"
				// alone are not read here. Values outside -90..90, and text that is no number yet
				// such as ".", are ignored.
				if ((latitude.getText().length() > 0 && arg0.charAt(0) != ("-".charAt(0))) || latitude.getText().length() > 2) {
					try {
						if (Double.parseDouble(latitude.getText().toString().replace(",",".")) >= -90 && Double.parseDouble(latitude.getText().toString().replace(",", ".")) <= 90) {
							latitude_dec = Double.parseDouble(latitude.getText().toString().replace(",", "."));
							if (latitude.hasFocus() && mMap != null) {
								checkLatLng(false, 15f);
							}
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		});

		longitude.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
			@Override
			public void afterTextChanged(Editable arg0) {
				String tekst_lon = arg0.toString().replace(",",".");
				if(!tekst_lon.equals("") && !tekst_lon.equals("-")){
					if (longitude.hasFocus()) {
						try {
							longitude_dec = Double.parseDouble(tekst_lon);
						} catch (NumberFormatException e) {
							return;
						}
						longitude_hex();
					}
				}
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Same rules as the latitude watcher, with the range -180 to 180.
				if ((longitude.getText().length() > 0 && arg0.charAt(0) != ("-".charAt(0))) || longitude.getText().length() > 2) {
					try {
						if (Double.parseDouble(longitude.getText().toString().replace(",",".")) >= -180 && Double.parseDouble(longitude.getText().toString().replace(",",".")) <= 180) {
							longitude_dec = Double.parseDouble(longitude.getText().toString().replace(",","."));
							if (longitude.hasFocus() && mMap != null) {
								checkLatLng(false, 15f);
							}
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		});

		//format stopniowy, w toDec ustawiane s¹ odpowiednie pola dziesiêtne przy
		// zmianie pola
		longitude_masked.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
			@Override
			public void afterTextChanged(Editable arg0) {
				// The focus test keeps setMaskedText calls from longitude_hex from re-entering
				// toDec.
				if(longitude_masked.hasFocus()) {
					toDec(1, arg0.toString());
					if(mMap != null) {checkLatLng(false, 15f);}
				}
			}
		});
		latitude_masked.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}
			@Override
			public void afterTextChanged(Editable arg0) {
				if(latitude_masked.hasFocus()) {
					toDec(0, arg0.toString());
					if(mMap != null) {checkLatLng(false, 15f);}
				}
			}
		});

		//zatwierdŸ wpis
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The marker exists only once checkLatLng has accepted a position; until then
				// pressing add does nothing and the dialog stays open.
				if(localisation == null) { //brak znacznika lokalizacji
					return;
				}
				int ilosc = wykaz.size();
				if (ilosc >= limit) {
					ilosc = limit;
				}

				// Entries are joined with '#' and their four fields with ';' via Double.toString,
				// so {120, 60, -1, 10} becomes "120.0;60.0;-1.0;10.0"; no sectors gives an empty
				// string.
				String sektory = "";
				if (ilosc != 0) {
					for (int i = 0; i < ilosc; i++) {
						Double[] temp = wykaz.get(i);
						if (i == 0) { //zrzutuj wykaz sektorów w kolejnoœci 1) azymut, 2) szerokoœæ wi¹zki lub pocz¹tek,
							//3) koniec sektora, 4) odleg³oœæ
							sektory = temp[0] + ";" + temp[1] + ";" + temp[2] + ";" + temp[3];
						} else {
							sektory = sektory + "#" + temp[0] + ";" + temp[1] + ";" + temp[2] + ";" + temp[3];
						}
					}
				}
				// A new row is stored with 1 as its last value; an update keeps the show value
				// read by LoadEntry.
				if(mode == 1 && localisation != null) {
					myDb.insertData(localisation.getPosition().latitude, localisation.getPosition().longitude, address.getText().toString(), description.getText().toString(), data.getText().toString(), sektory,
							sector_color, sector_interior_color, 1);
				} else if(mode == 2 && localisation != null) { //aktualizuj w przypadku edycji
					myDb.updateData(ID, localisation.getPosition().latitude, localisation.getPosition().longitude, address.getText().toString(), description.getText().toString(), data.getText().toString(), sektory,
							sector_color, sector_interior_color, show);
				}
				//przeka¿ wynik do fragmentu docelowego
				Intent returnIntent = new Intent().putExtra("mode", mode);
				// Requires the caller to have set a target fragment; the extra "mode" tells it
				// whether an insert or update happened.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
				myDb.close();
				myDbX.close();
				dismiss();
			}
		});

		//otwórz geokoder
		geocoderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The geocoder dialog is targeted at this fragment with GEOCODER_FRAGMENT, so its
				// chosen coordinates arrive in onActivityResult below.
				final DialogFragment editNameDialogFragment = new fragment_geokoder();
				Bundle args = new Bundle();
				args.putInt("mode",1);

				editNameDialogFragment.setArguments(args);
				editNameDialogFragment.setTargetFragment(fragment_addSector.this, GEOCODER_FRAGMENT);
				editNameDialogFragment.show(getFragmentManager().beginTransaction(), "MyProgressDialog");
			}
		});

		//przy d³ugim przyciœniêciu zmieniany jest typ mapy
		geocoderButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Switches between map types 1 and 4; any type other than 1 goes back to 1.
				if(mMap.getMapType() == 1) { //normal
					mMap.setMapType(4);
				} else {
					mMap.setMapType(1);
				}
				return true;
			}
		});


		//ustaw przetwarzanie informacji o polach wprowadzonych r¹cznie
		data = rootView.findViewById(R.id.data);
		parsedData = rootView.findViewById(R.id.parsedData);
		data.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence parsed, int start, int before, int count) {
				//rozpoznaj liczby w ka¿dej linii, zapisz sektory do wykazu,
				//opisz je w parsedData i narysuj na mapie

				String[] lines = parsed.toString().split("[\\r\\n]+"); //podziel na linie
				// wykaz is rebuilt from scratch on every keystroke.
				wykaz.clear();

				for (int i = 0; i < lines.length; i++) {
					// Only the first six lines are examined, even if some yield no sector, so a
					// sector on line seven is never read.
					if(i>=limit) {continue;} //limit szukanych sektorów
					// Numbers before the colon give azimuth, width or start, and end; the first
					// number after it gives the distance. "90 60:5" yields {90, 60, -1, 5}. "90:"
					// splits to a single piece because trailing empty strings are dropped, so it
					// adds nothing.
					if(lines[i].contains(":")) { //format azymut(y):odleg³oœæ
						String[] dwukropki = lines[i].split(":");
						if (dwukropki.length > 1) {
							ArrayList<Double> azymuty = new ArrayList<>();
							ArrayList<Double> distance_split = new ArrayList<>();
							// The pattern matches unsigned decimals with an optional exponent; a
							// minus sign is not matched, so "350-10" reads as 350 and 10 and "-30"
							// as 30.
							Pattern p = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?");
							Matcher m = p.matcher(dwukropki[0]);
							Matcher d = p.matcher(dwukropki[1]);
							while (m.find()) {
								azymuty.add(Double.parseDouble(m.group()));
							}
							while (d.find()) {
								distance_split.add(Double.parseDouble(d.group()));
							}
							int counter = azymuty.size();
							int counter_distance_split = distance_split.size();
							// One azimuth with text but no number after the colon, such as
							// "90:km", falls back to the default distance; two or more azimuths
							// with no distance add nothing.
							if (counter == 1 && counter_distance_split == 0) {
								wykaz.add(new Double[]{azymuty.get(0), -1.0, -1.0, distance});
							} else if (counter == 1 && counter_distance_split > 0) {
								wykaz.add(new Double[]{azymuty.get(0), -1.0, -1.0, distance_split.get(0)});
							} else if (counter == 2 && counter_distance_split > 0) {
								wykaz.add(new Double[]{azymuty.get(0), azymuty.get(1), -1.0, distance_split.get(0)});
							} else if (counter >= 3 && counter_distance_split > 0) {
								wykaz.add(new Double[]{azymuty.get(0), azymuty.get(1), azymuty.get(2), distance_split.get(0)});
							}
						}
					} else { //linia bez odleg³oœci, u¿yj domyœlnej
						// Without a colon, up to three numbers are taken and the default distance
						// is used: "120 60" gives {120, 60, -1, 10}.
						String temp = lines[i];
						ArrayList<Double> azymuty = new ArrayList<>();
						Pattern p = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?");
						Matcher m = p.matcher(temp);
						while (m.find()) {
							azymuty.add(Double.parseDouble(m.group()));
						}
						int ilosc_linii = azymuty.size();
						if(ilosc_linii == 0) {
							continue;
						} else if (ilosc_linii == 1) {
							wykaz.add(new Double[]{azymuty.get(0), -1.0, -1.0, distance});
						} else if(ilosc_linii == 2) {
							wykaz.add(new Double[]{azymuty.get(0), azymuty.get(1), -1.0, distance});
						} else if(ilosc_linii > 2) {
							wykaz.add(new Double[]{azymuty.get(0), azymuty.get(1), azymuty.get(2), distance});
						}
					}
				}

				if (parsed.length() != 0) { //opis rozpoznanych sektorów
					int ilosc = wykaz.size();
					if (ilosc >= limit) { //blokada limitu sektorów
						ilosc = limit;
					}
					for (int i = 0; i < ilosc; i++) {
						Double[] temp = wykaz.get(i);
						// The first entry replaces the summary text and later ones append to it;
						// 65 + i labels them A, B, C and so on.
						if (temp.length == 4 && i == 0) {
							// The three wording cases match the three drawing cases in sektory.
							if(temp[1] >= 0 && temp[2] < 0) { //szerokoœæ wi¹zki wokó³ azymutu
								parsedData.setText(String.format("sector %s: %s° %s @ %s km", (char) (65 + i), temp[0], new utils().opis_sektora(temp[0], temp[1], temp[2], true), temp[3]));
							} else if(temp[1] < 0 && temp[2] < 0) {
								parsedData.setText(String.format("sector %s: %s° @ %s km", (char) (65 + i), temp[0], temp[3]));
							} else { //zakres od-do
								parsedData.setText(String.format("sector %s: %s° %s @ %s km", (char) (65 + i), temp[0], new utils().opis_sektora(temp[0], temp[1], temp[2], false), temp[3]));
							}
						} else if (temp.length == 4 && i > 0) {
							if(temp[1] >= 0 && temp[2] < 0) { //szerokoœæ wi¹zki wokó³ azymutu
								parsedData.setText(parsedData.getText() +  String.format("\nsector %s: %s° %s @ %s km", (char) (65 + i), temp[0], new utils().opis_sektora(temp[0], temp[1], temp[2], true), temp[3]));
							} else if(temp[1] < 0 && temp[2] < 0) {
								parsedData.setText(parsedData.getText() +  String.format("\nsector %s: %s° @ %s km", (char) (65 + i), temp[0], temp[3]));
							} else { //zakres od-do
								parsedData.setText(parsedData.getText() +  String.format("\nsector %s: %s° %s @ %s km", (char) (65 + i), temp[0], new utils().opis_sektora(temp[0], temp[1], temp[2], false), temp[3]));
							}
						}
					}
				} else {
					parsedData.setText(getString(R.string.foundNothing));
				}

				//po zmianie sektorów przelicz sektory od nowa
				checkLatLng(false, 10f);
			}

			@Override
			public void afterTextChanged(Editable s) {}

			});

		// setText fires the data watcher immediately, so wykaz and the summary are built from this
		// text.
		data.setText(vadilation);

		sectorColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The alpha slider lets the chosen colour be translucent; picking a colour redraws
				// only the preview via sektory.
				ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
						.setDialogId(1)
						.setColor(sector_color)
						.setShowAlphaSlider(true)
						.create();
				dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
					@Override
					public void onColorSelected(int dialogId, @ColorInt int color) {
						sector_color = color;
						sektory();
					}
					@Override
					public void onDialogDismissed(int dialogId) {}
				});
				// Assumes the hosting activity is a FragmentActivity, since the picker is shown
				// through the support manager.
				dialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "ColorPicker");
			}
		});

		sectorInteriorColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
						.setDialogId(1)
						.setColor(sector_interior_color)
						.setShowAlphaSlider(true)
						.create();
				dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
					@Override
					public void onColorSelected(int dialogId, @ColorInt int color) {
						sector_interior_color = color;
						sektory();
					}
					@Override
					public void onDialogDismissed(int dialogId) {}
				});
				dialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "ColorPicker");
			}
		});
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//wynik z geokodera
		if (requestCode == GEOCODER_FRAGMENT) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle odebrane = data.getExtras();
				latitude_dec = odebrane.getDouble("FromLatitude");
				longitude_dec = odebrane.getDouble("FromLongitude");
				// The marker moves first; the unfocused decimal fields then take the text without
				// their focus-guarded conversion, and the two hex calls update the masked fields
				// and radio buttons.
				checkLatLng(false, 15f);
				latitude.setText(String.format("%.6f", latitude_dec));
				longitude.setText(String.format("%.6f", longitude_dec));

				longitude_hex();
				latitude_hex();
			}
		}
	}

	/**
	 * The current tower marker; null until checkLatLng first accepts a position.
	 */
	Marker localisation;
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setOnMapLongClickListener(this);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);

		// Location display is turned on only when fine location permission is held on API 23 and
		// up.
		if (Build.VERSION.SDK_INT >= 23) {
			//w³¹cz lokalizacjê tylko z nadanym uprawnieniem
			int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
			if (result == PackageManager.PERMISSION_GRANTED) {
				mMap.setMyLocationEnabled(true);
			}
		} else {
			mMap.setMyLocationEnabled(true);
		}

		// Other stored sectors are drawn before the edited entry is loaded, and this leaves wykaz
		// holding the last stored row, hence the clear below.
		drawActiveSectorsOnMap();
		LoadMarkers();

		wykaz.clear();
		if(mode == 2) {
			// LoadEntry sets the data text, whose watcher rebuilds wykaz from the stored sectors.
			LoadEntry(ID);
		}

		if(mMap != null) {
			// A zero in either coordinate skips the initial centring, so a saved point on the
			// equator or prime meridian is not shown until moved.
			if (latitude_dec != 0 && longitude_dec != 0) {checkLatLng(true, 10f);}
		}

	}

	@Override
	public void onPause(){
		super.onPause();
		mapView.onPause();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		mapView.onDestroy();
		// These closes repeat those in the add handler when the dialog was dismissed through it.
		myDb.close();
		myDbX.close();
	}
	@Override
	public void onDestroyView(){super.onDestroyView();}
	@Override
	public void onResume(){
		super.onResume();
		mapView.onResume();
	}
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onMapLongClick(LatLng latLng) {  //przy przytrzymaniu ustaw nowe wspó³rzêdne
		((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
		// The unfocused fields skip their focus-guarded conversion, so the exact values are
		// assigned directly and the hex calls update the masked fields and radio buttons.
		latitude.setText( String.format("%.6f",latLng.latitude));
		longitude.setText( String.format("%.6f",latLng.longitude));
		latitude_dec = latLng.latitude;
		longitude_dec = latLng.longitude;
		longitude_hex();
		latitude_hex();
		checkLatLng(false, 10f);
	}

	/**
	 * Reverse-geocodes one result and writes its first address line into the address field. The
	 * lookup runs on the calling thread, and an IOException or IllegalArgumentException leaves
	 * addresses null and the field unchanged.
	 */
	void geocoder(double lat, double lon) {
		//google geocoder service
		Geocoder gcd = new Geocoder(getActivity(), Locale.ROOT);
		List<Address> addresses = null;
		try {
			addresses = gcd.getFromLocation(lat, lon, 1); //lat, lng
		}catch(IOException ignored) {
		}catch(IllegalArgumentException ignored) {
		}
		//sprawdŸ czy geocoder coœ wypluwa
		if(addresses != null && addresses.size() != 0) {
			Address temp;
			temp = addresses.get(0);
			int adres_ilosc = 0;
			ArrayList <String> desc = new ArrayList<>();

			address.setText( temp.getAddressLine(0));

			//zbierz linie adresu
			while (adres_ilosc <= temp.getMaxAddressLineIndex() ){
				desc.add(temp.getAddressLine(adres_ilosc));
				adres_ilosc = adres_ilosc+1;
			}
		}
	}

	//dodaj znacznik
	//dodaj geokoder z adresem
	void checkLatLng(boolean przesun, float zoom) {
		if(mMap != null) {
			if (latitude_dec < -90 || latitude_dec > 90) {
				//szerokoœæ poza zakresem
			} else if (longitude_dec < -180 || longitude_dec > 180) {
				//d³ugoœæ poza zakresem
			} else {
				if (localisation != null) {
					localisation.remove();
				}
				localisation = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
						.position(new LatLng(latitude_dec, longitude_dec)).draggable(true));
				// Only new entries are reverse-geocoded, so an edited entry keeps its loaded address.
				// Geocoder.getFromLocation blocks until it returns, and an IOException leaves the
				// field unchanged.
				if (mode == 1)
					geocoder(latitude_dec, longitude_dec);
				LatLng ll = new LatLng(latitude_dec, longitude_dec);
				CameraUpdate cu;
				if(!przesun){zoom = mMap.getCameraPosition().zoom; }

				if (zoom != 5.0) {
					cu = CameraUpdateFactory.newLatLngZoom(ll, zoom);
				} else {
					cu = CameraUpdateFactory.newLatLngZoom(ll,5f);
				}
				mMap.animateCamera(cu);
				// The sectors are recomputed around the new marker position.
				sektory();
			}
		}
	}

	/**
	 * Reads one row by column index: 1 latitude, 2 longitude, 3 address, 4 description, 5 sector
	 * string, 7 and 8 colours, 9 show. A count of zero returns at once and a count above one loads
	 * nothing.
	 */
	void LoadEntry(String ID) {
		Cursor entry = myDb.getEntry(ID);

		if (entry.getCount() == 0) {
			return;
		} else if (entry.getCount() == 1) {
			entry.moveToNext();
			latitude_dec = entry.getDouble(1);
			longitude_dec = entry.getDouble(2);
			latitude.setText( String.format("%.6f", latitude_dec));
			longitude.setText( String.format("%.6f",longitude_dec));
			address.setText( entry.getString(3));
			description.setText( entry.getString(4));
			// This fires the data watcher, which parses the sectors and, through checkLatLng,
			// places the marker; the colours are not loaded yet at that point.
			data.setText( entry.getString(5));

			sector_color = entry.getInt(7);
			sector_interior_color = entry.getInt(8);
			show = entry.getInt(9);

			CameraUpdate cu;
			LatLng ll = new LatLng(latitude_dec, longitude_dec);
			float zoom = 10f;
			cu = CameraUpdateFactory.newLatLngZoom(ll, zoom);
			mMap.animateCamera(cu);
			// Redraws now that the entry's own colours replace the preference colours used by the
			// watcher's drawing.
			sektory();
		}
		entry.close();
	}

	/**
	 * Clears every preview object first, then for each entry draws a marker at the azimuth and
	 * distance from the tower, a line back to the tower position and, where a width or range
	 * exists, a sector polygon.
	 */
	void sektory() {
		if(localisation != null) {

			if (MarkerTowerMulti != null) {
				MarkerTowerMulti.remove();
			}

			if (lineMulti != null) {
				lineMulti.remove();
			}

			for (Polygon tempz : list_polygon) {
				tempz.remove();
			}
			list_polygon.clear();

			for (Polyline temp_linez : list_polylines) {
				temp_linez.remove();
			}
			list_polylines.clear();

			for (Marker temp : list_marker) {
				temp.remove();
			}
			list_marker.clear();

			for (int i = 0; i < wykaz.size(); i++) {
				Double[] temp = wykaz.get(i);
				TowerLatitude_kontrola = new utils().destLat(localisation.getPosition().latitude, localisation.getPosition().longitude, temp[0], temp[3]);
				TowerLongitude_kontrola = new utils().destLon(localisation.getPosition().latitude, localisation.getPosition().longitude, temp[0], temp[3]);
				antena = new LatLng(TowerLatitude_kontrola, TowerLongitude_kontrola);
				MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
						.position(antena).title(this.getString(R.string.sector) + " " + (char) (65 + i)).snippet(String.format("%s: %.1f°, %s: %.1f km", this.getString(R.string.azimuth), temp[0], this.getString(R.string.distance), temp[3])).draggable(false));

				lineMulti = mMap.addPolyline(new PolylineOptions()
						.geodesic(true)
						.add(antena)
						.add(new LatLng(latitude_dec, longitude_dec))
						.width(5)
						.clickable(true)
						.geodesic(true)
						.color(sector_color)
						.zIndex(0.5f));

				list_marker.add(MarkerTowerMulti);
				list_polylines.add(lineMulti);

				// Both -1 draws only the line; a width alone centres the arc on the azimuth, so 90
				// with width 60 spans 60 to 120; a start and end use those two values and the
				// azimuth only places the marker.
				if (temp[1] < 0 && temp[2] < 0) { //bez szerokoœci wi¹zki
				} else if (temp[2] < 0 && temp[1] >= 0) { //szerokoœæ wi¹zki wokó³ azymutu
					rysuj_sektor(temp[0] - (temp[1] / 2), temp[0] + (temp[1] / 2), temp[3]);
				} else if (temp[1] >= 0 && temp[2] >= 0) { //zakres od-do
					rysuj_sektor(temp[1], temp[2], temp[3]);
				}
			}
		}
	}

	/**
	 * Draws a filled wedge in the entry's colours around the current marker and records it in
	 * list_polygon so sektory can remove it on the next redraw.
	 */
	void rysuj_sektor(double skad, double dokad, double odleglosc) {
		double TowerLatitude_sektor = localisation.getPosition().latitude;
		double TowerLongitude_sektor = localisation.getPosition().longitude;

		PolygonOptions sektor_tlo = new PolygonOptions()
				.geodesic(true)
				.clickable(true)
				.fillColor(sector_interior_color)
				.strokeColor(sector_color)
				.strokeWidth(5)
				.geodesic(true)
				.zIndex(0.4f);
		sektor_tlo.add(new LatLng(TowerLatitude_sektor, TowerLongitude_sektor));

		double szerokosc = new utils().destLat(TowerLatitude_sektor, TowerLongitude_sektor, skad, odleglosc);
		double dlugosc = new utils().destLon(TowerLatitude_sektor, TowerLongitude_sektor, skad, odleglosc);
		sektor_tlo.add(new LatLng(szerokosc, dlugosc));

		// The arc steps upward one degree at a time from skad, adding dokad − skad + 1 points:
		// 60 to 120 adds 61 points. A range crossing north, such as 350 to 10, runs on past 360.
		// The polygon starts and ends at the tower to close the shape.
		for (int w = 0; w < (dokad >= skad ? dokad - skad : dokad + 360 - skad) + 1; w++) {
			szerokosc = new utils().destLat(TowerLatitude_sektor, TowerLongitude_sektor, skad + w, odleglosc);
			dlugosc = new utils().destLon(TowerLatitude_sektor, TowerLongitude_sektor, skad + w, odleglosc);
			sektor_tlo.add(new LatLng(szerokosc, dlugosc));
		}
		sektor_tlo.add(new LatLng(TowerLatitude_sektor, TowerLongitude_sektor));
		activeSector = mMap.addPolygon(sektor_tlo);
		list_polygon.add(activeSector);
	}
	
	/**
	 * Draws, in blue, every row returned by getVisible except the row being edited. These objects
	 * are not added to the preview lists, so sektory never removes them.
	 */
	void drawActiveSectorsOnMap() { //rysuj aktywne sektory na mapie pod multi sesje
		Cursor active = myDb.getVisible();

		while (active.moveToNext()) {
			if(mode == 2 && active.getString(0).equals(ID)) { //wyklucz edytowany sektor z tego, co mo¿e przeszkadzaæ
				continue;
			}
			double lat = active.getDouble(1);
			double lon = active.getDouble(2);
			String title = active.getString(3);

			// Uses wykaz as scratch space, emptied for each stored row, so a row without sectors
			// draws nothing of the row before.
			wykaz.clear();
			nadajnik = null;
			// Column 6 of the visible-rows cursor holds the serialised sector string.
			MultiAzimuthDecodeString(active.getString(6));
			for (int i = 0; i < wykaz.size(); i++) {
				Double[] temp = wykaz.get(i);
				TowerLatitude_kontrola = new utils().destLat(lat, lon, temp[0], temp[3]);
				TowerLongitude_kontrola = new utils().destLon(lat, lon, temp[0], temp[3]);
				antena = new LatLng(TowerLatitude_kontrola, TowerLongitude_kontrola);
				nadajnik = new LatLng(lat, lon);

				mMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
						.position(antena)
						.title(this.getString(R.string.sector) + " " + (char) (65 + i))
						.snippet(String.format("%s: %.1f°, %s: %.1f km", this.getString(R.string.azimuth), temp[0], this.getString(R.string.distance), temp[3]))
						.draggable(false));

				mMap.addPolyline(new PolylineOptions()
						.geodesic(true)
						.add(antena)
						.add(nadajnik)
						.width(5)
						.clickable(true)
						.geodesic(true)
						.color(Color.BLUE)
						.zIndex(0.2f));

				if (temp[1] < 0 && temp[2] < 0) { //bez szerokoœci wi¹zki
				} else if (temp[2] < 0 && temp[1] >= 0) { //szerokoœæ wi¹zki wokó³ azymutu
					rysuj_sektor_db(temp[0] - (temp[1] / 2), temp[0] + (temp[1] / 2), temp[3], lat, lon);
				} else if (temp[1] >= 0 && temp[2] >= 0) { //zakres od-do
					rysuj_sektor_db(temp[1], temp[2], temp[3], lat, lon);
				}
			}
			// The tower marker is added only when at least one sector was decoded for the row.
			if (nadajnik != null) {
				mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
						.position(nadajnik)
						.title(this.getString(R.string.tower) + ": " + title)
						.snippet("")
						.draggable(false)
						.zIndex(1f));
			}
		}
		active.close();
	}



	/**
	 * A blank string leaves wykaz as the caller left it. Each '#' segment must have four ';'
	 * fields that parse as doubles, or split indexing or parseDouble throws.
	 */
	void MultiAzimuthDecodeString(String azymuty) {
		if(!azymuty.trim().isEmpty()) {
			wykaz.clear();
			String[] sektory;

			sektory = azymuty.split("#");
			for (int w = 0; w < sektory.length; w++) {
				String temp = sektory[w];
				String[] sektor = temp.split(";");
				wykaz.add(new Double[]{Double.parseDouble(sektor[0]), Double.parseDouble(sektor[1]), Double.parseDouble(sektor[2]), Double.parseDouble(sektor[3])});
			}
		}
	}

	/**
	 * Track preview objects drawn by sektory and rysuj_sektor so each redraw can remove them.
	 */
	List<Polyline> list_polylines = new ArrayList<>();
	List<Polygon> list_polygon = new ArrayList<>();
	List<Marker> list_marker = new ArrayList<>();

	/**
	 * Builds the wedge on a worker thread and hands it to the UI thread, since map objects may
	 * only be added there. Its fixed blue colours set stored sectors apart from the edited one.
	 */
	void rysuj_sektor_db(double skad, double dokad, double odleglosc, double TowerLatitude, double TowerLongitude) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				final PolygonOptions sektor_tlo = new PolygonOptions()
						.geodesic(true)
						.clickable(true)
						.fillColor(0x100000EE)
						.strokeColor(Color.BLUE)
						.strokeWidth(5)
						.geodesic(true)
						.zIndex(0.4f);

				sektor_tlo.add(new LatLng(TowerLatitude, TowerLongitude));

				double szerokosc = new utils().destLat(TowerLatitude, TowerLongitude, skad, odleglosc);
				double dlugosc = new utils().destLon(TowerLatitude, TowerLongitude, skad, odleglosc);
				sektor_tlo.add(new LatLng(szerokosc, dlugosc));

				// Also records the same vertices, tower first and last, in lista_sektorow under
				// its lock.
				synchronized (lista_sektorow) {
					lista_sektorow.add(new LatLng(TowerLatitude, TowerLongitude));
					lista_sektorow.add(new LatLng(new utils().destLat(TowerLatitude, TowerLongitude, skad, odleglosc), new utils().destLon(TowerLatitude, TowerLongitude, skad, odleglosc)));

					for (int w = 0; w < (dokad >= skad ? dokad - skad : dokad + 360 - skad) + 1; w++) {
						szerokosc = new utils().destLat(TowerLatitude, TowerLongitude, skad + w, odleglosc);
						dlugosc = new utils().destLon(TowerLatitude, TowerLongitude, skad + w, odleglosc);
						sektor_tlo.add(new LatLng(szerokosc, dlugosc));

						lista_sektorow.add(new LatLng(new utils().destLat(TowerLatitude, TowerLongitude, skad + w, odleglosc), new utils().destLon(TowerLatitude, TowerLongitude, skad + w, odleglosc)));
					}
					sektor_tlo.add(new LatLng(TowerLatitude, TowerLongitude));

					lista_sektorow.add(new LatLng(TowerLatitude, TowerLongitude));
				}
				//polygon mo¿na dodaæ tylko w w¹tku UI
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						mMap.addPolygon(sektor_tlo);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads visible marker rows on a worker thread into four parallel lists, then adds them to the
	 * map on the UI thread. The lists are complete before the UI task is posted, so the two
	 * threads never touch them at once.
	 */
	void LoadMarkers() {
		List<LatLng> LatLng_marker = new ArrayList<>();
		List<String> desc_marker = new ArrayList<>();
		List<String> title_marker = new ArrayList<>();
		List<Integer> color_marker = new ArrayList<>();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor entry = myDbX.getVisible();
				if (entry.getCount() == 0) {
					entry.close();
					return;
				}

				while (entry.moveToNext()) {
					//odczytaj znacznik z bazy
					LatLng_marker.add( new LatLng(entry.getDouble(1), entry.getDouble(2)));
					title_marker.add( entry.getString(3)); //tytu³
					desc_marker.add( entry.getString(4)); //snippet
					color_marker.add( entry.getInt(5)); //color
				}
				if(LatLng_marker.size() != 0) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if(mMap != null) {
								//rysowanie znaczników
								for(int i=0; i<LatLng_marker.size(); i++) {
									// Column 5 is used as the default marker's hue.
									mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color_marker.get(i)))
											.position(LatLng_marker.get(i))
											.draggable(false)
											.title( title_marker.get(i))
											.snippet( desc_marker.get(i)));
								}
							}
						}
					});
				}
				entry.close();
			}
		}).start();
	}

	//zamiana stopni, minut i sekund na liczbê dziesiêtn¹
	void toDec(int comp, String coordinate) {
		if(comp == 0) {

			String[] splitet = coordinate.toString().split("\\W");
			if (!splitet[0].replace("_", "").equals("")) {
				lat_stopnie = Integer.parseInt(splitet[0].replace("_", ""));
			} else {
				lat_stopnie = 0;
			}

			if (!splitet[1].replace("_", "").equals("")) {
				lat_minuty = Integer.parseInt(splitet[1].replace("_", "").replace("'", ""));
			} else {
				lat_minuty = 0;
			}

			if (!splitet[2].replace("_", "").equals("")) {
				lat_sekundy = Integer.parseInt(splitet[2].replace("_", ""));
			} else {
				lat_sekundy = 0;
			}

			latitude_dec = lat_stopnie + ((double) lat_minuty) / 60 + ((double) lat_sekundy) / 3600;
			latitude_dec = lat_sign * latitude_dec;
			// The decimal field is unfocused here, so its afterTextChanged skips conversion and
			// only onTextChanged re-reads the same value.
			latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
		} else if(comp == 1) {
			String[] splitet = coordinate.toString().split("\\W");
			if (!splitet[0].replace("_", "").equals("")) {
				lon_stopnie = Integer.parseInt(splitet[0].replace("_", ""));
			} else {lon_stopnie = 0;}

			if (!splitet[1].replace("_", "").equals("")) {
				lon_minuty = Integer.parseInt(splitet[1].replace("_", ""));
			} else {lon_minuty = 0;}

			if (!splitet[2].replace("_", "").equals("")) {
				lon_sekundy = Integer.parseInt(splitet[2].replace("_", ""));
			} else {lon_sekundy = 0;}

			longitude_dec = lon_stopnie + ((double) lon_minuty) / 60 + ((double) lon_sekundy) / 3600;
			longitude_dec = lon_sign * longitude_dec;
			longitude.setText(String.format(Locale.ROOT, "%6f", longitude_dec));
		}
	}
	/**
	 * Mirrors latitude_dec into the radio buttons and the masked field; checking a button fires
	 * the sign listener, which then sets lat_sign. For -33.5 it selects south and writes "333000".
	 */
	void latitude_hex() {
		if(latitude_dec > 0) {north.setChecked(true);
			south.setChecked(false);} else {north.setChecked(false);
			south.setChecked(true);}
		lat_stopnie = (int) Math.abs(latitude_dec);
		double lat_minuty_inc = Math.abs(latitude_dec) - lat_stopnie;
		lat_minuty_inc = lat_minuty_inc*60;
		lat_minuty = (int) lat_minuty_inc;
		double lat_sekundy_inc = lat_minuty_inc-lat_minuty;
		lat_sekundy_inc = lat_sekundy_inc*60;
		lat_sekundy = (int) lat_sekundy_inc;

		latitude_masked.setMaskedText(String.format("%02d%02d%02d",lat_stopnie,lat_minuty,lat_sekundy));
	}
	/**
	 * Same as latitude_hex for longitude: -21.25 selects west and writes "0211500".
	 */
	void longitude_hex() {
		if(longitude_dec > 0) {east.setChecked(true); west.setChecked(false);} else {east.setChecked(false); west.setChecked(true);}
		lon_stopnie = (int) Math.abs(longitude_dec);
		double lon_minuty_inc = Math.abs(longitude_dec) - lon_stopnie;
		lon_minuty_inc = lon_minuty_inc*60;
		lon_minuty = (int) lon_minuty_inc;
		double lon_sekundy_inc = lon_minuty_inc-lon_minuty;
		lon_sekundy_inc = lon_sekundy_inc*60;
		lon_sekundy = (int) lon_sekundy_inc;
		longitude_masked.setMaskedText(String.format("%03d%02d%02d", lon_stopnie, lon_minuty, lon_sekundy));
	}
}
