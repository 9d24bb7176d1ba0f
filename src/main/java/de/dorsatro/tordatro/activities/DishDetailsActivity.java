/*
 * Shows one dish passed in the launching intent under the Parcelable extra "dish": its name,
 * category, per-group prices, diet icons and additive list. The star starts from the "favorite"
 * extra. Tapping it adds or removes the dish name in MenuStore, flips the icon and sets
 * SessionState.favoritesChanged.
 */
package de.dorsatro.tordatro.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Additive;
import de.dorsatro.tordatro.models.Dish;

import app.database.MenuStore;
import app.flags.SessionState;

public class DishDetailsActivity extends AppCompatActivity implements View.OnClickListener {

	/*---------- Members ----------*/

	private Dish dish;
	/**
	 * Mirrors the star currently shown; onClick flips it together with the stored favorite and the
	 * icon.
	 */
	private boolean isFavorite;
	private ImageView favoriteIcon;

	/**
	 * Opened and closed around each single toggle in onClick rather than held open for the whole
	 * screen.
	 */
	private MenuStore favoritesEditor;

    /*---------- Methods ----------*/

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.addToFavorites:
				// Favorites are keyed by dish name, so two dishes with the same name share one
				// favorite state.
				this.favoritesEditor.open();

				if (this.isFavorite) {
					this.favoritesEditor.deleteFavoriteDish(this.dish.name);
					this.favoriteIcon.setImageResource(R.drawable.star_outline);
					this.isFavorite = false;
				} else {
					this.favoritesEditor.insertFavoriteDish(this.dish.name);
					this.favoriteIcon.setImageResource(R.drawable.star);
					this.isFavorite = true;
				}

				this.favoritesEditor.close();
                // Set on every toggle, even when a second tap restores the original state.
                SessionState.favoritesChanged = true;
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dishdetails);

		Toolbar toolbar = this.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.dish_details);

		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);

            return windowInsets;
        });

		this.favoritesEditor = new MenuStore(this);

		TextView nameView = this.findViewById(R.id.mealName);
		TextView categoryView = this.findViewById(R.id.mealCategory);

		TextView priceStudentsView = this.findViewById(R.id.mealPriceStudents);
		RelativeLayout priceStudentsContainer = this.findViewById(R.id.priceContainerStudents);

		TextView priceOfficialsView = this.findViewById(R.id.mealPriceOfficials);
		RelativeLayout priceOfficialsContainer = this.findViewById(R.id.priceContainerOfficials);

		TextView priceGuestsView = this.findViewById(R.id.mealPriceGuests);
		RelativeLayout priceGuestsContainer = this.findViewById(R.id.priceContainerGuests);

		TextView additivesView = this.findViewById(R.id.mealAdditives);
		this.favoriteIcon = this.findViewById(R.id.addToFavorites);
		LinearLayout iconContainer = this.findViewById(R.id.dishIcons);

		// The "dish" extra is required here, because its fields are read directly below.
		this.dish = this.getIntent().getParcelableExtra("dish");
		this.isFavorite = this.getIntent().getBooleanExtra("favorite", false);

		nameView.setText(this.dish.name);
		categoryView.setText(this.dish.category);

		// A price row is hidden when its value is null or only whitespace, so a group without a
		// price shows no empty row.
		if (this.dish.priceStudents == null || this.dish.priceStudents.trim().length() <= 0) {
			priceStudentsContainer.setVisibility(View.GONE);
		} else {
			priceStudentsView.setText(this.dish.priceStudents);
		}

		if (this.dish.priceOfficials == null || this.dish.priceOfficials.trim().length() <= 0) {
			priceOfficialsContainer.setVisibility(View.GONE);
		} else {
			priceOfficialsView.setText(this.dish.priceOfficials);
		}

		if (this.dish.priceGuests == null || this.dish.priceGuests.trim().length() <= 0) {
			priceGuestsContainer.setVisibility(View.GONE);
		} else {
			priceGuestsView.setText(this.dish.priceGuests);
		}

		this.favoriteIcon.setOnClickListener(this);

		if (this.isFavorite) {
			this.favoriteIcon.setImageResource(R.drawable.star);
		} else {
			this.favoriteIcon.setImageResource(R.drawable.star_outline);
		}

		// Additives without an icon name are skipped. An icon name not matched below still adds an
		// ImageView, one with no image set.
		for (Additive additive : this.dish.additives) {
			if (additive.icon == null || additive.icon.length() <= 0) {
				continue;
			}

			ImageView icon = new ImageView(this);

			if (additive.icon.compareTo("beef") == 0) {
				icon.setImageResource(R.drawable.beef);
			} else if (additive.icon.compareTo("bio") == 0) {
				icon.setImageResource(R.drawable.bio);
			} else if (additive.icon.compareTo("vegetarian") == 0) {
				icon.setImageResource(R.drawable.vegetarisch);
			} else if (additive.icon.compareTo("vegan") == 0) {
				icon.setImageResource(R.drawable.vegan);
			} else if (additive.icon.compareTo("pork") == 0) {
				icon.setImageResource(R.drawable.pork);
			} else if (additive.icon.compareTo("chicken") == 0) {
				icon.setImageResource(R.drawable.geflugel);
			} else if (additive.icon.compareTo("glutenfree") == 0) {
				icon.setImageResource(R.drawable.glutenfrei);
			} else if (additive.icon.compareTo("lactosefree") == 0) {
				icon.setImageResource(R.drawable.laktosefrei);
			}

			iconContainer.addView(icon);
		}

		String additives = "";

		// Joins every additive, including those without an icon, as "id - name" lines with
		// newlines only between entries. For example, two additives give "1 - X", a newline, then
		// "2 - Y", and an empty list gives empty text.
		for (int i = 0; i < this.dish.additives.size(); i += 1) {
			additives += this.dish.additives.get(i).additiveId + " - " + this.dish.additives.get(i).name;

			if (i < this.dish.additives.size() - 1) {
				additives += "\n";
			}
		}

		additivesView.setText(additives);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_dashboard_order, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity; true is returned for every item.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}

		return true;
	}
}
