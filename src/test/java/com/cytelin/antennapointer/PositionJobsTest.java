/*
 * Robolectric tests of the map screen in mode 4, where a stored transmitter position and sector
 * string in the "settings" preferences are drawn against a live GPS position. Each test writes its
 * settings before it starts the activity through the MainActivityTest helpers, then takes the map
 * through MapJobsTest.map. fix() places a simulated fix a given bearing and distance from the
 * transmitter, so the status text, the camera or a logged track can be checked against a known
 * place. logTwoFixes() and profile() drive the track logger and the terrain profile, and several
 * tests share them.
 */
package com.cytelin.antennapointer;

import static com.cytelin.antennapointer.MapJobsTest.idle;
import static com.cytelin.antennapointer.MapJobsTest.map;
import static com.cytelin.antennapointer.MapJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The map in position mode: the live position against the sectors, and a logged track.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Computes the expected fix positions and distances with the same geodesic helpers, so the
     * assertions match the placement to within rounding.
     */
    private final utils u = new utils();

    /**
     * Runs before each test, so every test starts with the transmitter at 52.2297, 21.0122 and the
     * one 60-degree sector unless it overwrites "vadilation". As the comments here and in the
     * first test show, the second and third fields hold a width with -1.0 or a start and an end,
     * and the last field holds the range in km.
     */
    @Before
    public void position() {
        // Fine location lets the simulated fixes reach the app, and external storage lets the
        // logged GPX and TXT files be written.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // one sector: 60 degrees wide around north, 10 km
        app.getSharedPreferences("settings", 0).edit().putInt("mode", 4).putFloat("FromLatitude", 52.2297f)
                .putFloat("FromLongitude", 21.0122f).putString("vadilation", "0.0;60.0;-1.0;10.0").commit();
    }

    /**
     * Places a fix bearing degrees and km kilometres from the stored transmitter, for example
     * bearing 90 and km 3 gives a point 3 km due east.
     */
    private void fix(double bearing, double km) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(u.destLat(52.2297, 21.0122, bearing, km));
        location.setLongitude(u.destLon(52.2297, 21.0122, bearing, km));
        // A small accuracy radius is set on every fix.
        location.setAccuracy(4);
        // the fused client asks for a fix a second at most
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Stamped after the clock has moved on, so the fix carries the advanced time rather than
        // an older one.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The fix goes in through the shadowed LocationManager, not straight to the screen, so it
        // takes the app's own location path.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the queued main-thread work, so TXTto is updated before the caller reads it.
        idle();
    }

    /**
     * Checks the wrap-around case: the sector runs from 350 to 10 degrees, so its range passes
     * through 0.
     */
    @Test
    public void theLivePositionIsInsideOrOutsideTheSector() {
        // a sector from 350 to 10 degrees, across north
        app.getSharedPreferences("settings", 0).edit().putString("vadilation", "0.0;350.0;10.0;10.0").commit();
        Fragment screen = MainActivityTest.screen(MainActivityTest.start());
        com.google.android.gms.maps.GoogleMap map = map(screen);
        // The polygon is drawn off the main thread, so the test polls until the sector is on the
        // map.
        MapJobsTest.waitFor(() -> map.polygons.size() == 1);
        // The expected text is formatted from the same float values stored in the preferences, so
        // the six decimals match the rounding of the float.
        assertTrue(text(screen, R.id.TXTfrom), text(screen, R.id.TXTfrom).startsWith(
                String.format("From: [%.6f; %.6f]", 52.2297f, 21.0122f)));
        // Bearing 5 lies between 350 and 10 once the range wraps past 360, and 5 km is within the
        // 10 km range, so the fix counts as inside.
        fix(5, 5);
        assertTrue(text(screen, R.id.TXTto), text(screen, R.id.TXTto).endsWith(", inside sector"));
        // Bearing 90 is far outside 350 to 10, so the same screen must switch its text to outside.
        fix(90, 5);
        assertTrue(text(screen, R.id.TXTto), text(screen, R.id.TXTto).endsWith(", outside sector"));
    }

    /**
     * Three 60-degree sectors centred on 0, 120 and 240 cover 330–30, 90–150 and 210–270, which
     * leaves gaps around 60, 180 and 300.
     */
    @Test
    public void aFixBetweenSectorsStaysOutsideAfterEachRedraw() {
        app.getSharedPreferences("settings", 0).edit()
                .putString("vadilation", "0.0;60.0;-1.0;10.0#120.0;60.0;-1.0;10.0#240.0;60.0;-1.0;10.0").commit();
        Fragment screen = MainActivityTest.screen(MainActivityTest.start());
        com.google.android.gms.maps.GoogleMap map = map(screen);
        // the sectors are drawn by threads of their own: their outlines must not mix on any redraw
        for (int i = 0; i < 100; i++) {
            // a long press on the transmitter's own place draws its sectors again
            map.longClick(new com.google.android.gms.maps.model.LatLng(52.2297, 21.0122));
            // Every redraw rebuilds the polygons, so the test waits for all three before it places
            // fixes.
            MapJobsTest.waitFor(() -> map.polygons.size() == 3);
            // Bearings 60, 180 and 300 are the middles of the three gaps, each 30 degrees from the
            // nearest sector edge.
            for (int bearing = 60; bearing < 360; bearing += 120) {
                fix(bearing, 5);
                // The iteration number in the message shows which of the 100 redraws gave a wrong
                // result.
                assertTrue(i + ": " + text(screen, R.id.TXTto), text(screen, R.id.TXTto).endsWith(", outside sector"));
            }
        }
    }

    /**
     * With two fixes in a row, the camera must end on the second one, not the first.
     */
    @Test
    public void aFollowingCameraIsCentredOnTheLatestFix() {
        com.google.android.gms.maps.GoogleMap map = map(MainActivityTest.screen(MainActivityTest.start()));
        fix(0, 2);
        fix(90, 3);
        // After fix(90, 3) the camera target must equal the point 3 km east, to 1e-9 degrees.
        com.google.android.gms.maps.model.LatLng target = map.getCameraPosition().target;
        assertEquals(u.destLat(52.2297, 21.0122, 90, 3), target.latitude, 1e-9);
        assertEquals(u.destLon(52.2297, 21.0122, 90, 3), target.longitude, 1e-9);
    }

    /** Logs a track of two fixes from the map's button and returns the GPX file it is saved in. */
    private File logTwoFixes() {
        // The logging service is built and bound by hand, because Robolectric starts no service
        // itself from startService or bindService.
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        map(screen);
        ServiceController<logowanieTrasy> service = Robolectric.buildService(logowanieTrasy.class).create();
        // a foreground service, so that logging goes on in the background
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        // Hands this service's binder to any bindService call for logowanieTrasy, so the screen
        // talks to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, logowanieTrasy.class),
                service.get().onBind(null));
        // The button must request a service start; the queued intent is then read back and passed
        // to onStartCommand.
        screen.getView().findViewById(R.id.log_track).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(logowanieTrasy.class.getName(), started.getComponent().getClassName());
        service.get().onStartCommand(started, 0, 1);
        // Two fixes 2 and 3 km north, both inside the 350–10 sector, form the logged track.
        fix(0, 2);
        fix(0, 3);
        // The service is destroyed before the folder is read; the test then expects the GPX file
        // to be there.
        service.destroy();

        // Exactly one file is expected, so a leftover or an extra file fails the test. If the
        // folder is missing, listFiles returns null and the length check throws.
        File[] gpx = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/gpx").listFiles();
        assertEquals(1, gpx.length);
        return gpx[0];
    }

    @Test
    public void aLoggedTrackIsSavedAsGpxWithTheSector() throws Exception {
        // a sector from 350 to 10 degrees, across north
        app.getSharedPreferences("settings", 0).edit().putString("vadilation", "0.0;350.0;10.0;10.0").commit();
        File gpx = logTwoFixes();
        String xml = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
        // Subtracts the sector's own points from all trkpt tags. For example, 27 tags split into
        // 28 pieces, giving 27, and 27 minus 25 leaves the 2 logged fixes.
        assertEquals(2, xml.split("<trkpt").length - 1 - countSectorPoints(xml));
        assertTrue(xml.contains("<name>sector A</name>"));
        // 21 of them on the arc, one a degree; the others at the antenna and the sector's start
        assertEquals(25, countSectorPoints(xml));

        // the GPX file reads back as a track and the tower
        io.ticofab.androidgpxparser.parser.domain.Gpx parsed =
                new io.ticofab.androidgpxparser.parser.GPXParser().parse(new java.io.FileInputStream(gpx));
        // The parser must find the waypoint named "tower" first and the track named "track" first,
        // which shows the file is well-formed GPX.
        assertEquals("tower", parsed.getWayPoints().get(0).getName());
        assertEquals("track", parsed.getTracks().get(0).getTrackName());
        assertEquals(2, parsed.getTracks().get(0).getTrackSegments().get(0).getTrackPoints().size());

        // the system restarts a killed service without an intent
        Robolectric.buildService(logowanieTrasy.class).create().get().onStartCommand(null, 0, 1);
    }

    /**
     * With SectorsMode 3 and no visible GPX entry in the database, no sector source is chosen, yet
     * logging must still write the track.
     */
    @Test
    public void withTheGpxTabAndNoVisibleFileTheLoggedTrackIsStillSaved() throws Exception {
        app.getSharedPreferences("settings", 0).edit().putInt("SectorsMode", 3).commit();
        File gpx = logTwoFixes();
        io.ticofab.androidgpxparser.parser.domain.Gpx parsed =
                new io.ticofab.androidgpxparser.parser.GPXParser().parse(new java.io.FileInputStream(gpx));
        assertEquals(2, parsed.getTracks().get(0).getTrackSegments().get(0).getTrackPoints().size());
        String[] txt = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/txt").list();
        // The TXT file takes the GPX file's base name with a leading underscore, for example
        // name.gpx gives _name.txt.
        assertEquals("_" + gpx.getName().replace(".gpx", ".txt"), txt[0]);
    }

    @Test
    public void theFreeEditionShowsThreeStoredMarkersOnTheMap() {
        databaseMarker db = new databaseMarker(app);
        // Four shown markers are stored 0.01 degrees apart. A fifth with 0 in the last field is
        // stored as well.
        for (int i = 0; i < 4; i++)
            db.insertData(52.0 + i * 0.01, 21.0, "M" + i, "", 60, 1);
        db.insertData(52.5, 21.0, "hidden", "", 60, 0);
        com.google.android.gms.maps.GoogleMap map = map(MainActivityTest.screen(MainActivityTest.start()));
        // The markers arrive asynchronously, so the test waits for the third one, then checks that
        // exactly the first three are drawn, in order.
        MapJobsTest.waitFor(() -> titles(map).contains("M2"));
        assertEquals("[M0, M1, M2]", titles(map).toString());
    }

    /**
     * Gathers the titles that start with "M", so other markers on the map, and those with null
     * titles, are ignored.
     */
    private static java.util.List<String> titles(com.google.android.gms.maps.GoogleMap map) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : map.markers)
            if (m.getTitle() != null && m.getTitle().startsWith("M"))
                titles.add(m.getTitle());
        return titles;
    }

    @Test
    public void aLockedTransmitterTakesAUserMarkerInsteadOfMoving() {
        Fragment screen = MainActivityTest.screen(MainActivityTest.start());
        com.google.android.gms.maps.GoogleMap map = map(screen);
        // With the lock on, a long press must leave FromLatitude as it was and add a user marker
        // whose snippet holds the pressed point to six decimals.
        screen.getView().findViewById(R.id.lock_transmitter).performClick();
        map.longClick(new com.google.android.gms.maps.model.LatLng(52.3, 21.1));
        assertEquals(52.2297f, app.getSharedPreferences("settings", 0).getFloat("FromLatitude", 0), 1e-4);
        com.google.android.gms.maps.model.Marker last = map.markers.get(map.markers.size() - 1);
        assertEquals(app.getString(R.string.user_marker), last.getTitle());
        assertEquals("[52.300000;21.100000]", last.getSnippet());

        // unlocked again, a long press moves the transmitter
        screen.getView().findViewById(R.id.lock_transmitter).performClick();
        map.longClick(new com.google.android.gms.maps.model.LatLng(52.3, 21.1));
        // A second click turns the lock off, so the same press now stores 52.3 as the transmitter
        // latitude.
        assertEquals(52.3f, app.getSharedPreferences("settings", 0).getFloat("FromLatitude", 0), 1e-4);
    }

    /**
     * Fixed ends of the terrain profile. Several tests look up markers at these exact points with
     * titleOf.
     */
    private static final com.google.android.gms.maps.model.LatLng START = new com.google.android.gms.maps.model.LatLng(52.2, 21.0),
            END = new com.google.android.gms.maps.model.LatLng(52.25, 21.1);

    /** Two long presses with the terrain profile on; returns the saved samples once they are in. */
    private List<String> profile(Fragment screen, com.google.android.gms.maps.GoogleMap map) throws Exception {
        // Starts the local elevation server helper, then turns the profile mode on. The two long
        // presses set the start and end points.
        host.ElevationServer.start();
        screen.getView().findViewById(R.id.terrain_profile).performClick();
        map.longClick(START);
        map.longClick(END);
        // The samples are saved to this file as lines of "latitude;longitude;distance". The test
        // polls until the file holds data, because the request runs in the background.
        File temp = new File(app.getFilesDir(), "temp_elevation");
        MapJobsTest.waitFor(() -> temp.length() > 0);
        return Files.readAllLines(temp.toPath());
    }

    /**
     * Returns the title of the first marker within 1e-6 degrees of at on both axes, or null when
     * there is none.
     */
    private static String titleOf(com.google.android.gms.maps.GoogleMap map, com.google.android.gms.maps.model.LatLng at) {
        for (com.google.android.gms.maps.model.Marker m : map.markers)
            if (Math.abs(m.getPosition().latitude - at.latitude) < 1e-6 && Math.abs(m.getPosition().longitude - at.longitude) < 1e-6)
                return m.getTitle();
        return null;
    }

    @Test
    public void twoLongPressesGiveTheTerrainProfileAndATapOnItMarksASample() throws Exception {
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        com.google.android.gms.maps.GoogleMap map = map(screen);
        List<String> samples = profile(screen, map);
        // 512 samples run from START to END. The last distance field must equal the geodesic
        // distance between the ends to within 0.01.
        assertEquals(512, samples.size());
        String[] first = samples.get(0).split(";"), last = samples.get(511).split(";");
        assertEquals(START.latitude, Double.parseDouble(first[0]), 1e-6);
        assertEquals(START.longitude, Double.parseDouble(first[1]), 1e-6);
        assertEquals(END.latitude, Double.parseDouble(last[0]), 1e-6);
        assertEquals(END.longitude, Double.parseDouble(last[1]), 1e-6);
        assertEquals(u.getDistance(START.latitude, START.longitude, END.latitude, END.longitude), Double.parseDouble(last[2]), 0.01);
        com.github.mikephil.charting.charts.LineChart chart = screen.getView().findViewById(R.id.chart);
        List<com.github.mikephil.charting.data.Entry> entries = chart.getData().getDataSet().getValues();
        assertEquals(512, entries.size());

        String[] sample = samples.get(100).split(";");
        // With callListener set to true, the chart's selection listener runs, and it must put a
        // user marker on sample 100's coordinates.
        chart.highlightValue(entries.get(100).getX(), 0, true);
        assertEquals(app.getString(R.string.user_marker), titleOf(map, new com.google.android.gms.maps.model.LatLng(
                Double.parseDouble(sample[0]), Double.parseDouble(sample[1]))));

        // the map redrawn from the coordinates dialog drops the profile's markers; the chart
        // still marks a sample, which can be dragged
        shadowOf(activity).clickMenuItem(R.id.towerLocation);
        // Saving the coordinates dialog redraws the map. Highlighting again must still make a user
        // marker, which is then dragged.
        MapJobsTest.dialog(activity, "MyProgressDialog").getView().findViewById(R.id.save).performClick();
        idle();
        chart.highlightValue(entries.get(200).getX(), 0, true);
        com.google.android.gms.maps.model.Marker marked = map.markers.stream()
                .filter(marker -> app.getString(R.string.user_marker).equals(marker.getTitle())).findFirst().get();
        map.dragMarker(marked, END);
        assertEquals(END, marked.getPosition());
    }

    @Test
    public void aSavedTerrainProfileIsRestoredWhenTheMapIsReopened() throws Exception {
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        profile(screen, map(screen));
        // Opening the position screen again builds a new fragment. The markers, the START–END
        // polyline and the 512 chart points must come from the saved profile.
        screen = MainActivityTest.open(activity, R.id.nav_position);
        com.google.android.gms.maps.GoogleMap map = map(screen);
        assertEquals(app.getString(R.string.profile_marker_1), titleOf(map, START));
        assertEquals(app.getString(R.string.profile_marker_2), titleOf(map, END));
        // The newest polyline is the profile line, so the last one is compared with the two ends.
        assertEquals(java.util.Arrays.asList(START, END), map.polylines.get(map.polylines.size() - 1).getPoints());
        com.github.mikephil.charting.charts.LineChart chart = screen.getView().findViewById(R.id.chart);
        assertEquals(512, chart.getData().getDataSet().getValues().size());
    }

    @Test
    public void aLongPressOnTheProfileButtonClearsTheProfile() throws Exception {
        Fragment screen = MainActivityTest.screen(MainActivityTest.start());
        com.google.android.gms.maps.GoogleMap map = map(screen);
        profile(screen, map);
        // A long press clears everything the profile made: both end markers, any polyline through
        // START, the chart data, and the saved samples.
        screen.getView().findViewById(R.id.terrain_profile).performLongClick();
        assertEquals(null, titleOf(map, START));
        assertEquals(null, titleOf(map, END));
        assertTrue(map.polylines.stream().noneMatch(line -> line.getPoints().contains(START)));
        com.github.mikephil.charting.charts.LineChart chart = screen.getView().findViewById(R.id.chart);
        assertEquals(null, chart.getData());
        // File.length gives 0 for both an empty file and a missing one, so either passes.
        assertEquals(0, new File(app.getFilesDir(), "temp_elevation").length());
    }

    /**
     * Counts the trkpt tags after the first "sector A" name, which works only because the sector
     * track follows the logged track in the file. If the name is absent, indexOf gives -1 and
     * substring throws.
     */
    private static int countSectorPoints(String xml) {
        String sector = xml.substring(xml.indexOf("<name>sector A</name>"));
        return sector.split("<trkpt").length - 1;
    }
}
