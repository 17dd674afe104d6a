/*
 * Dialog that writes sector rows to a semicolon-separated .csv in AntennaPointer/sectors on
 * external storage. A button click hides the keyboard, shows a wait label and runs export_sectors
 * on a new thread. That method leaves the written file's name in file_name, or null after an
 * IOException. The thread then passes file_name to the target fragment's onActivityResult and
 * dismisses the dialog.
 */
package com.cytelin.antennapointer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class fragment_export_sectors extends DialogFragment {
	databaseSector myDb;
	Button export;
	EditText filename;
	int show;
	/**
	 * Shared by the export and the result report on the worker thread: the name of the written
	 * file, or null after a failure.
	 */
	String file_name;
	CheckBox export_only_active;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_export_sectors, container, true);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		myDb = new databaseSector(getActivity());
		filename = (EditText) view.findViewById(R.id.filename);
		export = (Button) view.findViewById(R.id.export);
		export_only_active = (CheckBox) view.findViewById(R.id.export_only_visible_sectors);

		export.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Hide the soft keyboard
						InputMethodManager inputManager = (InputMethodManager)
								getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
						inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

						export.setText(getString(R.string.export_wait));
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								export_sectors ();
								Intent data = new Intent().putExtra("file_name", file_name); 
								// A failed export has no file name and is not reported as done.
								getTargetFragment().onActivityResult(getTargetRequestCode(), file_name != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
								dismiss();
							}
						});
						thread.start();
					}
				}                
				);
		return view;
	}

	void export_sectors () {
		String fName = filename.getText().toString().trim();
		try
		{
			// File.mkdir creates one level only, so AntennaPointer must exist before its sectors
			// subfolder is made.
			if (!(new File(Environment.getExternalStorageDirectory() + "/" + "AntennaPointer").isDirectory())) {
				String root = Environment.getExternalStorageDirectory().toString();
				File myDir = new File(root + "/AntennaPointer");
				myDir.mkdir();
			}
			File baseDir = new File(Environment.getExternalStorageDirectory() + "/" + 
					"AntennaPointer" + "/" + "sectors");
			if (!(baseDir.isDirectory())) {
				String root = Environment.getExternalStorageDirectory().toString();
				File myDir = new File(root + "/AntennaPointer" + "/" + "sectors");
				myDir.mkdir();
			}
			File XLS = new File(baseDir, fName + ".csv");
			// Set before the existence check, and set again below to the name of the file actually
			// opened.
			file_name = XLS.getName();
			// An existing export is kept. The new file gets "_yyyy.MM.dd HH-mm-ss" before ".csv";
			// storage takes no colons in a name.
			if (XLS.exists()) {
				SimpleDateFormat DateFor = new SimpleDateFormat("yyyy.MM.dd HH-mm-ss");
				String stringDate = DateFor.format(Calendar.getInstance().getTime());
				XLS = new File(baseDir, fName + "_" + stringDate + ".csv");
			}

			Cursor res;
			// Unchecked exports every row; checked exports only rows whose SHOW is 1, through
			// databaseSector.getVisible.
			if (!export_only_active.isChecked()) {
				res = myDb.getAllData();
			} else {
				res = myDb.getVisible();
			}

			// Append mode: if a file with this name exists, the rows are added after its content.
			FileWriter fileWriter = new FileWriter(XLS, true);
			file_name = XLS.getName();
			//Add UTF-8 BOM sign
			fileWriter.write(65279);
			while(res.moveToNext()) {
				// Cursor columns follow the table order, so index 5 is SECTORS and index 6 is
				// SECTORSOUT.
				String sectors = res.getString(5);
				// Line breaks become "|~|" so each sector row stays on one CSV line; "a\nb" is
				// written as "a|~|b".
				sectors = sectors.replace("\n", "|~|");
				String sectorsout = res.getString(6);
				// Semicolons become "|" so they do not split the field; "10;20" is written as
				// "10|20".
				sectorsout = sectorsout.replace(";", "|");
				// Writes nine fields: latitude and longitude with six decimals, address,
				// description, the two sector texts, the two colours and SHOW, ending in CRLF. ID
				// is not written.
				String newLine = String.format("%.6f", res.getDouble(1)) + ";" +
						String.format("%.6f", res.getDouble(2)) + ";" +
						res.getString(3) + ";" +
						res.getString(4) + ";" +
						sectors + ";" +
						sectorsout + ";" +
						res.getInt(7) + ";" +
						res.getInt(8) + ";" +
						res.getInt(9) + "\r\n";
				fileWriter.write(newLine);
			}
			fileWriter.close();
			res.close();
		}
		catch(IOException e)
		{
			// On failure no file name is left, so the export is not reported as done.
			e.printStackTrace();
			file_name = null;
		}
	}
}
