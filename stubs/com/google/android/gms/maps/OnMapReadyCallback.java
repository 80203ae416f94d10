// Stand-in for the maps library (a map renderer and map service, not rebuilt here): told when the
// GoogleMap of a SupportMapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
