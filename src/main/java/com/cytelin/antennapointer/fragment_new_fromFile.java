/*
 * Shows the points from a user-chosen KML or semicolon-separated text file that lie within a set
 * distance of a reference point, and hands the one the user taps back to the fragment that opened
 * this one. The reference point and a mode come in the arguments, while the file path and sort
 * order live in the "settings" preferences, written by the file chooser result and the menu. Each
 * reload runs updateDataFull on a worker thread, which clears listFull and calls reloadData.
 * reloadData parses the file, fills listFull with full records and a parallel display list, sorts
 * both, and refills products on the UI thread. A tap finds the record in listFull by its ident,
 * stores it in preferences, passes it to the target fragment through onActivityResult and pops the
 * back stack.
 */
package com.cytelin.antennapointer;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import android.widget.SearchView;
import android.widget.Toast;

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

public class fragment_new_fromFile extends Fragment {

	/**
	 * Reference point from the arguments; each point's distance is measured from here.
	 */
	double AntennaLatitude,AntennaLongitude;
    /**
     * Never assigned, so the permission request goes out with request code 0.
     */
    int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
    ListFileAdapter boxAdapter;
    ListView listview,mainListView;
    EditText maximumRange;
    Button update;
    

    /**
     * Full records of the current load, keyed ident, name, distance, description, latitude and
     * longitude; filled by the worker thread and searched by ident on a tap.
     */
    ArrayList<Map<String, String>>  listFull;
    /**
     * When true, a load stops once licznik points have been listed; set in onCreateView from the
     * app name.
     */
    Boolean limit=false;
    int licznik=5;
    /**
     * Points listed so far in the current load; reset before each file is read and compared with
     * licznik.
     */
    int pozycja=0;

    /**
     * Set by the caller: 1, 3 and 4 return the tap as the start point and 2 as the destination,
     * while any other value only closes this fragment.
     */
    int mode=0;
    String filePath="";
    /**
     * KML parse state: which element the parser is inside, so that a TEXT event can be routed to
     * the right point_ field.
     */
    boolean Placemark=false,description=false,name=false,Point=false,coordinates=false;
    /**
     * Values of the placemark being read; reset at each Placemark start and used at its end.
     */
    String point_name;
    String point_description;
    String point_coordinates;

	
    
    /**
     * Largest distance a point may have and still be listed; loaded from preferences and
     * overridden by the range field on each reload.
     */
    int distanceMax=50;
    /**
     * Rows the adapter shows; changed only on the UI thread at the end of reloadData.
     */
    ArrayList<ListFileAdapter.Product> products = new ArrayList<ListFileAdapter.Product>();
    HashMap<String, Integer> wpisy = new HashMap<String, Integer>();
    HashMap<Integer, String> wpisy_abarot = new HashMap<Integer, String>();
    ProgressDialog progressDialog;  
    
