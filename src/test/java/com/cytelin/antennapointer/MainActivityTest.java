/*
 * Robolectric tests of the screen switching in MainActivity and of the state that passes between
 * screens. start, screen and open are shared helpers, also used by other test classes: start
 * builds a resumed activity, open waits until the app's worker threads have ended and clicks a
 * menu item, and screen returns the fragment then in flContent after running pending work.
 */
package com.cytelin.antennapointer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup takes the activity through create, start and resume; idling the main looper then runs
     * anything posted during them.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Fragment screen(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The menu commits with commit(), which runs later, so pending transactions are run before
        // flContent is read.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.flContent);
    }

    static Fragment open(MainActivity activity, int menuItem) {
        // the screen's worker threads (the address lines among them) end before it is left
        MapJobsTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t != Thread.currentThread()
                && java.util.Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith("com.cytelin."))));
        shadowOf(activity).clickMenuItem(menuItem);
        return screen(activity);
    }

    /**
     * Same file and key that MainActivity.lastMode reads; commit writes it before the next start.
     */
    private void storeMode(int mode) {
        app.getSharedPreferences("settings", 0).edit().putInt("mode", mode).commit();
    }

    @Test
    public void theMapOpensInTheLastModeUsed() {
        // With no mode stored, the default 1 applies.
        Fragment map = screen(start());
        assertTrue(map instanceof fragment_map);
        assertEquals(1, map.getArguments().getInt("mode"));

        storeMode(4);
        // A fresh activity reads the stored mode again.
        assertEquals(4, screen(start()).getArguments().getInt("mode"));

        // multi-azimuth is drawn by the map in mode 1
        storeMode(3);
        assertEquals(1, screen(start()).getArguments().getInt("mode"));
    }

    @Test
    public void theNextScreenSeesWhatTheScreenItReplacesStored() {
        MainActivity activity = start();
        MapJobsTest.map(screen(activity));
        // Sets the tower location through the map's dialog, whose fragment tag is
        // MyProgressDialog.
        shadowOf(activity).clickMenuItem(R.id.towerLocation);
        android.view.View v = MapJobsTest.dialog(activity, "MyProgressDialog").getView();
        v.findViewById(R.id.latitude).requestFocus();
        MapJobsTest.type(v, R.id.latitude, "69.5");
        v.findViewById(R.id.longitude).requestFocus();
        MapJobsTest.type(v, R.id.longitude, "19.25");
        v.findViewById(R.id.save).performClick();
        // The point saved on the azimuth map shows as From on the point-to-point map opened next.
        Fragment ptp = open(activity, R.id.nav_ptp);
        MapJobsTest.map(ptp);
        assertTrue(MapJobsTest.text(ptp, R.id.TXTfrom), MapJobsTest.text(ptp, R.id.TXTfrom).startsWith("From: [69.500000; 19.250000]"));

        // the report opens in the mode of the map that was showing
        assertEquals(2, open(activity, R.id.nav_report).getArguments().getInt("mode"));
        open(activity, R.id.nav_azimuth);
        shadowOf(activity).clickMenuItem(R.id.azimuth_to_tower);
        fragment_select_azimuth picker = (fragment_select_azimuth) MapJobsTest.dialog(activity, "MyProgressDialog");
        // The second tab takes a list of azimuths; saving it stores mode 3.
        picker.tabs.setCurrentTab(1);
        MapJobsTest.type(picker.getView(), R.id.data, "10\n120 : 35");
        picker.getView().findViewById(R.id.save).performClick();
        // The report gets the stored 3 as it is, while the map itself would get 1.
        assertEquals(3, ((fragment_raport) open(activity, R.id.nav_report)).mode);
    }

    @Test
    public void theMenuOpensEachTopLevelScreen() {
        MainActivity activity = start();
        // Each menu entry's mode argument: 2 for point to point, 4 for position, 1 for azimuth.
        assertEquals(2, open(activity, R.id.nav_ptp).getArguments().getInt("mode"));
        assertEquals(4, open(activity, R.id.nav_position).getArguments().getInt("mode"));
        assertEquals(1, open(activity, R.id.nav_azimuth).getArguments().getInt("mode"));
        assertTrue(open(activity, R.id.nav_inclinometer) instanceof fragment_inclinometer);
        assertTrue(open(activity, R.id.nav_settings) instanceof fragment_settings);
        assertTrue(open(activity, R.id.nav_report) instanceof fragment_raport);
    }

    @Test
    public void aGrantedLocationPermissionStartsTheMapsLocationUpdates() {
        MainActivity activity = start();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // No listener before the permission is granted.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result reaches the map only through MainActivity, which forwards it to the fragment
        // in flContent; request code 34 is passed on as is.
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aSettingChangedOnTheSettingsScreenIsWhereTheMapReadsIt() {
        MainActivity activity = start();
        fragment_settings settings = (fragment_settings) open(activity, R.id.nav_settings);
        CheckBoxPreference northOnTop = (CheckBoxPreference) settings.findPreference("north_on_top");
        // Checked by default before anything is stored.
        assertTrue(northOnTop.isChecked());
        northOnTop.setChecked(false);
        // The change lands in the default shared preferences, read here with true as the fallback.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("north_on_top", true));
    }

    @Test
    public void theInclinometerShowsTheTiltAndKeepsItsSignWhenReopened() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // addSensor lets the inclinometer find an accelerometer.
        shadowOf(sm).addSensor(accelerometer);
        // no smoothing: each reading shows as it is
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lowPassFilter", "1").commit();

        MainActivity activity = start();
        fragment_inclinometer inclinometer = (fragment_inclinometer) open(activity, R.id.nav_inclinometer);
        // atan(4.9 / 8.5) is 30 degrees
        ShadowSensorManager shadow = shadowOf(sm);
        // Gravity split over x and z, with y at 0.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{4.9f, 0, 8.5f}).build());
        TextView angle = inclinometer.getView().findViewById(R.id.inclinometer);
        assertEquals("30.0°", angle.getText().toString());

        // The button flips the sign of the shown angle, and the flip must survive going to
        // settings and back.
        inclinometer.getView().findViewById(R.id.button).performClick();
        open(activity, R.id.nav_settings);
        inclinometer = (fragment_inclinometer) open(activity, R.id.nav_inclinometer);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{4.9f, 0, 8.5f}).build());
        angle = inclinometer.getView().findViewById(R.id.inclinometer);
        assertEquals("-30.0°", angle.getText().toString());
    }
}
