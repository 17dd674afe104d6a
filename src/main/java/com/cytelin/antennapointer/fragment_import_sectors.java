/*
 * Lets the user pick a file through the system chooser and then loads its semicolon-separated rows
 * into the sector database. A successful pick stores a path in `file` through onActivityResult
 * with request code 1. The import button then runs import_sectors on a new thread, reports
 * RESULT_OK to the target fragment and dismisses the dialog. The static myDb is recreated on each
 * onCreateView, and the static imported flag is raised once a row with enough fields reaches
 * parsing.
 */
package com.cytelin.antennapointer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class fragment_import_sectors extends DialogFragment {

    /**
     * Path of the chosen file, set only by a successful pick; import_sectors does nothing unless
     * it names an existing file.
     */
    String file = "";
    
    /**
     * Static, so it is shared by every instance and reassigned on each onCreateView.
     */
    static databaseSector myDb;
    
    Button select_file;
    TextView filename;
    Button import_markers;
    CheckBox deleteExistingMarkers;
    List<String> wpisy = new ArrayList<String>();
    /**
     * Set true before the numeric fields are parsed, so a row whose numbers then fail still raises
     * it.
     */
    static boolean imported = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_import_sectors, container, true);
        // DialogFragment installs the content view only after onCreateView returns, so requesting
        // the no-title feature here still comes before the content is set, as requestFeature
        // requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        myDb = new databaseSector(getActivity());
        
        filename = (TextView) rootView.findViewById(R.id.selectedFile);
        import_markers = (Button) rootView.findViewById(R.id.importMarkers);
        select_file = (Button) rootView.findViewById(R.id.select_file);
        deleteExistingMarkers = (CheckBox)rootView.findViewById(R.id.deleteMarkers);
        
        select_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // let the user select a file
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted; the content is only checked when import_sectors reads
                // it, and CATEGORY_OPENABLE limits the results to URIs that can be opened as
                // streams.
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                Intent chooser = Intent.createChooser(intent, "Open file");
                // Request code 1 is the one onActivityResult matches.
                startActivityForResult(chooser, 1);
                
            }
        });
        
        import_markers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes before the worker thread starts, so it shows while the import
                // runs.
                import_markers.setText(getString(R.string.export_wait));
                // File and database work runs off the UI thread. The target then gets RESULT_OK
                // whether or not any row was stored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        import_sectors();
                        Intent mIntent = new Intent()
                                .putExtra("test", "ok");
                        // Needs a target fragment set by the caller with setTargetFragment before
                        // show.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, mIntent);
                        dismiss();
                    }
                }).start();

            }
        });
        
        return rootView;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == getActivity().RESULT_OK) {
                Uri selectedfile = data.getData(); //The uri with the location of the file
                // The resolved path is both shown to the user and kept in `file` for
                // import_sectors.
                file = utils.getPath(getActivity(), selectedfile);
                filename.setText(file);
            }
            
        }
        
    }
    
    
    /**
     * Reads `file` as UTF-8 CSV with ';' as separator. Fields 0 and 1 are latitude and longitude,
     * 2 to 5 are text, and 6 to 8 are integers, all passed to insertData. For example, the row
     * 52,1;21,0;A;B;x|~|y;1|2;3;4;5 stores 52.1, 21.0, "A", "B", "x", newline, "y", then "1;2", 3,
     * 4 and 5.
     */
    void import_sectors() {
        File file_input = new File(file);
        
        
        // With the box ticked the table is emptied only when there is a file to import.
        if (deleteExistingMarkers.isChecked() && file_input.exists()) {
            myDb.deleteAll();
        }
        
        if (file_input.exists()) {
            String[] nextLine;
            try {
                CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(file_input), "UTF-8"), ';');
                
                while ((nextLine = reader.readNext()) != null) {
                    
                    // At least nine fields are needed; shorter rows are skipped and extra fields
                    // are ignored.
                    if (nextLine.length > 8) {
                        
                        // strip a byte order mark from the first field
                        if (!nextLine[0].isEmpty() && nextLine[0].toCharArray()[0] == '\uFEFF') {
                            nextLine[0] = nextLine[0].substring(1);
                        }
                        Double latitude, longitude;
                        // Decimal commas become points, so "52,1" parses as 52.1; the comma is not
                        // the field separator, so it survives into the field.
                        nextLine[0] = nextLine[0].replace(",", ".");
                        nextLine[1] = nextLine[1].replace(",", ".");
                        try {
                            String title = nextLine[2];
                            String description = nextLine[3];
                            String descr = nextLine[4];
                            descr = descr.replace("|~|", "\n");
                            String colors = nextLine[5];
                            // The file's separator is ';', so the value carries '|' in the file
                            // and gets ';' back here before storage.
                            colors = colors.replace("|", ";");
                            imported = true;
                            latitude = Double.parseDouble(nextLine[0].trim());
                            longitude = Double.parseDouble(nextLine[1].trim());
                            // Every number is parsed before insertData runs, so one bad number in
                            // a row skips that whole row without storing anything.
                            myDb.insertData(latitude, longitude, title, description, descr, colors, Integer.parseInt(nextLine[6].trim()), Integer.parseInt(nextLine[7].trim()), Integer.parseInt(nextLine[8].trim()));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }
}
