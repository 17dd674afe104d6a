package com.cytelin.antennapointer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: puts the top-level screens into R.id.flContent and switches between them from its
 * menu. The map opens in the last mode used.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null)
            showMap(lastMode());
    }

    /**
     * The "mode" that the map and its dialogs store. Multi-azimuth (3) is drawn by the map in mode 1.
     */
    private int lastMode() {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        return settings.getInt("mode", 1);
    }

    private void showMap(int mode) {
        show(new fragment_map(), mode == 3 ? 1 : mode);
    }

    private void show(Fragment fragment, int mode) {
        closeScreen();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
    }

    /**
     * Takes the showing screen down at once, so that its onPause has stored its state before the
     * next screen reads it.
     */
    private void closeScreen() {
        FragmentManager fm = getFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment current = fm.findFragmentById(R.id.flContent);
        if (current != null)
            fm.beginTransaction().remove(current).commitNow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_azimuth:
                showMap(1);
                return true;
            case R.id.nav_ptp:
                showMap(2);
                return true;
            case R.id.nav_position:
                showMap(4);
                return true;
            case R.id.nav_report:
                closeScreen();
                show(new fragment_raport(), lastMode());
                return true;
            case R.id.nav_inclinometer:
                show(new fragment_inclinometer(), 0);
                return true;
            case R.id.nav_settings:
                show(new fragment_settings(), 0);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragments ask through ActivityCompat.requestPermissions(getActivity(), ...), so the
     * results come here: they are handed on to the screen in flContent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.flContent);
        if (fragment != null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
