/*
 * Shows one named place on a map from the string extras name, latitude and longitude. When the map
 * is ready, it enables the my-location layer, adds a titled marker and zooms to it at level 15.
 * The first location fix then refits the camera around both the marker and the user. After that,
 * cameraMoved keeps further fixes from moving the camera.
 */
package de.dorsatro.tordatro.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import de.dorsatro.tordatro.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public class AppointmentMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Kept so the location listener can move the camera after onMapReady has returned.
     */
    private GoogleMap googleMap;
    /**
     * Kept so the listener can read the marker position again for the bounds.
     */
    private MarkerOptions markerOptions;

    private String name;
    private String latitude;
    private String longitude;

    private boolean cameraMoved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appointment_map);

        // Stored as strings and parsed with Double.valueOf in onMapReady, which throws if either
        // value is missing or not a number.
        this.name = getIntent().getStringExtra("name");
        this.latitude = getIntent().getStringExtra("latitude");
        this.longitude = getIntent().getStringExtra("longitude");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.appointmentdetails_appointment_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return insets;
        });

        // onMapReady is called later, once the fragment's map is available.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_general, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        map.setMyLocationEnabled(true);
        LatLng latLng = new LatLng(Double.valueOf(this.latitude), Double.valueOf(this.longitude));
        markerOptions = new MarkerOptions().position(latLng);
        markerOptions.title(this.name);
        map.addMarker(markerOptions);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0F));

        // On the first location update, fit the camera to the marker and the own location
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (!cameraMoved) {
                    // The bounds always hold exactly two points, the marker and the current fix,
                    // and 40 is passed as the padding around them.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(markerOptions.getPosition());
                    builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 40));
                    // Set only after the first fit, so later fixes leave the camera as it is.
                    cameraMoved = true;
                }
            }
        });
    }
}
