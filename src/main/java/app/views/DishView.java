/*
 * Renders one cafeteria dish as a list row: a day header, name, category, price line, an optional
 * flag icon and a strip of additive icons. The constructor only inflates list_item_cafeteria and
 * caches its views. setDish stores the dish and the icon flag, and bindDate then writes
 * everything, so setDish must run before the first bindDate.
 */
package app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.Additive;
import de.dorsatro.tordatro.models.Dish;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DishView extends LinearLayout {

    private Dish dish;
    private final Context context;

    /**
     * Set by the caller through setDish. bindDate shows flagIcon only when this is true; otherwise
     * it hides the icon with GONE, so the icon takes no space.
     */
    private boolean iconVisible = false;

    private final LinearLayout dayHeader;
    private final TextView dateText;

    private final TextView nameText;
    private final TextView categoryText;
    private final TextView priceText;
    private final ImageView flagIcon;
    private final LinearLayout additivesLayout;

    public DishView(Context context) {
        super(context);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_cafeteria, this, true);

        this.dayHeader = (LinearLayout) findViewById(R.id.dayHeader);

        this.dateText = (TextView) findViewById(R.id.date);
        this.nameText = (TextView) findViewById(R.id.dishName);
        this.categoryText = (TextView) findViewById(R.id.dishCategory);
        this.priceText = (TextView) findViewById(R.id.price);

        this.flagIcon = (ImageView) findViewById(R.id.flagIcon);
        this.additivesLayout = (LinearLayout) findViewById(R.id.additives);
    }

    public void bindDate(Calendar date) {
        // Hides the day header when the dish's day matches date in day, month and year; the time
        // of day is not compared.
        if( dish.day.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) &&
                dish.day.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                dish.day.get(Calendar.YEAR) == date.get(Calendar.YEAR) ) {
            this.dayHeader.setVisibility(View.GONE);
        }
        else { this.dayHeader.setVisibility(View.VISIBLE); }

        if( this.iconVisible == true ) { this.flagIcon.setVisibility(View.VISIBLE); }
        else { this.flagIcon.setVisibility(View.GONE); }

        // Clearing first keeps a reused row from piling up the icons of earlier dishes across
        // binds.
        this.additivesLayout.removeAllViews();
        // dish.additives must be non-null for this loop; additives with a null or empty icon key
        // are skipped.
        for(final Additive additive : this.dish.additives) {
            if(additive.icon != null && additive.icon.length() > 0) {

                ImageView additiveIcon = new ImageView(context);

                // Keys are compared exactly and case-sensitively, and each non-empty key adds one
                // ImageView to the strip.
                if(additive.icon.compareTo("beef") == 0) { additiveIcon.setImageResource(R.drawable.ic_beef); }
                else if(additive.icon.compareTo("bio") == 0) { additiveIcon.setImageResource(R.drawable.ic_organic); }
                else if(additive.icon.compareTo("vegetarian") == 0) { additiveIcon.setImageResource(R.drawable.ic_vegetarian); }
                else if(additive.icon.compareTo("vegan") == 0) { additiveIcon.setImageResource(R.drawable.ic_vegan); }
                else if(additive.icon.compareTo("pork") == 0) { additiveIcon.setImageResource(R.drawable.ic_swine); }
                else if(additive.icon.compareTo("chicken") == 0) { additiveIcon.setImageResource(R.drawable.ic_chicken); }
                else if(additive.icon.compareTo("glutenfree") == 0) { additiveIcon.setImageResource(R.drawable.ic_gluten_free); }
                else if(additive.icon.compareTo("lactosefree") == 0) { additiveIcon.setImageResource(R.drawable.ic_lactose_free); }

                this.additivesLayout.addView(additiveIcon);
            }
        }

        // With no icons the strip is GONE and takes no space in the row.
        if(this.additivesLayout.getChildCount() > 0) { this.additivesLayout.setVisibility(View.VISIBLE); }
        else { this.additivesLayout.setVisibility(View.GONE); }

        // Formats the date as full weekday name, day number and full month name in the default
        // locale.
        SimpleDateFormat dayNameFormatter = new SimpleDateFormat("EEEE, d. MMMM", Locale.getDefault());
        String dateString = dayNameFormatter.format(this.dish.day.getTime());

        this.dateText.setText(dateString);
        this.nameText.setText(this.dish.name);
        this.categoryText.setText(this.dish.category);

        // Prices are joined in the order students, officials, guests, with " / " between them.
        // Blank or whitespace-only prices are skipped, and non-blank ones are appended untrimmed.
        // With only students "2,50" and guests "4,00" set, the text is "2,50 / 4,00"; with none
        // set, it is empty.
        String priceString = "";
        if(this.dish.priceStudents != null && this.dish.priceStudents.trim().length() > 0) {
            priceString = this.dish.priceStudents;
        }

        if(this.dish.priceOfficials != null && this.dish.priceOfficials.trim().length() > 0) {
            if(priceString.length() > 0) { priceString += " / " + this.dish.priceOfficials; }
            else { priceString += this.dish.priceOfficials; }
        }

        if(this.dish.priceGuests != null && this.dish.priceGuests.trim().length() > 0) {
            if(priceString.length() > 0) { priceString += " / " + this.dish.priceGuests; }
            else { priceString += this.dish.priceGuests; }
        }

        this.priceText.setText(priceString);
    }

    /**
     * Only stores the values; nothing on screen changes until bindDate runs.
     */
    public void setDish(Dish dish, boolean iconVisible) {
        this.dish = dish;
        this.iconVisible = iconVisible;
    }
}
