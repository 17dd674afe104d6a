/*
 * Exercises the markers screen end to end: adding a marker from a dialog with its own map, hiding
 * it from the list, editing and deleting it from the context menu, and writing and reading marker
 * files as CSV and XLSX. Each test starts the activity and opens the markers screen first. Results
 * are read from the marker table through databaseMarker, where column 1 holds the latitude, 3 the
 * name, 4 the description and 5 the hue. Exports, imports and list refreshes finish later, so the
 * tests poll with waitFor until the dialog is gone or the rows appear.
 */
package com.cytelin.antennapointer;

import static com.cytelin.antennapointer.MapJobsTest.dialog;
import static com.cytelin.antennapointer.MapJobsTest.idle;
import static com.cytelin.antennapointer.MapJobsTest.map;
import static com.cytelin.antennapointer.MapJobsTest.type;
import static com.cytelin.antennapointer.MapJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

/**
 * The markers screen: add, show or hide, export and import.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkersJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew before each test by openMarkers.
     */
    private MainActivity activity;
    /**
     * The markers screen; a test that reopens the screen must assign it again, or it keeps the old
     * fragment.
     */
    private fragment_marker markers;

    /**
     * Runs before each test, so every test begins on the markers screen of a freshly started
     * activity.
     */
    @Before
    public void openMarkers() {
        activity = MainActivityTest.start();
        shadowOf(activity).clickMenuItem(R.id.markers);
        markers = (fragment_marker) MainActivityTest.screen(activity);
    }

    /**
     * Opens a fresh cursor on all marker rows and moves it to the first one, so callers can read
     * that row at once. On an empty table the cursor stays before the first row.
     */
    private Cursor rows() {
        Cursor c = new databaseMarker(app).getAllData();
        c.moveToFirst();
        return c;
    }

    @Test
    public void aMarkerPlacedOnTheDialogsMapIsAddedAndToggled() {
        shadowOf(activity).clickMenuItem(R.id.add_marker);
        Fragment add = dialog(activity, "AddMarker");
        View v = add.getView();
        // nothing is saved before a marker is placed
        v.findViewById(R.id.add).performClick();
        assertEquals(0, new databaseMarker(app).getAllData().getCount());

        // the dialog starts at 0, south; a long press in the north makes the degrees typed next northern
        ((android.app.DialogFragment) add).getDialog().getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        idle();
        map(add).longClick(new LatLng(52.1, 21.1));
        v.findViewById(R.id.latitude_masked).requestFocus();
        ((TextView) v.findViewById(R.id.latitude_masked)).setText("520600");
        // 520600 is 52°06'00", or 52.1 in decimal. It is positive because the long press was in
        // the north.
        assertEquals("52.100000", ((TextView) v.findViewById(R.id.latitude)).getText().toString());
        // text that is no number yet is passed over
        v.findViewById(R.id.latitude).requestFocus();
        type(v, R.id.latitude, ".");
        type(v, R.id.latitude, "-.");
        v.findViewById(R.id.longitude).requestFocus();
        type(v, R.id.longitude, "-.");
        // the name is filled with the address of the pressed point
        assertEquals("Warszawa", ((TextView) v.findViewById(R.id.address)).getText().toString());
        type(v, R.id.address, "Mast");
        // A hue of 120, read back later from column 5.
        type(v, R.id.color_value, "120");
        v.findViewById(R.id.add).performClick();
        idle();

        Cursor row = rows();
        assertEquals(1, row.getCount());
        // The latitude of the pressed point survives the partial texts typed after it, because
        // those were passed over.
        assertEquals(52.1, row.getDouble(1), 1e-9);
        assertEquals("Mast", row.getString(3));
        assertEquals(120, row.getInt(5));
        ListView list = markers.getView().findViewById(R.id.listview);
        // The list refills later, so the test polls until it shows the single row.
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Clicking the row hides the marker, so no visible markers remain once the table is
        // updated.
        list.performItemClick(list, 0, 0);
        waitFor(() -> new databaseMarker(app).getVisible().getCount() == 0);
    }

    /** A context menu item as the list's long press gives it: matched by its title. */
    static MenuItem contextItem(int title, int position) {
        // The menu info carries only the position; the target view is null and the id is 0.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // A dynamic proxy answers getMenuInfo with that info, and getTitle and toString with the
        // title string. Any method returning int gets 0 and every other method gets null, so the
        // screen can tell the item apart only by its title and position.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getMenuInfo") ? info
                        : method.getName().equals("toString") || method.getName().equals("getTitle") ? RuntimeEnvironment.getApplication().getString(title)
                        : method.getReturnType() == int.class ? 0 : null);
    }

    @Test
    public void aMarkerIsEditedAndDeletedFromItsContextMenu() {
        databaseMarker db = new databaseMarker(app);
        db.insertData(52.0, 21.0, "First", "", 10, 1);
        db.insertData(50.0, 19.0, "Second", "", 20, 1);
        // Pops the markers screen and opens it again, so the list is built from the two rows
        // inserted directly into the table.
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(activity).clickMenuItem(R.id.markers);
        markers = (fragment_marker) MainActivityTest.screen(activity);

        // Edit on position 1 opens the AddMarker dialog filled from the second row.
        markers.onContextItemSelected(contextItem(R.string.edit, 1));
        Fragment edit = dialog(activity, "AddMarker");
        assertEquals("Second", ((TextView) edit.getView().findViewById(R.id.address)).getText().toString());
        type(edit.getView(), R.id.address, "Renamed");
        edit.getView().findViewById(R.id.add).performClick();
        idle();
        Cursor c = new databaseMarker(app).getAllData();
        c.moveToPosition(1);
        assertEquals("Renamed", c.getString(3));
        // Saving the edit changes only the name; the latitude of the second row is unchanged.
        assertEquals(50.0, c.getDouble(1), 1e-9);

        // Delete on position 0 removes First, which leaves Renamed as the only row.
        markers.onContextItemSelected(contextItem(R.string.delete, 0));
        assertEquals("Renamed", rows().getString(3));
        assertEquals(1, rows().getCount());
    }

    @Test
    public void markersAreExportedAsCsvAndImportedBack() throws Exception {
        new databaseMarker(app).insertData(52.2297, 21.0122, "Tower", "hill", 30, 1);
        shadowOf(activity).clickMenuItem(R.id.export_markers);
        Fragment export = dialog(activity, "ExportMarkers");
        View v = export.getView();
        type(v, R.id.filename, "points");
        // The csv button picks CSV; without it the export writes XLSX, as the last test shows.
        v.findViewById(R.id.csv).performClick();
        v.findViewById(R.id.export).performClick();
        File csv = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/markers/points.csv");
        waitFor(() -> dialog(activity, "ExportMarkers") == null);
        // The file starts with a byte order mark and writes the coordinates with six decimals. The
        // fields are separated by ';' and each row ends with CRLF.
        assertEquals("\uFEFF52.229700;21.012200;Tower;hill;30;1\r\n", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
        // the same name again gets the time added, with no colon, which phone storage refuses
        shadowOf(activity).clickMenuItem(R.id.export_markers);
        v = dialog(activity, "ExportMarkers").getView();
        type(v, R.id.filename, "points");
        v.findViewById(R.id.csv).performClick();
        v.findViewById(R.id.export).performClick();
        waitFor(() -> dialog(activity, "ExportMarkers") == null);
        String[] exported = csv.getParentFile().list();
        // The folder now holds both files: the first and the one with the time in its name.
        assertEquals(2, exported.length);
        assertTrue(java.util.Arrays.toString(exported), java.util.Arrays.stream(exported).noneMatch(name -> name.contains(":")));

        // importing with no file chosen keeps the markers, even with the delete box ticked
        shadowOf(activity).clickMenuItem(R.id.import_markers);
        fragment_import_markers none = (fragment_import_markers) dialog(activity, "ImportMarkers");
        none.getView().findViewById(R.id.deleteMarkers).performClick();
        none.getView().findViewById(R.id.importMarkers).performClick();
        waitFor(() -> dialog(activity, "ImportMarkers") == null);
        // The marker exported earlier is still the only row.
        assertEquals(1, rows().getCount());

        // a windows-1250 file with a hue out of range and a short line
        File in = new File(app.getCacheDir(), "in.csv");
        // The first line uses decimal commas, a hue of 400 and Polish letters. The second line has
        // only two fields.
        Files.write(in.toPath(), "50,0647;19,945;Kraków;wieża;400;1\r\nbad;line\r\n".getBytes(Charset.forName("windows-1250")));
        shadowOf(activity).clickMenuItem(R.id.import_markers);
        fragment_import_markers importer = (fragment_import_markers) dialog(activity, "ImportMarkers");
        // Delivers the chosen file through onActivityResult, with request code 1 and RESULT_OK.
        importer.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(in)));
        Spinner charset = importer.getView().findViewById(R.id.spinner);
        // Choosing the file sets the charset spinner to the encoding that decodes it.
        assertEquals("windows-1250", charset.getSelectedItem());
        // With delete ticked, the old Tower row is removed before the import.
        importer.getView().findViewById(R.id.deleteMarkers).performClick();
        importer.getView().findViewById(R.id.importMarkers).performClick();
        waitFor(() -> {
            Cursor c = rows();
            // Only the Kraków row remains, so the short line was skipped.
            return c.getCount() == 1 && "Kraków".equals(c.getString(3));
        });
        Cursor row = rows();
        // 50,0647 with a decimal comma is read as 50.0647, and the hue of 400 is stored as 0.
        assertEquals(50.0647, row.getDouble(1), 1e-9);
        assertEquals(0, row.getInt(5));
    }

    @Test
    public void aTabSeparatedFileIsImportedAfterASemicolonSeparatedOne() throws Exception {
        // The same marker written first with ';' and then with tabs as separators, each with an
        // empty description.
        String[] files = {"52.0;21.0;A;;10;1\r\n", "50.0\t19.0\tB\t\t20\t1\r\n"};
        for (int i = 0; i < files.length; i++) {
            File in = new File(app.getCacheDir(), "in" + i + ".csv");
            Files.write(in.toPath(), files[i].getBytes("UTF-8"));
            shadowOf(activity).clickMenuItem(R.id.import_markers);
            fragment_import_markers importer = (fragment_import_markers) dialog(activity, "ImportMarkers");
            importer.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(in)));
            importer.getView().findViewById(R.id.importMarkers).performClick();
            // The count is copied to a final local for the lambda; each import adds exactly one
            // row.
            final int count = i + 1;
            waitFor(() -> rows().getCount() == count);
        }
    }

    @Test
    public void markersAreExportedAsXlsxByDefaultAndImportedBack() throws Exception {
        new databaseMarker(app).insertData(52.2297, 21.0122, "Tower", "hill", 30, 1);
        // a file where the markers folder belongs: the export fails and is not reported as done
        File folder = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/markers");
        folder.getParentFile().mkdirs();
        // An empty file at the folder's path keeps the folder from being created.
        Files.write(folder.toPath(), new byte[0]);
        shadowOf(activity).clickMenuItem(R.id.export_markers);
        dialog(activity, "ExportMarkers").getView().findViewById(R.id.export).performClick();
        waitFor(() -> dialog(activity, "ExportMarkers") == null);
        // No snackbar text view exists, so no completion message was shown.
        assertEquals(null, activity.findViewById(com.google.android.material.R.id.snackbar_text));
        // The blocking file is removed so the next export can create the folder.
        folder.delete();

        shadowOf(activity).clickMenuItem(R.id.export_markers);
        View v = dialog(activity, "ExportMarkers").getView();
        type(v, R.id.filename, "sheet");
        // No format button is pressed, so the export writes XLSX.
        v.findViewById(R.id.export).performClick();
        File xlsx = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/markers/sheet.xlsx");
        // Waits both for the file to have content and for the dialog to close.
        waitFor(() -> xlsx.length() > 0 && dialog(activity, "ExportMarkers") == null);

        // a blank description cell is read as an empty one
        org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.FileInputStream(xlsx));
        // Blanks cell 3 of row 1, which holds the exported description as the import below shows,
        // then writes the book back with Apache POI.
        book.getSheetAt(0).getRow(1).getCell(3).setCellType(org.apache.poi.ss.usermodel.CellType.BLANK);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(xlsx)) {
            book.write(out);
        }
        // Empties the table so the import below is the only source of the row.
        new databaseMarker(app).deleteAll();
        shadowOf(activity).clickMenuItem(R.id.import_markers);
        fragment_import_markers importer = (fragment_import_markers) dialog(activity, "ImportMarkers");
        importer.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xlsx)));
        importer.getView().findViewById(R.id.importMarkers).performClick();
        waitFor(() -> rows().getCount() == 1);
        Cursor row = rows();
        assertEquals("Tower", row.getString(3));
        // The blank cell comes back as an empty string, and the other fields are unchanged.
        assertEquals("", row.getString(4));
        assertEquals(52.2297, row.getDouble(1), 1e-9);
        assertEquals(30, row.getInt(5));
    }
}
