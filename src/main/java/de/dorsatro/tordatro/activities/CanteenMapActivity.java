/*
 * Shows the canteen from the "canteen" extra as a marker on a Google map, plus the user's own
 * position when fine location permission is held or granted. onCreate asks the map fragment for
 * its map asynchronously. onMapReady stores the map, centres it on the canteen, then either turns
 * on the location layer or requests the permission. The user's answer arrives in
 * onRequestPermissionsResult.
 */
package de.dorsatro.tordatro.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Canteen;

import app.session.DiagnosticLog;

public class CanteenMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady. onRequestPermissionsResult can use it because the permission request
     * is made only after it is set.
     */
    private GoogleMap map;
    private Canteen canteen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canteen_map);

        canteen = getIntent().getParcelableExtra("canteen");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(canteen.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keep the toolbar clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0, top, 0, 0);
            return insets;
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.canteen_location_map);
        // Get a handle to the Map Fragment
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // setMyLocationEnabled throws SecurityException when the permission is not
                        // held, so the exception is caught and logged instead of ending the
                        // screen.
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException ex) {
                        DiagnosticLog.warn("Location permission should have been granted but wasn't. Exception :: " + ex);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.permission_denied_show_location), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        LatLng pos = new LatLng(canteen.latitude, canteen.longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
        map.addMarker(new MarkerOptions().position(pos));
        // The location layer needs fine location permission. Without it, the permission is
        // requested with code 1 and the layer is enabled later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }
}
