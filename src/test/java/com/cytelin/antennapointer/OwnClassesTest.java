/*
 * Calls the app's helper classes directly, without the screens. It covers the distance, bearing
 * and destination sums in utils, the sector label, the coordinate range checks, the marker, sector
 * and GPX tables, the filtering file list adapter, one marker list row and the charset detector.
 * Each test builds its objects on the simulated application context and checks the returned values
 * or the rows read back.
 */
package com.cytelin.antennapointer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The rules held by the app's own classes: utils' sums, the marker and GPX tables, the list of
 * points from a file and the charset detection.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {

    /**
     * Gives each test a fresh folder for the charset files, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final utils u = new utils();

    @Test
    public void distanceAndBearingOfKnownCityPairs() {
        // Warsaw to Cracow: 252 km at 198 degrees; Cracow back to Warsaw at 17 degrees
        assertEquals(252.0, u.getDistance(52.2297, 21.0122, 50.0647, 19.9450), 1.0);
        assertEquals(197.7, u.getBearing(52.2297, 21.0122, 50.0647, 19.9450), 0.5);
        assertEquals(16.9, u.getBearing(50.0647, 19.9450, 52.2297, 21.0122), 0.5);
        // London to Paris, westward across the meridian: 344 km
        assertEquals(343.6, u.getDistance(51.5074, -0.1278, 48.8566, 2.3522), 1.0);
        // due west is 270, not -90
        assertEquals(270.0, u.getBearing(0, 10, 0, 5), 1e-9);
    }

    @Test
    public void destinationRoundTripsWithDistanceAndBearing() {
        // Each trip is a start latitude, start longitude, bearing and distance in km. The second
        // trip starts near the antimeridian and the third uses a negative bearing.
        double[][] trips = {{52.2297, 21.0122, 120, 35}, {10, 179.9, 90, 100}, {-33.9, 18.4, -45, 500}};
        for (double[] t : trips) {
            double lat = u.destLat(t[0], t[1], t[2], t[3]);
            double lon = u.destLon(t[0], t[1], t[2], t[3]);
            assertEquals(t[3], u.getDistance(t[0], t[1], lat, lon), 1e-6);
            // A negative bearing comes back normalised into 0 to 360, so -45 is 315.
            assertEquals((t[2] + 360) % 360, u.getBearing(t[0], t[1], lat, lon), 1e-6);
        }
        // across the antimeridian the longitude wraps into [-180, 180)
        assertEquals(-179.5, u.destLon(0, 179.5, 90, 111.19), 0.01);
        // a bearing past 360 is the same direction
        assertEquals(u.destLon(52, 21, 30, 10), u.destLon(52, 21, 390, 10), 1e-9);
    }

    @Test
    public void sectorDescriptionsInBothForms() {
        // In the true form, 0 and 60 give 330° to 30°. In the false form the last two numbers are
        // shown as limits, with -10 shown as 350°.
        assertEquals("(330.0° - 30.0°)", u.opis_sektora(0, 60, -1, true));
        assertEquals("(110.0° - 140.0°)", u.opis_sektora(120, 110, 140, false));
        assertEquals("(350.0° - 10.0°)", u.opis_sektora(0, -10, 10, false));
    }

    @Test
    public void coordinatesAreCheckedAgainstTheirRanges() {
        // The limits ±90 and 180 are inside the allowed ranges.
        assertEquals(true, u.checkLatitude(-90) && u.checkLatitude(90) && u.checkLongitude(180));
        // 95 and -180.5 fall outside them.
        assertEquals(false, u.checkLatitude(95) || u.checkLongitude(-180.5));
    }

    @Test
    public void theMarkerTableSurvivesTheSectorTableOpeningTheFileFirst() {
        databaseSector sectors = new databaseSector(app);
        // The sector table is opened and read first; the marker inserts after it must still work.
        sectors.getAllData().close();
        databaseMarker markers = new databaseMarker(app);
        markers.insertData(52.2, 21.0, "Tower", "on the hill", 120, 1);
        // The last argument 0 leaves this marker hidden, so only one row is visible.
        markers.insertData(50.0, 19.9, "Mast", "", 240, 0);
        Cursor all = markers.getAllData();
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals("Tower", all.getString(3));
        assertEquals(120, all.getInt(5));
        assertEquals(1, all.getInt(6));
        assertEquals(1, markers.getVisible().getCount());

        // changeAllSelected sets the flag on every row: true shows both markers and false hides
        // both.
        markers.changeAllSelected(true);
        assertEquals(2, markers.getVisible().getCount());
        markers.changeAllSelected(false);
        assertEquals(0, markers.getVisible().getCount());
        // and the sector table is still there
        assertEquals(0, sectors.getAllData().getCount());
    }

    @Test
    public void gpxFilesAreShownAndHiddenOneByOneOrAll() {
        databaseGPX gpx = new databaseGPX(app);
        gpx.insertData("a.gpx", "/sdcard/a.gpx", 1);
        gpx.insertData("b.gpx", "/sdcard/b.gpx", 1);
        Cursor first = gpx.getAllData();
        first.moveToFirst();
        // Hides the first file by the id in column 0, so only b.gpx stays visible. Column 1 holds
        // the name and column 2 the path.
        gpx.changeSelected(first.getString(0), 0);
        Cursor visible = gpx.getVisible();
        visible.moveToFirst();
        assertEquals("b.gpx", visible.getString(1));
        assertEquals("/sdcard/b.gpx", visible.getString(2));
        gpx.changeAllSelected(true);
        assertEquals(2, gpx.getVisible().getCount());
        // Deleting by the same id leaves one row.
        gpx.deleteData(first.getString(0));
        assertEquals(1, gpx.getAllData().getCount());
    }

    @Test
    public void theFileListFiltersByNameAndKeepsTheIndexInTheWholeList() {
        ArrayList<ListFileAdapter.Product> products = new ArrayList<>();
        // Each product has an HTML label, a distance text and an ident string.
        products.add(new ListFileAdapter.Product("<b>Warszawa PKiN</b><br>tv", "1.0 km", "0"));
        products.add(new ListFileAdapter.Product("<b>Kraków</b><br>radio", "250.0 km", "1"));
        products.add(new ListFileAdapter.Product("<b>Warszawa Raszyn</b><br>", "15.0 km", "2"));
        ListFileAdapter adapter = new ListFileAdapter(app, products);
        assertEquals(3, adapter.getCount());

        // Filtering finishes on the main looper, so the looper is idled before the count is read.
        // The lowercase "raszyn" still matches "Raszyn".
        adapter.getFilter().filter("raszyn");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getCount());
        assertEquals("2", adapter.getProduct(0).ident);
        // The item id is the ident as a number, 2: the row's index in the whole list, not its
        // position 0 in the filtered one.
        assertEquals(2, adapter.getItemId(0));

        // the caller refills its list and tells the adapter; the filter still holds
        products.add(new ListFileAdapter.Product("<b>Raszyn II</b>", "16.0 km", "3"));
        // "Raszyn II" matches the filter that is still held, so the count is 2 and the new row's
        // id is 3.
        adapter.notifyDataSetChanged();
        assertEquals(2, adapter.getCount());
        assertEquals(3, adapter.getItemId(1));

        // An empty filter shows all four rows again.
        adapter.getFilter().filter("");
        ShadowLooper.idleMainLooper();
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void theMarkerListRowShowsTheEntry() {
        ArrayList<ListAdapter.Product> products = new ArrayList<>();
        products.add(new ListAdapter.Product("Tower", "on the hill", Color.RED, true, "7"));
        // Builds a row from the first product with no recycled view and no parent.
        android.view.View row = new ListSectorAdapter(app, products).getView(0, null, null);
        assertEquals(true, ((android.widget.CheckBox) row.findViewById(R.id.box)).isChecked());
        assertEquals("Tower", ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void theCharsetIsTheFirstThatDecodesTheWholeFile() throws Exception {
        // The candidates are tried in order, and the first one that decodes the whole file is
        // returned.
        String[] names = {"UTF-8", "windows-1250", "windows-1251"};
        File utf8 = folder.newFile("utf8.csv");
        Files.write(utf8.toPath(), "52.2;21.0;Łódź;wieża\n".getBytes("UTF-8"));
        assertEquals(Charset.forName("UTF-8"), new CharsetDetector().detectCharset(utf8, names));

        File cp1250 = folder.newFile("cp1250.csv");
        Files.write(cp1250.toPath(), "52.2;21.0;Łódź;wieża\n".getBytes("windows-1250"));
        // The windows-1250 bytes for the Polish letters are not valid UTF-8, so the second
        // candidate wins.
        assertEquals(Charset.forName("windows-1250"), new CharsetDetector().detectCharset(cp1250, names));

        // 0x98 is undefined in windows-1250 and 0xFF is not UTF-8
        File neither = folder.newFile("other.csv");
        Files.write(neither.toPath(), new byte[]{(byte) 0xFF, (byte) 0x98});
        // No candidate decodes both bytes, so the result is null.
        assertNull(new CharsetDetector().detectCharset(neither, new String[]{"UTF-8", "windows-1250"}));
    }
}
