/*
 * Shows a dialog that imports user markers from a chosen .csv or .xlsx file into the
 * databaseMarker store. Picking a file comes back through onActivityResult, which records the path
 * and extension and, for CSV, shows the encoding spinner preselected by CharsetDetector. The
 * import button runs import_markers on a new thread. It may delete existing markers, then reads
 * rows of six columns (latitude, longitude, two texts and two integers) and inserts each one. It
 * then reports RESULT_OK to the target fragment if any row reached the insert step, otherwise
 * RESULT_CANCELED, and closes the dialog. The static imported flag is shared by import_markers and
 * the static readXLSXFile.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Okno importu punktow z pliku na liste markerow urzytkownika.
 */
public class fragment_import_markers extends DialogFragment {
    /**
     * Static so that the static readXLSXFile can insert through it. A new instance replaces it
     * each time the view is built.
     */
    static databaseMarker myDb;
    /**
     * Reset when an import starts and set whenever a row reaches the insert step. If the ';' pass
     * leaves it false, the CSV is read again with tab as separator.
     */
    static boolean imported;
    Button import_markers, select_file;
    TextView filename, charset;
    CheckBox deleteExistingMarkers;
    /**
     * Filesystem path of the chosen file, empty until a file is picked. In that case
     * File("").exists() is false and extension stays null, so no import branch runs.
     */
    String file = "";
    /**
     * Text after the last dot of the file name. It is compared case-sensitively with "csv" and
     * "xlsx", so "CSV" matches neither.
     */
    String extension;
    Spinner spinner;
    List<String> wpisy = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_import_markers, container, true);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //Inicjalizacja bazy danych
        myDb = new databaseMarker(getActivity());

        filename = (TextView) rootView.findViewById(R.id.selectedFile);
        import_markers = (Button) rootView.findViewById(R.id.importMarkers);
        select_file = (Button) rootView.findViewById(R.id.select_file);
        deleteExistingMarkers = (CheckBox) rootView.findViewById(R.id.deleteMarkers);
        charset = (TextView) rootView.findViewById(R.id.charset);
        spinner = (Spinner) rootView.findViewById(R.id.spinner);
        // The spinner's entries come from R.array.encode. onActivityResult selects them by index,
        // and the selected entry's text is the charset name passed to InputStreamReader.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.encode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The encoding controls stay hidden until a CSV file is picked.
        spinner.setVisibility(View.GONE);
        charset.setVisibility(View.GONE);

        select_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Wybor dowolnego pliku
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any MIME type is accepted; the file extension, not the type, picks the
                    // import path later.
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    Intent intent2 = Intent.createChooser(intent, "Open file");
                    // onActivityResult matches request code 1.
                    startActivityForResult(intent2, 1); //wynik obslugiwany w onActivityResult
                }
            }
        );


        import_markers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows a waiting text while the import runs off the UI thread.
                import_markers.setText(getString(R.string.export_wait));
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // import_markers runs on this worker thread and reads the checkbox and
                        // spinner from it. imported is read only after it returns.
                        import_markers();
                        Intent intent = new Intent()
                                .putExtra("test", "ok");
                        // A file that could not be read, or held no marker, is not reported as
                        // imported.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), imported ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
                        dismiss(); //zamkniecie okna
                    }
                });
                thread.start();
            }
        });

        return rootView;
    }

    /**
     * Obsluga zdarzenia wyboru pliku z ktorego maja zostac zaimportowane punkty.
     * Odczytywane jest rozszerzenie, na podstawie ktorego uruchamiane sa odpowiednie
     * akcje (procedury importu). Wybrane sa pokazywane odpowiednie opcje.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // utils.getPath turns the content URI into a filesystem path, which File and
                    // FileInputStream need later.
                    file = utils.getPath(getActivity(), uri);
                    filename.setText(file);
                    File fileS = new File(file); //stworzenie klasy File
                    String filename = fileS.getName();
                    // For example, "points.v2.csv" splits into {"points", "v2", "csv"} and yields
                    // "csv". A name with no dot yields the whole name, which matches neither type.
                    String[] splited = filename.split("\\."); //separowanie rozszerzenia
                    extension = splited[splited.length - 1];
                    if (extension.equals("xlsx")) {
                        // XLSX needs no encoding choice, so the charset controls are hidden again.
                        spinner.setVisibility(View.GONE);
                        charset.setVisibility(View.GONE);
                    } else if (extension.equals("csv")) {
                        spinner.setVisibility(View.VISIBLE);
                        charset.setVisibility(View.VISIBLE);
                        if (fileS.exists()) {
                            String[] detectedCharsets = new String[]{"UTF-8", "windows-1250", "windows-1251", "windows-1252",
                                    "windows-1253", "windows-1254", "windows-1255", "windows-1256", "windows-1257", "windows-1258",
                                    "UTF-16", "UTF-16BE", "UTF-16LE"};
                            // The switch below moves the spinner to the position of the detected
                            // name, so indexes 0 to 12 assume R.array.encode lists the names in
                            // this same order. A name outside these cases leaves the selection
                            // unchanged.
                            Charset detectedCharset = new CharsetDetector().detectCharset(fileS, detectedCharsets);
                            switch (detectedCharset.displayName()) {
                                case "UTF-8":
                                    spinner.setSelection(0);
                                    break;
                                case "windows-1250":
                                    spinner.setSelection(1);
                                    break;
                                case "windows-1251":
                                    spinner.setSelection(2);
                                    break;
                                case "windows-1252":
                                    spinner.setSelection(3);
                                    break;
                                case "windows-1253":
                                    spinner.setSelection(4);
                                    break;
                                case "windows-1254":
                                    spinner.setSelection(5);
                                    break;
                                case "windows-1255":
                                    spinner.setSelection(6);
                                    break;
                                case "windows-1256":
                                    spinner.setSelection(7);
                                    break;
                                case "windows-1257":
                                    spinner.setSelection(8);
                                    break;
                                case "windows-1258":
                                    spinner.setSelection(9);
                                    break;
                                case "UTF-16":
                                    spinner.setSelection(10);
                                    break;
                                case "UTF-16BE":
                                    spinner.setSelection(11);
                                    break;
                                case "UTF-16LE":
                                    spinner.setSelection(12);
                                    break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Import punktow z obsluga plikow xlsx i csv.
     */
    void import_markers() {
        File file_loc = new File(file); //zbudowanie obiektu klasy File ze sciezki
        imported = false;
        //Sprawdzenie czy markery maja zostac usuniete z aplikacji
        // They are deleted only when there is a file to import.
        if (deleteExistingMarkers.isChecked() && file_loc.exists()) myDb.deleteAll();

        // The literal comes first, so a null extension (no file picked) evaluates to false instead
        // of throwing.
        if("csv".equals(extension)){
            if (file_loc.exists()) { //sprawdzamy, czy plik istnieje
                //wykrywanie kodowania, rezultat nie jest dalej wykorzystywany
                String[] detectedCharsets = new String[] {"UTF-8", "UTF-16", "UTF-16LE", "UTF-16BE", "windows-1250",
                        "windows-1251", "windows-1252", "windows-1253", "windows-1254", "windows-1255", "windows-1256",
                        "windows-1257", "windows-1258"};
                Charset detectedCharset = new CharsetDetector().detectCharset(file_loc, detectedCharsets);
                String encodingWIN = null;
                if(detectedCharset!=null) encodingWIN = detectedCharset.displayName();

                //wczytanie danych w kodowaniu wybranym w spinnerze
                CSVReader reader;
                try {
                    // The charset name comes from the spinner, so the user can override the
                    // detected one. ';' is tried first as the separator.
                    reader = new CSVReader(new InputStreamReader(
                            new FileInputStream(file_loc), spinner.getSelectedItem().toString()),';');
                    String[] next_line;
                    while ((next_line = reader.readNext()) != null) {
                        // Only rows with at least six fields are read: latitude, longitude, two
                        // text fields and two integers. Shorter rows, such as blank lines, are
                        // skipped.
                        if(next_line.length>5) {
                            // usuniecie znacznika BOM
                            if (!next_line[0].isEmpty() && next_line[0].toCharArray()[0] == 0xfeff) {
                                next_line[0] = next_line[0].substring(1);
                            }
                            //zamiana przecinkow na kropki
                            next_line[0] = next_line[0].replace(",", ".");//lat
                            next_line[1] = next_line[1].replace(",", ".");//lon
                            try{
                                // Out-of-range integers are replaced, not rejected: field 4 must
                                // be 0 to 359 and field 5 must be 0 or 1, e.g. "400" becomes "0".
                                // A non-integer in either field throws NumberFormatException, and
                                // the whole row is skipped.
                                if (Integer.parseInt(next_line[4].trim()) > 359 || Integer.parseInt(next_line[4].trim()) < 0)
                                    next_line[4] = "0";
                                if (Integer.parseInt(next_line[5].trim()) > 1 || Integer.parseInt(next_line[5].trim()) < 0)
                                    next_line[5] = "0";

                                // The flag is set before the coordinates are parsed, so a row
                                // whose latitude or longitude fails to parse still counts and
                                // prevents the tab retry.
                                imported = true;
                                //zaimportowanie punktu do bazy danych
                                myDb.insertData(
                                        Double.parseDouble(next_line[0].trim()),
                                        Double.parseDouble(next_line[1].trim()),
                                        next_line[2],
                                        next_line[3],
                                        Integer.parseInt(next_line[4].trim()),
                                        Integer.parseInt(next_line[5].trim())
                                );
                            }
                            catch(NumberFormatException e){
                                //wrong line with numbers
                            }

                        }
                    }
                    reader.close();

                    // No row was counted with ';', so the same file is read again from the start
                    // with tab as the separator, under the same per-row rules.
                    if(!imported){ //wczesniej znak oddzielenia wartosci byl ";" - teraz sprobuj "\t"
                        reader = new CSVReader(new InputStreamReader(
                                new FileInputStream(file_loc), spinner.getSelectedItem().toString()), '\t');

                        while ((next_line = reader.readNext()) != null) {
                            if(next_line.length>5) {
                                // usuniecie znacznika BOM
                                if (!next_line[0].isEmpty() && next_line[0].toCharArray()[0] == 0xfeff) {
                                    next_line[0] = next_line[0].substring(1);
                                }
                                //zamiana przecinkow na kropki
                                next_line[0] = next_line[0].replace(",", ".");//lat
                                next_line[1] = next_line[1].replace(",", ".");//lon
                                try{
                                    if (Integer.parseInt(next_line[4].trim()) > 359 || Integer.parseInt(next_line[4].trim()) < 0)
                                        next_line[4] = "0";
                                    if (Integer.parseInt(next_line[5].trim()) > 1 || Integer.parseInt(next_line[5].trim()) < 0)
                                        next_line[5] = "0";

                                    imported = true;
                                    //zaimportowanie punktu do bazy danych
                                    myDb.insertData(
                                            Double.parseDouble(next_line[0].trim()),
                                            Double.parseDouble(next_line[1].trim()),
                                            next_line[2],
                                            next_line[3],
                                            Integer.parseInt(next_line[4].trim()),
                                            Integer.parseInt(next_line[5].trim())
                                    );
                                }
                                catch(NumberFormatException e){
                                    //wrong line with numbers
                                }

                            }
                        }
                        reader.close();
                    }

                } catch (IOException e1) {
                    // A read failure, or a charset name the platform does not support, is printed
                    // and ends the CSV import. imported keeps its value, so the result is
                    // RESULT_CANCELED if no row was counted.
                    e1.printStackTrace();
                }


            }
        }else if("xlsx".equals(extension)){
            try {
                // An IOException from opening or parsing the workbook is printed. Rows inserted
                // before it stay in the database.
                readXLSXFile(file_loc);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wczytanie wierzsza linii i iteracja po kolejnych wierszach pliku xlsx.
     * @param path
     * @throws IOException
     */
    public static void readXLSXFile(File path) throws IOException
    {
        FileInputStream ExcelFileToRead = new FileInputStream(path);
        XSSFWorkbook wb = new XSSFWorkbook(ExcelFileToRead);

        // Only the first sheet is read.
        XSSFSheet sheet = wb.getSheetAt(0);
        int rowsCount = sheet.getPhysicalNumberOfRows();

        FormulaEvaluator formulaEvaluator = wb.getCreationHelper().createFormulaEvaluator();
        // Row 0 is treated as a header and skipped, so a sheet needs at least two rows to import
        // anything. Rows are fetched by index from 1 up to the physical row count.
        if (rowsCount > 1) { //sprawdzenie czy jest wiecej niz jeden wiersz
            for(int i = 1; i < rowsCount; i++) {
                Row row = sheet.getRow(i); //i-taj linia
                // Missing rows, and rows with fewer than six physical cells, are skipped.
                if(row != null && row.getPhysicalNumberOfCells()>=6){ //sprawdzenie czy linia ma odpowiednia ilosc kolumn
                    // Each cell is evaluated, so a formula cell contributes its computed result,
                    // not its formula text.
                    CellValue value1 = formulaEvaluator.evaluate(row.getCell(0)); //wartosc z kolumny
                    CellValue value2 = formulaEvaluator.evaluate(row.getCell(1));
                    CellValue value3 = formulaEvaluator.evaluate(row.getCell(2));
                    CellValue value4 = formulaEvaluator.evaluate(row.getCell(3));
                    CellValue value5 = formulaEvaluator.evaluate(row.getCell(4));
                    CellValue value6 = formulaEvaluator.evaluate(row.getCell(5));
                    // A blank or missing cell evaluates to null: a blank name or description is
                    // imported as "", and a row without one of its numbers is skipped.
                    if (value1 == null || value2 == null || value5 == null || value6 == null)
                        continue;
                    imported = true;
                    //zaimportowanie punktu do bazy danych
                    myDb.insertData(
                            value1.getNumberValue(),
                            value2.getNumberValue(),
                            value3 == null ? "" : value3.getStringValue(),
                            value4 == null ? "" : value4.getStringValue(),
                            (int)value5.getNumberValue(),
                            (int)value6.getNumberValue()
                    );
                }
            }
        }

        // Prints the string and numeric cells of each row to standard output, one line per row;
        // cells of other types print nothing. This part does not affect the import.
        Iterator< Row > rowIterator = sheet.rowIterator();
        int row = 0;
        while (rowIterator.hasNext()) {
            // On the first pass only the counter advances, not the iterator, so every row is
            // printed, the header included.
            if(row>0) {
                XSSFRow row1 = (XSSFRow) rowIterator.next();
                // For each row, iterate through each columns
                Iterator<Cell> cellIterator = row1.cellIterator();
                while (cellIterator.hasNext()) {
                    XSSFCell cell = (XSSFCell) cellIterator.next();
                    if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                        System.out.print(cell.getStringCellValue() + " ");
                    } else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                        System.out.print(cell.getNumericCellValue() + " ");
                    }
                }
                System.out.println();
            }
            row++;
        }

    }
}
