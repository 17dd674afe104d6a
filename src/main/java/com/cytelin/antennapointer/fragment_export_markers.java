/*
 * Dialog that writes the rows of the marker database to a file in AntennaPointer/markers on
 * external storage, either as an .xlsx workbook built with Apache POI or as a semicolon-separated
 * .csv. A click on the button hides the keyboard, shows a wait label and runs export_markers on a
 * new thread. That method picks a file name that is not yet taken, reads all rows or only the
 * visible ones, and writes them. It leaves the written file's name in file_name, or null after an
 * IOException. The same thread then passes file_name to the target fragment's onActivityResult and
 * dismisses the dialog, so a target fragment must be set before the dialog is shown.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class fragment_export_markers extends DialogFragment {
	databaseMarker myDb;
	Button export;
	EditText filename;
	int show;
	/**
	 * Written by the worker thread and read by it when it reports the result: the name of the file
	 * actually written, or null after a failed export.
	 */
	String file_name;
	RadioGroup exportMode;
	RadioButton xlsx;
	RadioButton csv;
	CheckBox export_only_active;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_export_markers, container, true);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		myDb = new databaseMarker(getActivity());
		filename = (EditText) view.findViewById(R.id.filename);
		export = (Button) view.findViewById(R.id.export);
		export_only_active = (CheckBox) view.findViewById(R.id.export_only_visible_markers);
		exportMode = (RadioGroup) view.findViewById(R.id.RadioMode);
		xlsx = (RadioButton) view.findViewById(R.id.xlsx);
		csv = (RadioButton) view.findViewById(R.id.csv);

		// XLSX is the format selected when the dialog opens.
		xlsx.setChecked(true);
		csv.setChecked(false);

		export.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Hide the soft keyboard
						InputMethodManager inputManager = (InputMethodManager)
								getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
						inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

						export.setText(getString(R.string.export_wait));
						// The file and database work runs off the UI thread. The result callback
						// and dismiss run on this same thread once export_markers returns.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								export_markers ();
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

	void export_markers () {
		String fName = filename.getText().toString().trim();
		try
		{
			// File.mkdir creates one level only, so AntennaPointer is created before its markers
			// subfolder.
			if (!(new File(Environment.getExternalStorageDirectory() + "/" + "AntennaPointer").isDirectory())) {
				String root = Environment.getExternalStorageDirectory().toString();
				File myDir = new File(root + "/AntennaPointer");
				myDir.mkdir();
			}
			File baseDir = new File(Environment.getExternalStorageDirectory() + "/" + 
					"AntennaPointer" + "/" + "markers");
			if (!(baseDir.isDirectory())) {
				String root = Environment.getExternalStorageDirectory().toString();
				File myDir = new File(root + "/AntennaPointer" + "/" + "markers");
				myDir.mkdir();
			}
			File XLS = new File(baseDir, fName + ".csv");
			File XLSX = new File(baseDir, fName + ".xlsx");
			// Set here first, then replaced by the name of whichever format is actually written.
			file_name = XLS.getName();
			// An existing file is never overwritten. The suffix "_yyyy.MM.dd HH-mm-ss" is added
			// before the extension; storage takes no colons in a name.
			if (XLS.exists()) {
				SimpleDateFormat DateFor = new SimpleDateFormat("yyyy.MM.dd HH-mm-ss");
				String stringDate = DateFor.format(Calendar.getInstance().getTime());
				// For the base name towers with towers.csv present, the target becomes towers_
				// plus the current time in that pattern plus .csv. The .xlsx name is checked on
				// its own.
				XLS = new File(baseDir, fName + "_" + stringDate + ".csv");
			}
			if (XLSX.exists()) {
				SimpleDateFormat DateFor = new SimpleDateFormat("yyyy.MM.dd HH-mm-ss");
				String stringDate = DateFor.format(Calendar.getInstance().getTime());
				XLSX = new File(baseDir, fName + "_" + stringDate + ".xlsx");
			}

			Cursor res;
			// With the box unchecked every row is exported; with it checked, only the rows the
			// database reports as visible.
			if (!export_only_active.isChecked()) {
				res = myDb.getAllData();
			} else {
				res = myDb.getVisible();
			}
			int i = res.getCount();

			if (xlsx.isChecked()) {
				XSSFWorkbook workbook = new XSSFWorkbook();
				XSSFSheet sheet = workbook.createSheet("markers");
				XSSFRow header = sheet.createRow(0);
				header.createCell(0).setCellValue(getString(R.string.xls_Latitude));
				header.createCell(1).setCellValue(getString(R.string.xls_Longitude));
				header.createCell(2).setCellValue(getString(R.string.xls_name));
				header.createCell(3).setCellValue(getString(R.string.xls_description));
				header.createCell(4).setCellValue(getString(R.string.xls_marker_color));
				header.createCell(5).setCellValue(getString(R.string.xls_marker_visible));
				// Row 0 holds the headers, so data rows start at 1. The row count stored in i
				// above is overwritten here.
				i=1;
				while(res.moveToNext()) {
					XSSFRow entry = sheet.createRow(i);
					// Cursor columns 1 to 6 fill cells 0 to 5 in order, under the six headers;
					// column 0 is not exported.
					entry.createCell(0).setCellValue(res.getDouble(1));
					entry.createCell(1).setCellValue(res.getDouble(2));
					entry.createCell(2).setCellValue(res.getString(3));
					entry.createCell(3).setCellValue(res.getString(4));
					entry.createCell(4).setCellValue(res.getInt(5));
					entry.createCell(5).setCellValue(res.getInt(6));
					i++;
				}
				file_name = XLSX.getName();
				FileOutputStream outputStream = new FileOutputStream(XLSX);
				workbook.write(outputStream);
				outputStream.flush();
				outputStream.close();
			}else{
				// Opened in append mode, so if a file with this name exists, the rows go after its
				// current content.
				FileWriter fileWriter = new FileWriter(XLS, true);
				file_name = XLS.getName();
				//Add UTF-8 BOM sign
				fileWriter.write(65279);
				while(res.moveToNext()) {
					// Coordinates get six decimals, so 52.1 becomes 52.100000, with the decimal
					// mark of the default locale. Fields are separated by ";", each record ends in
					// CRLF, and no header row is written.
					String newLine = String.format("%.6f", res.getDouble(1)) + ";" +
							String.format("%.6f", res.getDouble(2)) + ";" +
							res.getString(3) + ";" +
							res.getString(4) + ";" +
							res.getInt(5) + ";" +
							res.getInt(6) + "\r\n";
					fileWriter.write(newLine);
				}
				fileWriter.close();
			}
			res.close();
		}
		catch(IOException e)
		{
			// Only IOException is caught. No file name is left, so the export is not reported as
			// done.
			e.printStackTrace();
			file_name = null;
		}
	}

}
