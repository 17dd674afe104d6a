// Stand-in for the Google Maps SDK's MapView (a renderer served only with Play services): draws no
// tiles. It holds the SDK's button panel (a RelativeLayout with views 1, 2, 4 and 5) that
// fragment_map moves, and hands one GoogleMap to getMapAsync on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout buttons = new RelativeLayout(context);
        for (int id : new int[]{1, 2, 4, 5}) {
            View button = id == 2 ? new ImageView(context) : new View(context);
            button.setId(id);
            buttons.addView(button, new RelativeLayout.LayoutParams(48, 48));
        }
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