    public fragment_new_fromFile() {
       
    }
       
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fromfile2, container, false);
        Bundle bundle = getArguments();
        
        listview = (ListView) rootView.findViewById(R.id.listview);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read from the default preferences as a string, unlike the file path and sort order,
        // which sit in the "settings" file.
        distanceMax=Integer.parseInt(prefs.getString("distanceMax", "50")); 
        	
        update=(Button)rootView.findViewById(R.id.update_range);
    	maximumRange=(EditText)rootView.findViewById(R.id.maximum_distance);    	
    	maximumRange.setText(""+distanceMax);
        
        // The entry cap applies only when the app name string is exactly this text.
        if(getString(R.string.app_name).equals("Antenna Pointer"))
		{
		limit=true;
		}
		else
		{
		limit=false;
		}

          // Without arguments the reference point stays 0,0 and mode stays 0, so a tap returns
          // nothing.
          if (bundle != null) {
            AntennaLatitude = bundle.getDouble("TowerLatitude");
            AntennaLongitude = bundle.getDouble("TowerLongitude");
            mode=bundle.getInt("mode");
          }
        
          listFull= new ArrayList<Map<String, String>>();
          
          update.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
            	  updateDataFull();
              }
          });
          
          String strings[] = {"name","distance","ident"};
          boxAdapter = new ListFileAdapter(getActivity(),products);
          
          listview.setAdapter(boxAdapter);
          listview.setTextFilterEnabled(true);
          
          listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      		public void onItemClick(AdapterView<?> parent, View view, int position,
      				long id) {
      			// The ident is the record's index in load order, which stays the same when both
      			// lists are sorted, so it finds the record wherever it now sits.
      			String wybrany=boxAdapter.getProduct(position).ident;
      			Double antennaLatitude=null;
				Double antennaLongitude=null;
				String towerName=null,towerDescriptions=null;
      			for(int i=0;i<listFull.size();i++)
      			{
      				
      				if(listFull.get(i).get("ident").equals(wybrany))
      				{
      				// reloadData stores the coordinate it measured as latitude under the
      				// "longitude" key and the other under "latitude", so reading them crosswise
      				// here restores the order used for the distance.
      				antennaLatitude=Double.parseDouble(listFull.get(i).get("longitude"));
          			antennaLongitude=Double.parseDouble(listFull.get(i).get("latitude"));
          			towerName=listFull.get(i).get("name");
          			towerDescriptions=listFull.get(i).get("description");
          			break;
      				}
      			}
          			
      			// store value into Shared Preferences
          			
      			SharedPreferences.Editor settings = getActivity().getSharedPreferences("settings",
      					android.content.Context.MODE_PRIVATE).edit();
      			
      			// These edits, like the coordinates below, are committed only in modes 1 to 4; in
      			// any other mode the editor is dropped unsaved.
      			settings.putString("name", towerName);
      			settings.putString("name_tower", towerName);
				settings.putString("description", towerDescriptions);

      			
      			
      			if (mode==1 || mode==4 || mode==3) {
      			// Converted through its string to a float, so the stored value keeps float
      			// precision only; the intent extras carry the full double.
      			settings.putFloat("FromLatitude", Float.parseFloat(String.valueOf(antennaLatitude)));
				settings.putFloat("FromLongitude", Float.parseFloat(String.valueOf(antennaLongitude)));
      			settings.commit();
      			 Intent data1 = new Intent()
							.putExtra("TowerLatitude", antennaLatitude)
							.putExtra("TowerLongitude", antennaLongitude)
							.putExtra("name", towerName)
							.putExtra("name_tower", towerName)
							.putExtra("description", towerDescriptions);

					// Requires a target fragment; the reply goes straight to its onActivityResult
					// with this fragment's target request code.
					getTargetFragment().onActivityResult(getTargetRequestCode(),
							Activity.RESULT_OK, data1);
      			}
      			else if (mode==2) {
      				// Mode 2 stores the point as the destination under the To keys and replies
      				// with Antenna extras instead of Tower ones.
      				settings.putFloat("ToLatitude", Float.parseFloat(String.valueOf(antennaLatitude)));
  					settings.putFloat("ToLongitude", Float.parseFloat(String.valueOf(antennaLongitude)));
          			settings.commit();
          			 Intent data1 = new Intent()
  							.putExtra("AntennaLatitude", antennaLatitude)
  							.putExtra("AntennaLongitude", antennaLongitude)
  							.putExtra("name", towerName)
  							.putExtra("name_tower", towerName)
  							.putExtra("description", towerDescriptions);

  					getTargetFragment().onActivityResult(getTargetRequestCode(),
  							Activity.RESULT_OK, data1);
          			
  				}
      			
      				// Runs in every mode, closing this list after any reply.
      				getActivity().getFragmentManager().popBackStack();
      				
      			}
      		});
          
          // Built here, before onStart connects it.
          client = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
          return rootView;
    }
     
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
	super.onCreateOptionsMenu(menu, menuInflater);
	menuInflater.inflate(R.menu.menu_file, menu);
	SearchManager searchManager = (SearchManager) getActivity().getSystemService(android.content.Context.SEARCH_SERVICE);
	final SearchView searchView = (SearchView) menu.findItem(R.id.action_search) .getActionView();
	searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	searchView.setIconifiedByDefault(true);
	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Submitting is consumed without action, since filtering already follows each change.
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			
			// Each keystroke filters the adapter's rows; returning false leaves the SearchView's
			// default handling in place.
			boxAdapter.getFilter().filter(newText);
			boxAdapter.notifyDataSetChanged();
			
			return false;
		}
	});

	return;
}
     
    /**
     * Display record for one point: its label, distance as text and ident; these become products
     * at the end of reloadData.
     */
    private HashMap<String,String> putData(String name, String distance, String item) {
		HashMap<String,String> item2 = new HashMap<String,String>();
		item2.put( "name", name );
		item2.put( "distance", distance );
		item2.put( "ident", item );
		return item2;
	}
	
	/**
	 * Full record kept in listFull; every value is a string, so distance and coordinates are
	 * parsed back where they are used.
	 */
	private HashMap<String,String> putDataFull(String ident, String name, String distance, String description, String latitude, String longitude) {
		HashMap<String,String> item2 = new HashMap<String,String>();
		item2.put( "ident", ident );
		item2.put( "name", name );
		item2.put( "distance", distance );
		item2.put( "description", description );
		item2.put( "latitude", latitude );
		item2.put( "longitude", longitude );
		return item2;
	}

    /**
     * Runs on the worker thread from updateDataFull, with listFull already cleared and locked by
     * the caller. Both file formats add to aList and listFull with the same ident, then both lists
     * are sorted by the stored filter and aList is turned into products on the UI thread.
     */
    void reloadData() throws IOException {
    
    SharedPreferences getPrefs = getActivity().getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
      
	// Shadows the filePath field; the path always comes from preferences, where onActivityResult
	// wrote it. An unset path is empty, which opens no file and leaves the list empty.
	String filePath=getPrefs.getString("filePath", "");  
	int filter=getPrefs.getInt("filter", 0);
	
	ArrayList<Map<String, String>> aList = new ArrayList<Map<String, String>>();
	
	ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
	
	getResources();
    
    // When the permission is missing a request is made, but this load does not wait for the
    // answer; the block below runs only if the permission is already held, so a grant takes effect
    // on a later reload.
    if (ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // No explanation is shown and the permission is not requested again.

        } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }
    
    // Everything to the end of the method, including the refill of products, sits inside this
    // check.
    if (ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
    	
	File file=new File(filePath);
	
	 // The extension is whatever follows the last dot and must be exactly "kml"; for example
	 // "/x/pts.KML" or "/x/pts.csv" is read as text. A path made only of dots splits into no parts
	 // and reads nothing.
	 String[] parts = filePath.split("\\.");
	 
	if(parts.length>0)
	{
	if (parts[parts.length-1].equals("kml")) {
	
	
	try  
	{  
		
	XmlPullParserFactory pullParserFactory;  
	pullParserFactory = XmlPullParserFactory.newInstance();  
	XmlPullParser parser = pullParserFactory.newPullParser();  
	InputStream in_s=  new FileInputStream(file);  
	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	parser.setInput(in_s, null);
	int i=0;
	// The cap counts per load, not across reloads.
	pozycja=0;
	
	int eventType=parser.getEventType();
	     while (eventType != XmlPullParser.END_DOCUMENT)
	     {
	         // A new placemark clears the previous one's values, so a placemark without a name or
	         // description gets empty strings rather than the last one's.
	         if(eventType == XmlPullParser.START_TAG && parser.getName().equals("Placemark")) {
	        	 Placemark=true;
	        	 point_description="";
	        	 point_name="";
	        	 point_coordinates="";
	         } else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("Placemark")) {
	        	 Placemark=false;
	   
	        	
	        	 // KML coordinates are longitude,latitude with an optional altitude, so arr[1] is
	        	 // passed as latitude and arr[0] as longitude.
	        	 String[] arr = point_coordinates.split(",");
	        	 utils liczenie=new utils();
	        	 double distance=liczenie.getDistance(AntennaLatitude, AntennaLongitude, Double.parseDouble(arr[1]), Double.parseDouble(arr[0]));
	        	 	 
	        	 // The cap is checked before the range test, so it triggers at the first placemark
	        	 // after licznik points were listed, in range or not: with licznik 5, the sixth
	        	 // closing placemark shows the toast and ends the loop.
	        	 if(pozycja>=licznik && limit==true) {
	        		 	// Posted to the UI thread because this runs on the worker thread.
	        		 	getActivity().runOnUiThread(new Runnable(){public void run() {
	       	          	Toast.makeText(getActivity(), R.string.limitReached,Toast.LENGTH_LONG).show();
	       	          	}});
	        		 	break;
	        	 }
	        	 
		         //insert value into listfull
	        	if(distance<=distanceMax) {
		        	// Only listed points take an ident, so idents run 0, 1, 2 in listing order
		        	// with no gaps for skipped ones.
		        	aList.add(putData(point_name, distance + "", i + ""));
		        	listFull.add(putDataFull(i + "", point_name, distance+"",point_description,arr[0],arr[1]));	
		        	pozycja++;
		        	i++;
                } 
	         } else if(eventType == XmlPullParser.START_TAG && parser.getName().equals("Point")) {
	        	 
	        	 Point=true;
	        	 
	         } else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("Point")) {
	        	 Point=false;
	       
			}
	         
	        	 
	        	 // Child elements are tracked only inside a placemark, so a name or description
	        	 // elsewhere, such as the document's own, is ignored.
	        	 if(Placemark) {
	        	 
	        	 if(eventType == XmlPullParser.START_TAG && parser.getName().equals("description"))  {
	        		 
	        		 description=true;
	        		 
	        	 }	 else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("description")) {
	        		 
	        		 description=false;       		  
	        	 } else if(eventType == XmlPullParser.START_TAG && parser.getName().equals("name")) {
	        		 
	        		
	        		 name=true;

	        	 }	 else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("name")) {	        		 
	        		 name=false;
	        		 
	        	 } else if(eventType == XmlPullParser.START_TAG && parser.getName().equals("coordinates")) {
	        		 
	        		 coordinates=true;
	        	 }	 else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("coordinates")) {
	        		 
	        		 coordinates=false;        
		         }
	        	 
	        	 // Text is kept only while inside name, description or coordinates, checked in
	        	 // that order.
	        	 if (eventType == XmlPullParser.TEXT) {
	        			if(name) {
	        				point_name=parser.getText();
	        			} else if(description) {
	        				point_description=parser.getText();
	        			}else if(coordinates) {	        				
		                	 point_coordinates=parser.getText();	                	 
	        			}
	        	
			}
	        	 
	        	 }
	        
	  
	         eventType = parser.next();
	     }

	// Also reached after the cap's break, which leaves the loop but not the method.
	in_s.close();
		}  
		catch (XmlPullParserException e)  
		{  
		e.printStackTrace();  
		}catch (IOException | RuntimeException e)  
		{  
		// A placemark without coordinates, or with malformed ones, ends the read; the points
		// before it stay listed.
		e.printStackTrace();  
		}  
	}
	 else {
		try {      
			  
			  // Each line after the first is latitude;longitude;name with an optional
			  // ;description. A coordinate that is not a number, or a listed line with fewer than
			  // three fields, throws, and the catch below ends the read silently, keeping the
			  // lines before it.
			  FileInputStream fis = new FileInputStream(file);
			  BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			  
			  String line;
			  pozycja=0;
			  
			  int licznik_wierszy = 0;
			  int licznik_pozycji = 0;
			  
			   while ((line = reader.readLine()) != null)
			   {			   
			   // the first line is a header
			   if(licznik_wierszy>0) {
			   String[] arr = line.split(";"); 
			   utils liczenie=new utils();
			   
			   // Here arr[0] is passed as latitude and arr[1] as longitude, the reverse of the KML
			   // order.
			   double distance=liczenie.getDistance(AntennaLatitude, AntennaLongitude, Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
			   
			   // Same cap rule as the KML branch, checked on each data line.
			   if(pozycja>=licznik && limit==true) {
					
        		 	getActivity().runOnUiThread(new Runnable(){public void run() {
       	          	Toast.makeText(getActivity(), R.string.limitReached,Toast.LENGTH_LONG).show();
       	          	}});
        		 	break;
					
				} else if(distance<=distanceMax)
			   	   {
				
				if(arr.length>=4) {
			   // The display label carries HTML markup, such as "<b>Tower</b><br>Hill", while
			   // listFull keeps the plain name, so a name sort compares these labels in aList.
			   aList.add(putData("<b>" + arr[2] + "</b><br>" + arr[3] + "", distance + "", licznik_pozycji + ""));			   
			   listFull.add(putDataFull(licznik_pozycji + "", arr[2], distance+"",arr[3],arr[1],arr[0]));
                                                                   pozycja++;
			   licznik_pozycji++;
				} else {
					aList.add(putData("<b>" + arr[2] + "</b>", distance + "", licznik_pozycji + ""));			   
				   listFull.add(putDataFull(licznik_pozycji + "", arr[2], distance+"","",arr[1],arr[0]));
                                                                   pozycja++;
				   licznik_pozycji++;
				}
			   	   } 
			   }
			      
			   // Counts every line, header included, so only the first line is skipped.
			   licznik_wierszy++;

			   }
			   fis.close();
			   
			  } 
		catch (Exception e) {
			  
			  }
		
			   }
		}
	// Filter 2 orders by parsed distance, nearest first; filter 1 orders by name; any other value
	// keeps file order. Only aList's order reaches the screen, and taps find listFull entries by
	// ident, so listFull's order does not affect them.
	if(filter==2) {
        Collections.sort(aList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(final Map<String, String> map1, final Map<String, String> map2)
            {
                final Double distance1 = Double.parseDouble(map1.get("distance"));
                final Double distance2 = Double.parseDouble(map2.get("distance"));

                return Double.compare(distance1, distance2);
            }
        });
        
         Collections.sort(listFull, new Comparator<Map<String, String>>() {
            @Override
            public int compare(final Map<String, String> map1, final Map<String, String> map2)
            {
                final Double distance1 = Double.parseDouble(map1.get("distance"));
                final Double distance2 = Double.parseDouble(map2.get("distance"));

                return Double.compare(distance1, distance2);
            }
        });
         
    	 } else if(filter==1) {
    		 
    		 Collections.sort(aList, new Comparator<Map<String, String>>() {
	            @Override
	            public int compare(final Map<String, String> map1, final Map<String, String> map2)
	            {
	                final String name1 = map1.get("name");
	                final String name2 = map2.get("name");

	                // Case-sensitive String.compareTo: uppercase sorts before lowercase, so "Zeta"
	                // comes before "alpha".
	                return name1.compareTo(name2);
	            }
	        });

                    Collections.sort(listFull, new Comparator<Map<String, String>>() {
           @Override
           public int compare(final Map<String, String> map1, final Map<String, String> map2)
           {
              final String name1 = map1.get("name");
              final String name2 = map2.get("name");

              return name1.compareTo(name2);
          }
       });
    	   
       }
 
	
    // The adapter's list is refilled and notified on the UI thread, where the list reads it; this
    // also re-enables the list that was disabled while loading.
    getActivity().runOnUiThread(new Runnable(){public void run() {
	 if(products.size()>0)
     	products.clear();
    
    for(int i=0;i<aList.size();i++) 
    {
    // Distance is shown to one decimal with the locale's decimal mark; for example, 12.345 becomes
    // 12.3 km.
    products.add(new ListFileAdapter.Product(aList.get(i).get("name"),String.format("%.1f km", Double.parseDouble(aList.get(i).get("distance"))),aList.get(i).get("ident")));
    }   

  	  boxAdapter.notifyDataSetChanged();
  	  listview.setEnabled(true);
	}});
    
    
                } 
    
    }
     
