// Stand-in for the maps library (a map renderer and map service, not rebuilt here): no tiles are
// drawn. The map keeps its camera and markers and shows them as text on a plain background; a tap
// is turned into a point around the camera target and passed to the click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private OnMapClickListener onMapClickListener;
    private TextView label;
    private float touchX;
    private float touchY;
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    GoogleMap() {
    }

    /** The view SupportMapFragment shows. */
    View createView(Context context) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.rgb(229, 227, 223));
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        frame.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                return false;
            }
        });
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(pointAt(v, touchX, touchY));
                }
            }
        });
        refresh();
        return frame;
    }

    /**
     * Linear, not a real projection: the world's 360 degrees span 256 dp at zoom 0 and twice as
     * many at each zoom level, with the camera target at the view's centre.
     */
    private LatLng pointAt(View v, float x, float y) {
        float density = v.getResources().getDisplayMetrics().density;
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, zoom) * density);
        return new LatLng(target.latitude - (y - v.getHeight() / 2f) * degreesPerPixel,
                target.longitude + (x - v.getWidth() / 2f) * degreesPerPixel);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        refresh();
    }

    public void clear() {
        markers.clear();
        refresh();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        refresh();
        return marker;
    }

    /**
     * "Map", then each marker's coordinates, after its title once its info window is open, or the
     * camera target when there is no marker.
     */
    private void refresh() {
        if (label == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map");
        if (markers.isEmpty()) {
            text.append('\n').append(format(target));
        }
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                text.append('\n').append(marker.getTitle());
            }
            text.append('\n').append(format(marker.getPosition()));
        }
        label.setText(text);
    }

    private static String format(LatLng latLng) {
        return String.format(Locale.US, "%.5f, %.5f", latLng.latitude, latLng.longitude);
    }
}
