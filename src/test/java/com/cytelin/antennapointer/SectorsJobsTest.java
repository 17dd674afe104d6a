/*
 * Robolectric tests of the sectors screen and of the map it opens in mode 4. Before each test the
 * activity starts with a stored transmitter and the sectors screen is opened from the menu. Each
 * test fills one source of sectors: typed text, stored towers or a GPX file. ok() then selects
 * that tab and saves, which must replace the screen with the map, whose polygons and description
 * are checked. The other tests cover the tower editor dialog and the CSV export and import of
 * towers.
 */
package com.cytelin.antennapointer;

import static com.cytelin.antennapointer.MapJobsTest.dialog;
import static com.cytelin.antennapointer.MapJobsTest.idle;
import static com.cytelin.antennapointer.MapJobsTest.map;
import static com.cytelin.antennapointer.MapJobsTest.text;
import static com.cytelin.antennapointer.MapJobsTest.type;
import static com.cytelin.antennapointer.MapJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The sectors screen and the map in position mode drawing what it chose.
 */
@RunWith(RobolectricTestRunner.class)
public class SectorsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set again before each test. anEditedTowerKeepsItsStoredName replaces sectors after reopening
     * the screen.
     */
    private MainActivity activity;
    private fragment_sectors sectors;

    @Before
    public void openSectors() {
        // Storage permission lets the CSV export write under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getSharedPreferences("settings", 0).edit().putInt("mode", 4).putFloat("FromLatitude", 52.2297f)
                .putFloat("FromLongitude", 21.0122f).commit();
        activity = MainActivityTest.start();
        shadowOf(activity).clickMenuItem(R.id.insertSectors);
        sectors = (fragment_sectors) MainActivityTest.screen(activity);
    }

    /**
     * Tabs are numbered from 1 here but from 0 in the TabHost, so ok(2) selects index 1. Saving
     * must leave a fragment_map on screen.
     */
    private Fragment ok(int tab) {
        sectors.tabs.setCurrentTab(tab - 1);
        sectors.getView().findViewById(R.id.save).performClick();
        Fragment map = MainActivityTest.screen(activity);
        assertTrue(map instanceof fragment_map);
        return map;
    }

    @Test
    public void typedSectorsAreDrawnAroundTheStart() {
        // "0 60" gives an azimuth and a width, 330–30 at the default 10 km. ": 5" sets 5 km. "240
        // 220 260" gives an explicit start and end. The lone "300" gives no sector in the parsed
        // text.
        type(sectors.getView(), R.id.data, "0 60\n120 60 : 5\n240 220 260\n300");
        assertEquals("sector A: 0.0° (330.0° - 30.0°) @ 10.0 km\nsector B: 120.0° (90.0° - 150.0°) @ 5.0 km\n"
                + "sector C: 240.0° (220.0° - 260.0°) @ 10.0 km", text(sectors, R.id.parsedData));
        Fragment screen = ok(1);
        GoogleMap map = map(screen);
        // each sector's area is worked out on a thread of its own
        waitFor(() -> map.polygons.size() == 3);
        // TXTopis lists each sector as its azimuth with its degree range, comma-separated, in
        // typed order.
        assertEquals("0.0° (330.0° - 30.0°), 120.0° (90.0° - 150.0°), 240.0° (220.0° - 260.0°)", text(screen, R.id.TXTopis));
    }

    @Test
    public void aStoredSectorTowerIsAddedListedAndDrawn() {
        // Index 1 is the stored-towers tab, whose add button opens the AddMarker dialog with its
        // own map.
        sectors.tabs.setCurrentTab(1);
        sectors.getView().findViewById(R.id.add).performClick();
        Fragment add = dialog(activity, "AddMarker");
        map(add).longClick(new LatLng(50.0647, 19.9450));
        View v = add.getView();
        // text that is no number yet is passed over
        v.findViewById(R.id.latitude).requestFocus();
        // A lone "." in the focused latitude field is no number yet and must not stop the later
        // typing or the preview.
        type(v, R.id.latitude, ".");
        type(v, R.id.address, "Kraków");
        // "90 40 : 5" is 40 degrees wide about 90, so 70–110 at 5 km.
        type(v, R.id.data, "90 40 : 5\n0 350 10");
        // from 350 to 10 degrees is the 20 degrees across north: the tower, 21 arc points, the tower
        assertTrue(map(add).polygons.stream().anyMatch(sector -> sector.getPoints().size() == 24));
        v.findViewById(R.id.add).performClick();
        idle();
        ListView list = sectors.getView().findViewById(R.id.listview);
        // The list is refilled asynchronously after the dialog saves, so the test polls for the
        // single row.
        waitFor(() -> list.getAdapter().getCount() == 1);

        Fragment screen = ok(2);
        // The description is filled asynchronously too, so the test polls until both towers'
        // sectors are listed.
        waitFor(() -> text(screen, R.id.TXTopis).equals("90.0° (70.0° - 110.0°), 0.0° (350.0° - 10.0°)"));
        GoogleMap map = map(screen);
        waitFor(() -> map.polygons.size() == 2);
        assertTrue(map.polygons.stream().anyMatch(sector -> sector.getPoints().size() == 24));
    }

    @Test
    public void anEditedTowerKeepsItsStoredName() {
        // Three towers are stored straight into the database. The last has an empty sector string,
        // so it has no sectors to draw.
        new databaseSector(app).insertData(52.2297, 21.0122, "Gdynia Mast", "", "45 60 : 8\n200",
                "45.0;60.0;-1.0;8.0#200.0;-1.0;-1.0;10.0", -65536, 285147136, 1);
        new databaseSector(app).insertData(52.3, 21.0, "North", "", "10", "10.0;-1.0;-1.0;5.0", -65536, 285147136, 1);
        new databaseSector(app).insertData(52.4, 21.0, "Empty", "", "", "", -65536, 285147136, 1);
        // Leaving and reopening the screen builds a new fragment, so its list reads the three new
        // rows.
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(activity).clickMenuItem(R.id.insertSectors);
        sectors = (fragment_sectors) MainActivityTest.screen(activity);
        sectors.tabs.setCurrentTab(1);
        ListView list = sectors.getView().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Passes the edit context entry for list position 0, the first stored tower.
        sectors.onContextItemSelected(MarkersJobsTest.contextItem(R.string.edit, 0));
        Fragment edit = dialog(activity, "AddMarker");
        // the other stored towers are drawn; one without sectors draws none of the tower before
        assertTrue(map(edit).markers.stream().noneMatch(marker -> marker.getPosition().latitude > 52.39));
        View v = edit.getView();
        assertEquals("Gdynia Mast", ((TextView) v.findViewById(R.id.address)).getText().toString());
        type(v, R.id.data, "90");
        v.findViewById(R.id.add).performClick();
        idle();
        Cursor row = new databaseSector(app).getAllData();
        row.moveToFirst();
        // Column 3 holds the name and column 5 the typed sector text. The edit replaces the text
        // with "90" but keeps "Gdynia Mast".
        assertEquals("Gdynia Mast", row.getString(3));
        assertEquals("90", row.getString(5));
    }

    @Test
    public void sectorsFromAGpxFileAreDrawn() throws Exception {
        File gpx = new File(app.getCacheDir(), "site.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"52.0\" lon=\"21.0\"><name>tower</name></wpt>"
                + "<trk><name>sector A</name><trkseg><trkpt lat=\"52.0\" lon=\"21.0\"/><trkpt lat=\"52.1\" lon=\"21.1\"/>"
                + "<trkpt lat=\"52.1\" lon=\"20.9\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
        // Passing the file chooser's result straight in stores the file as a visible GPX entry,
        // whose column 1 is the file name.
        sectors.onActivityResult(fragment_sectors.ADD_GPX_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        Cursor row = new databaseGPX(app).getVisible();
        row.moveToFirst();
        assertEquals("site.gpx", row.getString(1));

        Fragment screen = ok(3);
        assertEquals(app.getString(R.string.sectors_from_gpx), text(screen, R.id.TXTopis));
        GoogleMap map = map(screen);
        waitFor(() -> map.polygons.size() == 1);
        // The one "sector A" track becomes one polygon with its three points as given, not an arc
        // computed from degrees.
        assertEquals(3, map.polygons.get(0).getPoints().size());
    }

    @Test
    public void sectorTowersAreExportedAndImportedBack() throws Exception {
        new databaseSector(app).insertData(52.2297, 21.0122, "Tower", "desc", "120 60\n240 60",
                "120.0;60.0;-1.0;10.0#240.0;60.0;-1.0;10.0", -65536, 285147136, 1);
        shadowOf(activity).clickMenuItem(R.id.export_markers);
        View v = dialog(activity, "ExportMarkers").getView();
        type(v, R.id.filename, "towers");
        v.findViewById(R.id.export).performClick();
        File csv = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/sectors/towers.csv");
        // The dialog closing marks the end of the export, and only then is the file read.
        waitFor(() -> dialog(activity, "ExportMarkers") == null);
        // The row starts with a byte-order mark and ends in CRLF. Fields are split by ";",
        // coordinates have six decimals, each inner ";" becomes "|", and each newline becomes
        // "|~|", so a tower stays on one line.
        String line = "52.229700;21.012200;Tower;desc;120 60|~|240 60;120.0|60.0|-1.0|10.0#240.0|60.0|-1.0|10.0;-65536;285147136;1";
        assertEquals("\uFEFF" + line + "\r\n", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
        // the same name again gets the time added, with no colon, which phone storage refuses
        shadowOf(activity).clickMenuItem(R.id.export_markers);
        v = dialog(activity, "ExportMarkers").getView();
        type(v, R.id.filename, "towers");
        v.findViewById(R.id.export).performClick();
        waitFor(() -> dialog(activity, "ExportMarkers") == null);
        String[] exported = csv.getParentFile().list();
        assertEquals(2, exported.length);
        // The second export under the same name must add a second file and not overwrite the
        // first.
        assertTrue(java.util.Arrays.toString(exported), java.util.Arrays.stream(exported).noneMatch(name -> name.contains(":")));

        // importing with no file chosen keeps the towers, even with the delete box ticked
        shadowOf(activity).clickMenuItem(R.id.import_markers);
        fragment_import_sectors none = (fragment_import_sectors) dialog(activity, "ImportMarkers");
        none.getView().findViewById(R.id.deleteMarkers).performClick();
        none.getView().findViewById(R.id.importMarkers).performClick();
        // Polls until the dialog is removing or gone, which means the import has finished.
        waitFor(() -> none.isRemoving() || none.getDialog() == null);
        assertEquals(1, new databaseSector(app).getAllData().getCount());

        shadowOf(activity).clickMenuItem(R.id.import_markers);
        fragment_import_sectors importer = (fragment_import_sectors) dialog(activity, "ImportMarkers");
        // Request code 1 with the CSV's URI stands for the picked file.
        importer.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        importer.getView().findViewById(R.id.deleteMarkers).performClick();
        importer.getView().findViewById(R.id.importMarkers).performClick();
        waitFor(() -> importer.isRemoving() || importer.getDialog() == null);
        Cursor row = new databaseSector(app).getAllData();
        // With the delete box ticked the count stays 1, so the old row does not remain beside the
        // imported one. The text and the sector string read back with their newline and ";"
        // restored.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("120 60\n240 60", row.getString(5));
        assertEquals("120.0;60.0;-1.0;10.0#240.0;60.0;-1.0;10.0", row.getString(6));
    }
}