/**
 * Connected in onStart and disconnected in onStop for app indexing.
 */
private GoogleApiClient client;

/**
 * Builds a fresh view action on each call; onStart and onStop each pass their own to start and
 * end.
 */
public Action getIndexApiAction() {
    Thing object = new Thing.Builder()
        .setName("fromFile Page")
        .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
        .build();
    return new Action.Builder("http://schema.org/ViewAction")
        .setObject(object)
        .setActionStatus("http://schema.org/CompletedActionStatus")
        .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connect comes before start here, and end comes before disconnect in onStop, so each
        // index call is made on a connected client.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		switch (item.getItemId()) {
		// Opens the system chooser with request code 1, which onActivityResult answers.
		case R.id.selectFile:
			
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        intent.setType("*/*");
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	        startActivityForResult(Intent.createChooser(intent, "Open file"), 1);

			return true;
		case R.id.asFile:
			SharedPreferences.Editor settings = getActivity().getSharedPreferences("settings",
					android.content.Context.MODE_PRIVATE).edit();
			// Filter codes are 0 for file order, 2 for distance and 1 for name; each choice is
			// committed before the reload so that reloadData reads the new value.
			settings.putInt("filter", 0);
			settings.commit();
			updateDataFull();
			return true;
		case R.id.asDistance:
			SharedPreferences.Editor settingsD = getActivity().getSharedPreferences("settings",
					android.content.Context.MODE_PRIVATE).edit();
			settingsD.putInt("filter", 2);
			settingsD.commit();
			updateDataFull();
			return true;
		case R.id.asABC:
			SharedPreferences.Editor settingsA = getActivity().getSharedPreferences("settings",
					android.content.Context.MODE_PRIVATE).edit();
			settingsA.putInt("filter", 1);
			settingsA.commit();
			updateDataFull();
			return true;
		default:

		}
		// Items not handled above, including the default case, go to the superclass.
		return super.onOptionsItemSelected(item);
	}


