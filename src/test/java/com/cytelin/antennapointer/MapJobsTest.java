/*
 * Drives the main activity through its menus, dialogs and map in a simulated Android runtime, then
 * checks the labels, stored settings and map shapes that result. Each test first writes a known
 * start point, mode or target into the "settings" preferences so the activity opens in a fixed
 * state. It then clicks menu items, types into dialog fields and presses save. The static helpers
 * drain the main looper so that posted work and fragment transactions finish before the asserts.
 * waitFor also sleeps, so results from the app's worker threads can arrive. The markers tests
 * import these helpers.
 */
package com.cytelin.antennapointer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The map's jobs in the azimuth and point-to-point modes, through its menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * The application context; its "settings" preferences are where the tests seed the start point
     * and read back what the app stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task already queued on the main looper. Clicks, dialogs, fragment transactions
     * and map callbacks are posted rather than run at once, so asserts made without this would see
     * the old state.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a worker thread of the app has made the condition true. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Polls up to 500 times with a 20 ms sleep, so a condition gets about ten seconds before
        // the final assert fails the test. The loop stops as soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of letting the loop go on.
                throw new AssertionError(e);
            }
        }
        // One last pass over the looper, so a result that a worker posted just before the loop
        // ended is still applied before the check.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The map arrives through a callback, so a one-slot array carries it out of the lambda. Idling
     * the looper lets the callback run; if it never ran, the result is null.
     */
    static GoogleMap map(Fragment screen) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /**
     * Reads a label of the screen as a plain string, so the tests can check the formatted texts by
     * prefix.
     */
    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Idles the looper and flushes pending fragment transactions so that a dialog just shown from
     * a menu can be found by its tag. The result is null once that dialog has been dismissed,
     * which the tests use to detect that a job ended.
     */
    static Fragment dialog(MainActivity activity, String tag) {
        idle();
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Stores the start point as float preferences, the type the tests read back later. commit
     * writes synchronously, so the activity started next already sees it.
     */
    private void from(double lat, double lon) {
        app.getSharedPreferences("settings", 0).edit().putFloat("FromLatitude", (float) lat)
                .putFloat("FromLongitude", (float) lon).commit();
    }

    @Test
    public void aSingleAzimuthDrawsTheLineFromTheStartPoint() {
        from(52.2297, 21.0122);
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        shadowOf(activity).clickMenuItem(R.id.azimuth_to_tower);
        View dialog = dialog(activity, "MyProgressDialog").getView();
        type(dialog, R.id.azimuth, "120");
        // A comma works as the decimal separator: "35,5" becomes 35.50 km in the label checked
        // below.
        type(dialog, R.id.distance, "35,5");
        dialog.findViewById(R.id.save).performClick();
        idle();

        assertTrue(text(screen, R.id.TXTopis).startsWith("Bearing: 120.0°, Distance: 35.50 km"));
        GoogleMap map = map(screen);
        // The last polyline drawn is the azimuth line and its second point is the far end. That
        // end must lie 35.5 km from the start within 0.01 km, that is 10 m.
        LatLng to = map.polylines.get(map.polylines.size() - 1).getPoints().get(1);
        assertEquals(35.5, new utils().getDistance(52.2297, 21.0122, to.latitude, to.longitude), 0.01);
        assertEquals(120f, app.getSharedPreferences("settings", 0).getFloat("bearing", 0), 0.01);
        // the tower is stored at the end of that line
        assertEquals(to.latitude, app.getSharedPreferences("settings", 0).getFloat("TowerLatitude", 0), 1e-4);

        // a bearing that is not a number is refused and the dialog stays
        shadowOf(activity).clickMenuItem(R.id.azimuth_to_tower);
        // The dialog is shown again, so its view is fetched anew rather than reusing the dismissed
        // one.
        dialog = dialog(activity, "MyProgressDialog").getView();
        type(dialog, R.id.azimuth, "abc");
        dialog.findViewById(R.id.save).performClick();
        // The refusal is reported as a toast carrying the wrongdata string.
        assertEquals(app.getString(R.string.wrongdata), ShadowToast.getTextOfLatestToast());
        // The dialog is still found by its tag, so save did not dismiss it.
        assertNotNull(dialog(activity, "MyProgressDialog"));
    }

    @Test
    public void theFreeEditionTakesThreeAzimuthsAtMost() {
        from(52.2297, 21.0122);
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        shadowOf(activity).clickMenuItem(R.id.azimuth_to_tower);
        fragment_select_azimuth picker = (fragment_select_azimuth) dialog(activity, "MyProgressDialog");
        // The second tab takes several azimuths as text, one per line.
        picker.tabs.setCurrentTab(1);
        type(picker.getView(), R.id.data, "10\n120 : 35\n110 140 : 5 15\n200\n300");
        picker.getView().findViewById(R.id.save).performClick();
        idle();

        String stored = app.getSharedPreferences("settings", 0).getString("multiAzimuth", "");
        assertEquals("10.0;-1.0;10.0;10.0#120.0;120.0;35.0;35.0#110.0;140.0;5.0;15.0", stored);
        // The label lists the bearings in the typed order and shows the range as 110.0° => 140.0°.
        assertTrue(text(screen, R.id.TXTopis).startsWith("Bearing: 10.0°, 120.0°, 110.0° => 140.0°, Declination"));
    }

    @Test
    public void pointToPointShowsBearingAndDistanceAndALongPressMovesTheStart() {
        from(52.2297, 21.0122);
        // Mode 2 opens point to point, with Cracow stored as the target.
        app.getSharedPreferences("settings", 0).edit().putInt("mode", 2).putFloat("ToLatitude", 50.0647f)
                .putFloat("ToLongitude", 19.9450f).commit();
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        GoogleMap map = map(screen);
        // Warsaw to Cracow gives a bearing of 197.6° and a distance of 251.98 km. The label is
        // passed as the assert message, so a failure prints it.
        assertTrue(text(screen, R.id.TXTopis), text(screen, R.id.TXTopis).startsWith("Bearing: 197.6°, Distance: 251.98 km"));

        // A long press on the map moves the start point. The new point appears both in the stored
        // settings and in the From label, printed with six decimals.
        map.longClick(new LatLng(52.0, 21.0));
        assertEquals(52.0f, app.getSharedPreferences("settings", 0).getFloat("FromLatitude", 0), 1e-4);
        assertTrue(text(screen, R.id.TXTfrom).startsWith("From: [52.000000; 21.000000]"));
    }

    @Test
    public void theCompassShowsTheHeadingAgainstTrueNorth() {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        android.hardware.Sensor magnetometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        // Registers an accelerometer and a magnetometer with the sensor service, so the screen has
        // both to listen to.
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetometer);
        // Sets lowPassFilter to 1 and compassOffset to 30, as strings in the default preferences.
        // The expected text below adds the 30 to the heading.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lowPassFilter", "1").putString("compassOffset", "30").commit();
        from(52.2297, 21.0122);
        Fragment screen = MainActivityTest.screen(MainActivityTest.start());
        map(screen);

        // lying flat, the top of the phone towards magnetic north
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        // The field has no east part and points north and down, which gives a magnetic heading of
        // 0°.
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{0, 20, -40}).build());
        // the declination is taken at From
        float declination = new android.hardware.GeomagneticField(52.2297f, 21.0122f, 0, System.currentTimeMillis()).getDeclination();
        // The expected text is 0 plus the declination plus 30, wrapped into 0 to 359 and rounded.
        // For example, a declination of 6.4 gives (360 + 6.4 + 30) % 360 = 36.4, shown as 36°.
        assertEquals(Math.round((360 + declination + 30) % 360) + "°", text(screen, R.id.kompas));
    }

    @Test
    public void theToggleSwitchesBetweenHybridAndNormal() {
        Fragment screen = MainActivityTest.screen(MainActivityTest.start());
        GoogleMap map = map(screen);
        // The map opens as hybrid, and each press of the toggle flips the type, so two presses
        // bring it back.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        screen.getView().findViewById(R.id.toogle).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        screen.getView().findViewById(R.id.toogle).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void withoutATargetPointToPointAimsTenKilometresSouthEast() {
        from(52.2297, 21.0122);
        app.getSharedPreferences("settings", 0).edit().putInt("mode", 2).commit();
        Fragment screen = MainActivityTest.screen(MainActivityTest.start());
        map(screen);
        // With no stored target, the To point is 10 km from the start at a bearing of 135°.
        assertTrue(text(screen, R.id.TXTopis), text(screen, R.id.TXTopis).startsWith("Bearing: 135.0°, Distance: 10.00 km"));
    }

    @Test
    public void typedCoordinatesAreCheckedThenMoveTheStart() {
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        map(screen);
        shadowOf(activity).clickMenuItem(R.id.towerLocation);
        Fragment tower = dialog(activity, "MyProgressDialog");
        View v = tower.getView();
        // Focus goes to the plain latitude field before typing, as it would on a device.
        v.findViewById(R.id.latitude).requestFocus();
        // text that is no number yet is passed over
        type(v, R.id.latitude, ".");
        // 95 reads as a number but lies outside -90 to 90, so save is refused with the
        // wrongLatitude toast.
        type(v, R.id.latitude, "95");
        v.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.wrongLatitude), ShadowToast.getTextOfLatestToast());

        // degrees, minutes and seconds fill the masked field's slots
        v.findViewById(R.id.latitude_masked).requestFocus();
        ((EditText) v.findViewById(R.id.latitude_masked)).setText("521346");
        // The six digits typed into the mask are laid out as degrees 52, minutes 13 and seconds
        // 46.
        assertEquals("52°13'46\"", ((EditText) v.findViewById(R.id.latitude_masked)).getText().toString());
        // The plain field gets the decimal value: 52 + 13/60 + 46/3600 = 52.229444.
        assertEquals("52.229444", ((EditText) v.findViewById(R.id.latitude)).getText().toString());
        v.findViewById(R.id.longitude).requestFocus();
        type(v, R.id.longitude, ".");
        type(v, R.id.longitude, "21.0122");
        v.findViewById(R.id.save).performClick();
        idle();
        // Save moves the start to the typed point, shown with six decimals.
        assertTrue(text(screen, R.id.TXTfrom), text(screen, R.id.TXTfrom).startsWith("From: [52.229444; 21.012200]"));
    }

    /** Searches the address dialog for the text and returns its list of results. */
    private static android.widget.ListView search(MainActivity activity, String text) {
        // The antennaLocation menu opens the address search dialog under the same MyProgressDialog
        // tag as the other dialogs.
        shadowOf(activity).clickMenuItem(R.id.antennaLocation);
        View v = dialog(activity, "MyProgressDialog").getView();
        type(v, R.id.searchtext, text);
        v.findViewById(R.id.searchbutton).performClick();
        return v.findViewById(R.id.list);
    }

    @Test
    public void anAddressFoundByNameBecomesTheStartOrTheTarget() {
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        map(screen);
        // "NORD" gives exactly one match. Clicking it sets the start to that place's coordinates,
        // and the address is added to the From label later, so the test polls for it.
        android.widget.ListView found = search(activity, "NORD");
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found, 0, 0);
        waitFor(() -> text(screen, R.id.TXTfrom).endsWith(", Finnmark, Norway, Nordkapp"));
        assertTrue(text(screen, R.id.TXTfrom).startsWith("From: [71.168500; 25.783800]"));

        // In point to point mode the same dialog fills the To point instead.
        Fragment ptp = MainActivityTest.open(activity, R.id.nav_ptp);
        map(ptp);
        // point to point starts the dialog on To
        found = search(activity, "iqaluit");
        found.performItemClick(found, 0, 0);
        waitFor(() -> text(ptp, R.id.TXTto).startsWith("To: [63.746700; -68.517000], Nunavut, Canada, Iqaluit"));

        // A name with no match shows the foundNothing toast.
        search(activity, "Atlantis");
        assertEquals(app.getString(R.string.foundNothing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void degreesTypedInTheCoordinatesDialogKeepTheHemisphereItShows() {
        // The start lies south and west, so the coordinates dialog opens with the south button
        // checked.
        from(-33.5, -70.25);
        MainActivity activity = MainActivityTest.start();
        Fragment screen = MainActivityTest.screen(activity);
        map(screen);
        shadowOf(activity).clickMenuItem(R.id.towerLocation);
        android.app.DialogFragment tower = (android.app.DialogFragment) dialog(activity, "MyProgressDialog");
        // as wide as on a phone, where the masked fields have room to take the focus
        tower.getDialog().getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        idle();
        View v = tower.getView();
        assertTrue(((android.widget.RadioButton) v.findViewById(R.id.latitude_south)).isChecked());
        v.findViewById(R.id.latitude_masked).requestFocus();
        ((EditText) v.findViewById(R.id.latitude_masked)).setText("473000");
        // The digits typed carry no sign. Because the dialog shows south, 47°30'00" is stored as
        // -47.5.
        v.findViewById(R.id.longitude_masked).requestFocus();
        ((EditText) v.findViewById(R.id.longitude_masked)).setText("0701500");
        v.findViewById(R.id.save).performClick();
        idle();
        // The longitude 070°15'00" likewise stays west: -70.25.
        assertTrue(text(screen, R.id.TXTfrom), text(screen, R.id.TXTfrom).startsWith("From: [-47.500000; -70.250000]"));
    }
}
