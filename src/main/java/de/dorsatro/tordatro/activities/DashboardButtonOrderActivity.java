/*
 * Shows the dashboard section ids for reordering. The list is seeded from the
 * "dashboardButtonOrder" preference, or from the default ids in mainScreenIds when nothing is
 * saved, and is handed to DashboardEditAdapter; this activity itself writes nothing back.
 */
package de.dorsatro.tordatro.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;

import java.util.ArrayList;
import java.util.Collections;

import ui.campus.adapters.DashboardEditAdapter;

public class DashboardButtonOrderActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dashboard_order);

		Toolbar toolbar = this.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.configure_dashboard);

		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Pads the toolbar's top by the system bar inset so it sits below the status bar; the
		// insets are returned unconsumed so other views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);

            return windowInsets;
        });

		SharedPreferences preferences = this.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
		String buttonOrder = preferences.getString("dashboardButtonOrder", "");

		String[] buttons;

		if (buttonOrder.length() == 0) {
			buttons = this.getResources().getStringArray(R.array.mainScreenIds);
		} else {
			// The saved string ends with a comma as written by loadButtonOrder; split drops that
			// trailing empty piece.
			buttons = buttonOrder.split(",");
		}

		ArrayList<String> items = new ArrayList<>();
		Collections.addAll(items, buttons);

		DashboardEditAdapter adapter = new DashboardEditAdapter(this, items);
		ListView listView = this.findViewById(R.id.dashboardOrderList);

		listView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_dashboard_order, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; every item reports as handled because true is always returned.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}

		return true;
	}
}
