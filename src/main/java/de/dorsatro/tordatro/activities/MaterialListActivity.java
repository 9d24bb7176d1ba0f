/*
 * Lists the stored materials of one object, given by the "objectId" and "objectType" extras, and
 * refreshes them from the server. Rows are read from MaterialStore into a MaterialAdapter. A
 * swipe, or onStart when the last recorded update is 12 hours old or more, sends a
 * GetMaterialRequest. The result returns as a local broadcast that reloads the list from the
 * store. Tapping a row opens MaterialDetailsActivity with that material and the "objectName"
 * extra.
 */
package de.dorsatro.tordatro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.campus.adapters.MaterialAdapter;
import app.database.MaterialStore;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.utils.ModalPasswordDialog;
import app.flags.SessionState;
import app.tordatro.core.TordaTroException;
import app.tordatro.core.GetMaterialRequest;

public class MaterialListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences prefs;
    private MaterialStore materialLoader;
    private MaterialAdapter materialAdapter;
    private String objectId = "";
    private String objectType = "";
    private String objectName = "";
    /**
     * Guards onRefresh so that only one GetMaterialRequest is in flight. materialReceiver clears
     * it on any result, including LOGINCHECK broadcasts.
     */
    private boolean loading = false;
    private final BroadcastReceiver materialReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loading = false;
            refreshLayout.setRefreshing(false);
            // On success the list is read again from the local store rather than from the
            // broadcast, so the request is expected to have written its results there before
            // broadcasting.
            if(intent.getBooleanExtra("success", false)) {
                reloadMaterials();
            }
            else {
                String errorMessage = intent.getStringExtra("errorMessage");
                TordaTroException.ErrorType errorType = (TordaTroException.ErrorType)intent.getSerializableExtra("errorCode");
                Intent passwordDialog;
                switch (errorType) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        passwordDialog = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialog.putExtra("message", errorMessage);
                        startActivityForResult(passwordDialog, ModalPasswordDialog.successResultCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    };

    /**
     * Opens the store, replaces the adapter's rows with the materials matching objectId and
     * objectType, calls clear on the store, and then tells the list to redraw. It must run after
     * materialLoader and materialAdapter are created in onCreate.
     */
    private void reloadMaterials() {
        materialLoader.open();
        materialAdapter.setMaterials(materialLoader.getMaterials(objectId, objectType));
        materialLoader.close();
        materialAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        if(!loading) {
            loading = true;
            refreshLayout.setRefreshing(true);
            // The result arrives later in materialReceiver, which stops the spinner and resets
            // loading.
            new GetMaterialRequest(objectId, objectType).send();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ModalPasswordDialog.successResultCode) {
            if(resultCode == ModalPasswordDialog.cancelResultCode) {
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_material_list);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            int statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            view.setPadding(0, statusBar, 0, 0);
            return insets;
        });

        Intent intent = getIntent();
        this.objectId = intent.getStringExtra("objectId");
        this.objectType = intent.getStringExtra("objectType");
        this.objectName = intent.getStringExtra("objectName");

        materialLoader = new MaterialStore(this);
        this.materialAdapter = new MaterialAdapter(this);

        ListView materialList = findViewById(R.id.Material_List);
        refreshLayout = findViewById(R.id.Material_List_Refresh_Layout);
        prefs = this.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.primaryColor, R.color.primaryColorLight, R.color.accentColor, R.color.accentColorLight);
        materialList.setAdapter(materialAdapter);
        // Hands the selected material and this screen's objectName to the details screen, which
        // uses objectName as the folder name for downloads.
        materialList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailsIntent = new Intent(MaterialListActivity.this, MaterialDetailsActivity.class);
                detailsIntent.putExtra("material", materialAdapter.getItem(position));
                detailsIntent.putExtra("objectName", objectName);
                startActivity(detailsIntent);
            }
        });

        reloadMaterials();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            this.finish();
        }

        return true;
    }

    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(materialReceiver);
    }

    public void onResume() {
        super.onResume();

        // When SessionState.materialsDirty is set, the list is reloaded from the store and the flag is
        // cleared, so the reload happens only once per setting.
        if(SessionState.materialsDirty) {
            SessionState.materialsDirty = false;
            reloadMaterials();
        }

        // Results are received only between onResume and onPause, where the receiver is
        // unregistered from both filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(materialReceiver, new IntentFilter("GETMATERIAL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(materialReceiver, new IntentFilter("LOGINCHECK"));
        // A refresh still running when this screen paused has lost its result, so it is sent
        // again.
        if (loading) {
            loading = false;
            onRefresh();
        }
    }

    public void onStart() {
        super.onStart();

        // The key combines the object id and type, e.g. "Material_Last_Update_42_course". A
        // missing entry defaults to 0, so the first visit always refreshes.
        long lastRequestTime = prefs.getLong("Material_Last_Update_" + objectId + "_" + objectType, 0);
        // 12*60*60*1000 is 43,200,000 ms, i.e. 12 hours. The product fits in an int before it is
        // widened for the long comparison.
        boolean forceForegroundLoad = System.currentTimeMillis() - lastRequestTime >= 12*60*60*1000;

        if(forceForegroundLoad) {
            // The refresh is posted 500 ms later rather than run at once, which leaves time for
            // onResume to register materialReceiver before the request can answer.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 500);
        }
    }
}
