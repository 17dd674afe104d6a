/*
 * Lists the stored markers with selection checkboxes. The user can toggle one marker or all of
 * them, edit or delete one through the context menu, and open the add, export and import dialogs
 * from the options menu. Each dialog gets this fragment as its target with one of three request
 * codes, and onActivityResult reloads the list and shows a Snackbar. Every change goes through
 * dbToListView, which rebuilds products and the two index maps from a fresh cursor, followed by
 * notifyDataSetChanged on the UI thread. The database helper is opened in onCreateView and closed
 * by the OK button or onDestroy.
 */
package com.cytelin.antennapointer;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

public class fragment_marker extends Fragment  {
    View view;
    ListAdapter boxAdapter;
    databaseMarker myDb;
    
    /**
     * Backing list shared with boxAdapter; it is only cleared and refilled in place, so the
     * adapter keeps seeing the same list object.
     */
    ArrayList<ListAdapter.Product> products = new ArrayList<ListAdapter.Product>();
    ListView mainListView;
    /**
     * Passed to setTargetFragment when a dialog opens and matched again in onActivityResult.
     */
    static final public int ADD_MARKER = 1;
    static final public int EXPORT_MARKERS = 2;
    static final public int IMPORT_MARKERS = 3;
    final static public int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
    /**
     * wpisy maps a row id to its list position and wpisy_abarot maps a position back to the id.
     * Both are rebuilt in the same pass as products, so a ListView position from a menu maps to
     * the row it displays.
     */
    HashMap<String, Integer> wpisy = new HashMap<String, Integer>();
    HashMap<Integer, String> wpisy_abarot = new HashMap<Integer, String>();
    TextView limitReached;
    CheckBox show_all;
    Button ok;
    /**
     * When set, dbToListView shows the limit message once more than three markers are listed.
     */
    Boolean limit_function = false;
    
    public fragment_marker() {
        // Required empty public constructor
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // The flag depends only on whether the app name resource equals this fixed name.
        if (getString(R.string.app_name).equals("Antenna Pointer")) {
            limit_function = true;
        } else {
            limit_function = false;
        }
    
    }
    
    @Override public void onPause() {
        super.onPause();
    
    }
    
