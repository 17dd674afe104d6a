/*
 * Drives one Robolectric MainActivity through a fixed walk of menu clicks, button clicks and back
 * presses, asserting the class of each screen or dialog reached. The helpers share the activity
 * field: menu clicks an item, dialog flushes the looper and fragment manager, takes the dialog by
 * tag and dismisses it, and back pops one screen. Order matters, as each group of clicks acts on
 * the screen the step before left open.
 */
package com.cytelin.antennapointer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From MainActivity, the map's own menus and the screens' buttons open each dialog and sub-screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {

    private MainActivity activity;

    /**
     * Dismissing before the return leaves no dialog open for the next click. A missing tag fails
     * with NullPointerException, and a fragment that is not a DialogFragment fails with
     * ClassCastException.
     */
    private Fragment dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
        ((DialogFragment) f).dismiss();
        activity.getFragmentManager().executePendingTransactions();
        return f;
    }

    private Fragment menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        return MainActivityTest.screen(activity);
    }

    private void back() {
        activity.getFragmentManager().popBackStackImmediate();
        // as on a phone, what the screen posted runs before the next tap
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachDialogAndSubScreenOpens() {
        activity = MainActivityTest.start();
        menu(R.id.antennaLocation);
        assertTrue(dialog("MyProgressDialog") instanceof fragment_geokoder);
        menu(R.id.towerLocation);
        assertTrue(dialog("MyProgressDialog") instanceof fragment_tower);
        menu(R.id.azimuth_to_tower);
        // Looked up without dialog(), so it stays open for the help-button click; the later
        // dialog("MyProgressDialog") call closes it.
        Fragment azimuth = activity.getFragmentManager().findFragmentByTag("MyProgressDialog");
        assertTrue(azimuth instanceof fragment_select_azimuth);
        azimuth.getView().findViewById(R.id.multizimuthHelp).performClick();
        assertTrue(dialog("help") instanceof fragment_multiazimuth_help);
        dialog("MyProgressDialog");

        assertTrue(menu(R.id.fromFile2) instanceof fragment_new_fromFile);
        back();
        assertTrue(menu(R.id.markers) instanceof fragment_marker);
        // Clicked while the marker screen is shown, so back() comes only after the import check.
        menu(R.id.add_marker);
        assertTrue(dialog("AddMarker") instanceof fragment_addMarker);
        menu(R.id.export_markers);
        assertTrue(dialog("ExportMarkers") instanceof fragment_export_markers);
        menu(R.id.import_markers);
        assertTrue(dialog("ImportMarkers") instanceof fragment_import_markers);
        back();

        MainActivityTest.open(activity, R.id.nav_position);
        Fragment sectors = menu(R.id.insertSectors);
        assertTrue(sectors instanceof fragment_sectors);
        sectors.getView().findViewById(R.id.add).performClick();
        // The sector screen reuses the AddMarker, ExportMarkers and ImportMarkers tags but opens
        // its own sector dialog classes.
        assertTrue(dialog("AddMarker") instanceof fragment_addSector);
        menu(R.id.export_markers);
        assertTrue(dialog("ExportMarkers") instanceof fragment_export_sectors);
        menu(R.id.import_markers);
        assertTrue(dialog("ImportMarkers") instanceof fragment_import_sectors);
        menu(R.id.sectorsHelp);
        assertTrue(dialog("help") instanceof fragment_sector_help);
    }
}
