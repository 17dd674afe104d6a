/*
 * Robolectric tests that drive the app through MainActivity's menu: loading points from CSV and
 * KML files into the list, filtering and sorting it, picking a point as start or target, and the
 * report screen's save and GPX track. State passes between steps through the "settings"
 * preferences, files in the cache or external storage, and the fragment in flContent; reload and
 * MapJobsTest.waitFor pace the steps against the background reads.
 */
package com.cytelin.antennapointer;

import static com.cytelin.antennapointer.MapJobsTest.idle;
import static com.cytelin.antennapointer.MapJobsTest.text;
import static com.cytelin.antennapointer.MapJobsTest.type;
import static com.cytelin.antennapointer.MapJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Points from a file and the report.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAndReportJobsTest {

    /**
     * Robolectric's application; each test starts with fresh preferences and storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPointPickedFromAFileBecomesTheStart() throws Exception {
        // Granted up front so the screens find storage access already given.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The starting point that a picked row later replaces.
        app.getSharedPreferences("settings", 0).edit().putFloat("FromLatitude", 52.2297f)
                .putFloat("FromLongitude", 21.0122f).commit();
        File csv = new File(app.getCacheDir(), "towers.csv");
        StringBuilder rows = new StringBuilder("lat;lon;name;description\n");
        // Tower 0 at 52.00 up to Tower 6 at 52.06, all at longitude 21.0, in semicolon-separated
        // columns after a header line.
        for (int i = 0; i < 7; i++)
            rows.append(52.0 + i * 0.01).append(";21.0;Tower ").append(i).append(";TV\n");
        rows.append("50.0647;19.945;Far away;out of range\n");
        Files.write(csv.toPath(), rows.toString().getBytes("UTF-8"));

        MainActivity activity = MainActivityTest.start();
        Fragment map = MainActivityTest.screen(activity);
        shadowOf(activity).clickMenuItem(R.id.fromFile2);
        fragment_new_fromFile points = (fragment_new_fromFile) MainActivityTest.screen(activity);
        // Hands the file back as a chooser result with request code 1, the way a picked file
        // arrives.
        points.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        points.getView().findViewById(R.id.update_range).performClick();
        ListView list = points.getView().findViewById(R.id.listview);
        // the free edition lists five points at most
        waitFor(() -> list.getAdapter().getCount() == 5);
        // The cut to five is announced with the limitReached toast.
        assertEquals(app.getString(R.string.limitReached), ShadowToast.getTextOfLatestToast());
        // a cleared range keeps the range used before
        type(points.getView(), R.id.maximum_distance, "");
        // reload waits for the loading dialog that this click opens to close again.
        reload(() -> points.getView().findViewById(R.id.update_range).performClick());
        assertEquals(5, list.getAdapter().getCount());

        // the search box in the action bar filters the list by name
        androidx.appcompat.widget.Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        android.widget.SearchView search = (android.widget.SearchView)
                bar.getMenu().findItem(R.id.action_search).getActionView();
        // Matching ignores case: "tower 3" finds only Tower 3 among the five.
        search.setQuery("tower 3", false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getCount() == 5);

        // The third shown row, with its item id passed as the click's id as a real list click
        // would.
        list.performItemClick(list, 2, list.getAdapter().getItemId(2));
        // Row index 2 is Tower 2, at 52.0 + 2 × 0.01 = 52.02, which becomes the stored start and
        // tower name.
        assertEquals(52.02f, app.getSharedPreferences("settings", 0).getFloat("FromLatitude", 0), 1e-5);
        assertEquals("Tower 2", app.getSharedPreferences("settings", 0).getString("name_tower", ""));
        assertTrue(MainActivityTest.screen(activity) instanceof fragment_map);
        // The map shown again prints the new start with six decimals.
        assertTrue(text(map, R.id.TXTfrom), text(map, R.id.TXTfrom).startsWith("From: [52.020000; 21.000000]"));

        // point to point: the first point of a list sorted by name becomes the target under its own
        // name, though its shown text, name and description, sorts apart from the bare name
        Files.write(csv.toPath(), "lat;lon;name;description\n52.0;21.0;Mast;TV\n52.1;21.0;Mast B;FM\n".getBytes("UTF-8"));
        // Switches to point-to-point mode, where a picked row sets the target (ToLatitude) rather
        // than the start.
        MainActivityTest.open(activity, R.id.nav_ptp);
        reload(() -> shadowOf(activity).clickMenuItem(R.id.fromFile2));
        reload(() -> shadowOf(activity).clickMenuItem(R.id.asABC));
        ListView targets = MainActivityTest.screen(activity).getView().findViewById(R.id.listview);
        targets.performItemClick(targets, 0, targets.getAdapter().getItemId(0));
        // Lets the pick be stored before the preferences are read.
        idle();
        assertEquals(52.1f, app.getSharedPreferences("settings", 0).getFloat("ToLatitude", 0), 1e-5);
        assertEquals("Mast B", app.getSharedPreferences("settings", 0).getString("name_tower", ""));
    }

    /** Runs the action and waits until the list's reload that it starts has ended. */
    private static void reload(Runnable action) {
        // Dialogs are compared by reference, so the wait needs a dialog newer than this one that
        // is no longer showing.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before
                && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void allPointsOfAKmlFileStayListedWhenTheListIsSorted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three placemarks P0 to P2 at latitudes 52.00, 52.01 and 52.02; KML writes longitude
        // first, so each point reads 21.0, latitude, 0.
        File kml = new File(app.getCacheDir(), "towers.kml");
        StringBuilder xml = new StringBuilder("<kml><Document>");
        for (int i = 0; i < 3; i++)
            xml.append("<Placemark><name>P").append(i).append("</name><Point><coordinates>21.0,")
                    .append(52.0 + i * 0.01).append(",0</coordinates></Point></Placemark>");
        // a placemark with no point ends the reading
        xml.append("<Placemark><name>a note</name></Placemark>");
        Files.write(kml.toPath(), (xml + "</Document></kml>").getBytes("UTF-8"));
        // filePath makes the list read this file when it opens, with no chooser step.
        app.getSharedPreferences("settings", 0).edit().putFloat("FromLatitude", 52.2297f)
                .putFloat("FromLongitude", 21.0122f).putString("filePath", kml.getPath()).commit();

        MainActivity activity = MainActivityTest.start();
        reload(() -> shadowOf(activity).clickMenuItem(R.id.fromFile2));
        ListView list = MainActivityTest.screen(activity).getView().findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        // Sorting by distance reloads the list, and the count must not drop.
        reload(() -> shadowOf(activity).clickMenuItem(R.id.asDistance));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void theFreeEditionSavesNoReport() {
        MainActivity activity = MainActivityTest.start();
        Fragment report = MainActivityTest.open(activity, R.id.nav_report);
        // Even with a name given, the save ends in the go-pro snackbar.
        type(report.getView(), R.id.fileNameTXT, "site");
        report.getView().findViewById(R.id.save).performClick();
        idle();
        View snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.unavailable_go_pro), ((android.widget.TextView) snackbar).getText().toString());
        // Passes when the reports folder is missing or holds no file.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AntennaPointer/reports").exists()
                && new File(Environment.getExternalStorageDirectory(), "AntennaPointer/reports").list().length > 0);
    }

    @Test
    public void theReportInPositionModeShowsALoggedTrack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mode 4 makes the report, which takes the stored mode, open in position mode.
        app.getSharedPreferences("settings", 0).edit().putInt("mode", 4).commit();
        MainActivity activity = MainActivityTest.start();
        // a file where the GPX folder belongs lists nothing
        File folder = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/gpx");
        folder.getParentFile().mkdirs();
        // An empty file at the folder's path.
        Files.write(folder.toPath(), new byte[0]);
        Fragment report = MainActivityTest.open(activity, R.id.nav_report);
        assertEquals(0, ((android.widget.Spinner) report.getView().findViewById(R.id.selectGPXFile)).getCount());

        // The file is swapped for a real folder holding one GPX track of two points.
        folder.delete();
        folder.mkdirs();
        Files.write(new File(folder, "2026-12-17_10-00-00.gpx").toPath(), ("<?xml version=\"1.0\"?>"
                + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>track</name><trkseg>"
                + "<trkpt lat=\"52.0\" lon=\"21.0\"><ele>100</ele><time>2026-12-17T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"52.01\" lon=\"21.0\"><ele>101</ele><time>2026-12-17T10:05:00Z</time></trkpt>"
                + "</trkseg></trk></gpx>").getBytes("UTF-8"));
        report = MainActivityTest.open(activity, R.id.nav_report);
        android.widget.Spinner files = report.getView().findViewById(R.id.selectGPXFile);
        // The only file in the folder is selected by default.
        assertEquals("2026-12-17_10-00-00.gpx", files.getSelectedItem());
        com.google.android.gms.maps.GoogleMap map = MapJobsTest.map(report);
        // The track is drawn after the screen opens, so the test waits for the first polyline.
        waitFor(() -> !map.polylines.isEmpty());
        // One point per trkpt.
        assertEquals(2, map.polylines.get(0).getPoints().size());
    }
}