@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only a successful pick for request 1 changes anything; a cancel keeps the old path.
	switch (requestCode) {
	case 1:
		switch (resultCode) {
		case Activity.RESULT_OK:

			Uri pathHolder = data.getData();
			pathHolder.getPath();
			// Turns the content URI into a file path for FileInputStream in reloadData. No reload
			// starts here; the next one, such as onResume's when the chooser closes, reads the new
			// path from preferences.
			filePath=utils.getPath(getActivity(), pathHolder);
			
			SharedPreferences.Editor settings = getActivity().getSharedPreferences("settings",
					android.content.Context.MODE_PRIVATE).edit();
			settings.putString("filePath", filePath);
			settings.commit();

			break;
		}
		break;
	}
	
	
}

/**
 * Reads the whole stream in 1024-byte chunks and decodes it with the platform charset; an
 * IOException is swallowed and whatever was read so far is returned.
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
 * Uses the looper of the thread that creates the fragment; any message dismisses the progress
 * dialog.
 */
private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
        dismissProgressDialog();
    }
};

/**
 * Every reload goes through here: from onResume, the update button and the sort menu items.
 */
void updateDataFull() {
	
	new Thread(new Runnable() {
		public void run() {	
			
			// Runs off the UI thread. The value applies to this reload only and is not written to
			// preferences; a field that holds no whole number keeps the range used before.
			try {
				distanceMax=Integer.parseInt(maximumRange.getText().toString());
			} catch (NumberFormatException e) {
			}

			// Posted before the finishing post below, so the dialog is shown before the message
			// that dismisses it is sent.
			getActivity().runOnUiThread(new Runnable(){public void run() {
       	showProgressDialog();
       	listview.setEnabled(false);
       	}});
       // Cleared first so the click lookup never matches entries from an earlier reload.
       // Overlapping reloads (resume and the update button) take turns, so neither adds its
       // entries to the other's.
       synchronized (listFull) {
       if(listFull.size()>0) {
       	listFull.clear();    
       	
       }
       try {
		reloadData();
	       } catch (IOException e1) {
		e1.printStackTrace();
	}
       }
       
       // Reached after reloadData returns or fails with an IOException; the message goes to
       // mHandler, which closes the dialog.
       getActivity().runOnUiThread(new Runnable() {
           @Override
           public void run() {
               mHandler.sendEmptyMessage(0);

           }
       });
       
		}
	}).start();
}

private void showProgressDialog() {
    // Each call makes a new dialog and replaces the field, so dismissProgressDialog closes the
    // most recent one.
    progressDialog = new ProgressDialog(getActivity());

    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    
    progressDialog.setMessage(getString(R.string.searching));
    progressDialog.show();
}

private void dismissProgressDialog() {
    // Null until the first reload has shown a dialog.
    if (progressDialog != null) {
        progressDialog.dismiss();
    }
}

@Override
public void onResume() { // reset the entry counter and reload the list
    super.onResume();
    pozycja=0;
    updateDataFull();
    
}

}