    @Override public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // myDb is assigned only in onCreateView, which may not have run before the fragment is
        // destroyed.
        if (myDb != null)
            myDb.close();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_marker, container, false);
        
        getActivity().setTitle(getString(R.string.select_markers));
        myDb = new databaseMarker(getActivity());
        
        
        mainListView = (ListView)view.findViewById( R.id.listview);
        registerForContextMenu(mainListView);
        
        show_all = (CheckBox)view.findViewById(R.id.select_all);
        ok = (Button) view.findViewById(R.id.ok);
        
        limitReached = (TextView) view.findViewById(R.id.limit_markers);
        limitReached.setVisibility(View.GONE);
    
        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write permission is requested only when it is missing and no rationale is due; when a
        // rationale is due, nothing is requested.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    
        show_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                // Select-all writes to the database on a worker thread. The list is rebuilt and the
                // adapter refreshed on the UI thread, where the ListView reads it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        
          
                         // The checkbox's new state is applied to every row, so ticking selects
                         // all markers and unticking clears all of them.
                         myDb.changeAllSelected(show_all.isChecked());
      
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dbToListView();
                                boxAdapter.notifyDataSetChanged();
                            }
                        });
        
                    }
                }).start();
                
            }
        });
        
        // The adapter is built over the still-empty products list; dbToListView fills it later in
        // this method.
        boxAdapter = new ListAdapter(getActivity(), products);
        
        registerForContextMenu(mainListView);
        
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
    
                // The new flag is the opposite of the row's current box, 0 for a checked row and 1
                // for an unchecked one, and the reload that follows shows the stored value.
                if (Boolean.valueOf(products.get(position).box)) {
                    myDb.changeSelected(products.get(position).id.toString(), 0);
                } else {
                    myDb.changeSelected(products.get(position).id.toString(), 1);
                }
                dbToListView();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boxAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        
        mainListView.setAdapter(boxAdapter);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDb.close();
                getActivity().getFragmentManager().popBackStack();
          
            }
        });

        dbToListView();
        
        
        return view;
    }

    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 0 and 1 are set, but onContextItemSelected tells the items apart by their
        // titles.
        menu.setHeaderTitle("menu");
        menu.add(0, 0, 0, getString(R.string.edit));
        menu.add(0, 1, 1, getString(R.string.delete));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      
        if (item.toString().equals(getString(R.string.delete))) {
            // info.position is the clicked list position, turned into the row id through
            // wpisy_abarot.
            myDb.deleteData(wpisy_abarot.get(info.position));
            dbToListView();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boxAdapter.notifyDataSetChanged();
                }
            });
            
            
        } else if (item.toString().equals(getString(R.string.edit))) {
    
            DialogFragment f = new fragment_addMarker();
            Bundle bundle = new Bundle();
            // Mode 2 with an ID means edit and mode 1 without one means add; the dialog sends the
            // mode back, and onActivityResult uses it to pick the Snackbar text.
            bundle.putInt("mode", 2);
            bundle.putString("ID", wpisy_abarot.get(info.position)  );
            f.setArguments(bundle);
           
            f.setTargetFragment(fragment_marker.this , ADD_MARKER);
            f.show(getFragmentManager().beginTransaction(), "AddMarker");
    
        }
      
        
        // Returns true for any item, so the selection is consumed even when neither title matches.
        return true;
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_marker, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.add_marker:
                DialogFragment f = new fragment_addMarker();
                Bundle bundle = new Bundle();
                bundle.putInt("mode", 1);
                f.setArguments(bundle);
                f.setTargetFragment(fragment_marker.this , ADD_MARKER);
                f.show(getFragmentManager().beginTransaction(), "AddMarker");
                return true;
         
            case R.id.export_markers:
                DialogFragment f1 = new fragment_export_markers();
                f1.setTargetFragment(fragment_marker.this , EXPORT_MARKERS);
                f1.show(getFragmentManager().beginTransaction(), "ExportMarkers");
                return true;
            case R.id.import_markers:
                DialogFragment f2 = new fragment_import_markers();
                f2.setTargetFragment(fragment_marker.this , IMPORT_MARKERS);
                f2.show(getFragmentManager().beginTransaction(), "ImportMarkers");
                return true;
            
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK answers do anything; any other result leaves the list unchanged.
        switch (requestCode) {
            case ADD_MARKER:
                if (resultCode == Activity.RESULT_OK) {
                    // The add/edit answer must carry an Intent with a "mode" extra; a mode other
                    // than 1 or 2 reloads the list but shows no Snackbar.
                    Bundle extras = data.getExtras();
                    int mode = extras.getInt("mode");
                    dbToListView();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boxAdapter.notifyDataSetChanged();
                        }
                    });
                    
                    if (mode == 1) {
                        Snackbar.make(getView(), getString(R.string.markers_added), Snackbar.LENGTH_SHORT).show();
                    } else if (mode == 2) {
                        Snackbar.make(getView(), getString(R.string.marker_updated), Snackbar.LENGTH_SHORT).show();
                    }
                    
         
                }
                break;
            
            case EXPORT_MARKERS:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // The export dialog reports the name of the written file, which the Snackbar
                    // shows.
                    String file_name = extras.getString("file_name");

                    Snackbar.make(getView(), getString(R.string.exportOK) + ": " + file_name, Snackbar.LENGTH_SHORT).show();
                    dbToListView();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boxAdapter.notifyDataSetChanged();
                        }
                    });

                    
                }
                
                break;
            
     
            
            case IMPORT_MARKERS:
                if (resultCode == Activity.RESULT_OK) {
                    
                    dbToListView();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boxAdapter.notifyDataSetChanged();
                        }
                    });

                    Snackbar.make(getView(), getString(R.string.markers_imported), Snackbar.LENGTH_SHORT).show();
                    
                }
                
                break;

            
        }
    }
    
    
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        switch(permsRequestCode){
           
          case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                }
            
        }
    }
    
    
    
    /**
     * Rebuilds products, wpisy and wpisy_abarot from getAllData, in cursor order. Column 0 is the
     * row id, columns 3 and 4 are the two text values shown, column 5 is a hue and column 6 is the
     * selected flag. The limit message is hidden first and shown again only for an empty result or
     * when the limit applies.
     */
    void dbToListView() {
        wpisy.clear();
    
        // runOnUiThread runs the change at once on the UI thread and queues it from any other
        // thread, so the view is only touched on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                limitReached.setVisibility(View.GONE);
            }
        });
    
        wpisy_abarot.clear();
        if (products.size() > 0) {
            products.clear();
        }
        
        Cursor res = myDb.getAllData();
        // An empty cursor shows the no-markers text; the loop below then adds nothing.
        if (res.getCount() == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  limitReached.setText(getString(R.string.noMarkersFound));
                  limitReached.setVisibility(View.VISIBLE);
                }
            });
            
        }
        
        int i=0;
        boolean zaznaczony = false;
        while (res.moveToNext()) {
            // Only the value 1 counts as selected; any other value leaves the box unticked.
            if (res.getInt(6) == 1) {
                zaznaczony = true;
            } else {
                zaznaczony = false;
            }
            // Passed to HSLToColor as hue, saturation 1 and lightness 0.5, giving a fully
            // saturated colour; hue 120 gives pure green.
            float[] hsv_color = new float[]{res.getInt(5), 1, 0.5f};
            products.add(new ListAdapter.Product(res.getString(3), res.getString(4), ColorUtils.HSLToColor(hsv_color), zaznaczony, res.getString(0)));
            
            // i is the row's position in products, so both maps line up with what the list shows.
            wpisy.put(res.getString(0), i);
            wpisy_abarot.put(i, res.getString(0));
            i++;
            
        }
        
        // With four or more rows the message appears, but every row is still listed; with three or
        // fewer it stays hidden from the reset at the top.
        if ((i > 3) && (limit_function == true)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    limitReached.setText(getText(R.string.limitReachedMarker));
                    limitReached.setVisibility(View.VISIBLE);
                }
            });
        }
        
        // The cursor is closed only after every row has been copied into products.
        res.close();
    }
    
    
    
}
