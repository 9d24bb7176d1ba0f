/*
 * Shows the student ID and transport ticket as tabs in a ViewPager2, adding each card type only
 * when the matching permission allows it. On creation, permissions cached in shared preferences
 * decide the cards. On start, if the cache is at least 12 hours old, the rights service is queried
 * for "P_VIEWSTUD" and then "P_VIEWPTT" in turn. The results change the adapter's card list and
 * update the cache. A NoCard entry stands in whenever the list ends up empty after the rights
 * check.
 */
package de.dorsatro.tordatro.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;
import de.dorsatro.tordatro.models.HasPermissionResult;

import ui.campus.adapters.CardPagerAdapter;

import app.session.CardHost;
import app.session.CardType;
import app.session.RightsService;

/**
 * This subclass of Activity implements the IdentityCards view. It displays
 * the user's student ID and transport ticket, showing only the cards the user
 * is permitted to view.
 */
public class IdentityCardsActivity extends androidx.appcompat.app.AppCompatActivity implements CardHost {

    /**
     * Its page list is the cardAdapter's cards list, which addCard and removeCard change in place
     * before each notifyDataSetChanged.
     */
    ViewPager2                  pager;
    CardPagerAdapter            cardAdapter;
    TabLayout                   tabLayout;
    /**
     * Starts hidden and is shown while the tab mediator labels an IdentityCard or TransportTicket
     * tab.
     */
    CardView                    cardView;

    SharedPreferences           prefs;

    /**
     * Start up activity and set up layout elements
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity_cards);
        prefs = TordaTroApplication.getAppContext().getSharedPreferences("tordaTro", Context.MODE_PRIVATE);

        // Set up toolbar and actionbar
        Toolbar toolbar = findViewById(R.id.toolbar_identity_cards);
        toolbar.setTitle(this.getString(R.string.menuitem_identity_cards));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            v.setPadding(0,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                    0, 0);
            return insets;
        });

        // Set up TabBar and hide the card view
        tabLayout = findViewById(R.id.pager_tabs);
        cardView = findViewById(R.id.cardView);
        cardView.setVisibility(View.GONE);

        // Set up ViewPager using a TabBar
        pager = findViewById(R.id.pager);
        cardAdapter = new CardPagerAdapter(this);
        pager.setAdapter(cardAdapter);

        new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy(){
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // Tab titles follow the card type at each position. Types other than the two known
                // ones keep the generic title and hide the card view.
                CardType thisCard = (CardType) cardAdapter.cards.get(position);

                int pageTitle = R.string.menuitem_identity_cards;

                switch(thisCard) {

                    default:
                        cardView.setVisibility(View.GONE);
                        break;

                    case IdentityCard:
                        pageTitle = R.string.cardtype_student_id;
                        cardView.setVisibility(View.VISIBLE);
                        break;

                    case TransportTicket:
                        pageTitle = R.string.cardtype_transport_ticket;
                        cardView.setVisibility(View.VISIBLE);
                        break;
                }

                tab.setText(pageTitle);
            }
        }).attach();

        applyStoredPermissions();
    }
    /*
     * Display menu options
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.modal_options, menu);
        return true;
    }

    /*
     * Response to menu option selection
     * */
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
    protected void onStart() {
        super.onStart();

        // Fetch permissions from the server if necessary
        long lastPermissionUpdate = prefs.getLong("IdentityCards_Permissions_Last_Update", 0);
        // Twelve hours is 43,200,000 ms. A missing timestamp defaults to 0, so the first start
        // always fetches.
        if((System.currentTimeMillis() - lastPermissionUpdate) >= 12*60*60*1000) {
            // Fetch 0.5 seconds after activity start-up
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchPermissions();
                }
            }, 500);
        }
    }

    @Override
    public void showFirstCard() {
        pager.setCurrentItem(0);
    }

    /*
     * Helpers
     * */

    // Add a card type to the adapter.
    private void addCard(CardType card, int atIndex) {

        // A card type that is already present is not added again, so repeated permission results
        // cannot create duplicate tabs.
        if(cardAdapter.cards.indexOf(card) != -1) {
            return;
        }

        // An index beyond the end is clamped to size - 1, and to 0 for an empty list. Adding
        // TransportTicket at 1 with no cards puts it at 0. With one card it goes at 1, after that
        // card.
        if(atIndex > cardAdapter.cards.size()) {
            atIndex = Math.max(0, cardAdapter.cards.size() - 1);
        }

        cardAdapter.cards.add(atIndex, card);
    }

    // Remove a card type from the adapter.
    private void removeCard(CardType type) {

        int index;

        // Does nothing when the type is absent, so removing NoCard when it was never added is
        // harmless.
        if((index = cardAdapter.cards.indexOf(type)) == -1) {
            return;
        }

        cardAdapter.cards.remove(index);
    }

    // Show cards based on stored permissions
    private void applyStoredPermissions() {

        // Only granted permissions are applied. A false or missing flag leaves the list unchanged.
        if(prefs.getBoolean("Permission_ViewStudentId", false)) {
            addCard(CardType.IdentityCard, 0);
            removeCard(CardType.NoCard);
        }

        if(prefs.getBoolean("Permission_ViewTransportTicket", false)) {
            addCard(CardType.TransportTicket, 1);
            removeCard(CardType.NoCard);
        }

        // The pager and tabs redraw only after this call, once both permission flags are applied.
        cardAdapter.notifyDataSetChanged();
    }

    // Fetch permissions from the rights service
    public void fetchPermissions() {

        // The transport-ticket check is nested in this callback, so the two checks run one after
        // the other. The second runs even when the first fails.
        RightsService.getInstance().checkGlobalSetting("P_VIEWSTUD", (result, exception) -> {

            HasPermissionResult permission = (HasPermissionResult)result;

            // A failed or empty result leaves the identity card and its cached flag as they were.
            // An explicit deny removes the card and stores false.
            if(exception == null && permission != null) {

                if (permission.Allow) {
                    addCard(CardType.IdentityCard, 0);
                    removeCard(CardType.NoCard);
                } else {
                    removeCard(CardType.IdentityCard);
                }

                prefs.edit()
                        .putBoolean("Permission_ViewStudentId", permission.Allow)
                        .apply();
            }

            RightsService.getInstance().checkGlobalSetting("P_VIEWPTT", (pttResult, pttException) -> {

                HasPermissionResult pttPermission = (HasPermissionResult)pttResult;

                if(pttException == null && pttPermission != null) {

                    if (pttPermission.Allow) {
                        addCard(CardType.TransportTicket, 1);
                        removeCard(CardType.NoCard);
                    } else {
                        removeCard(CardType.TransportTicket);
                    }

                    prefs.edit()
                            .putBoolean("Permission_ViewTransportTicket", pttPermission.Allow)
                            .apply();
                }

                // Adds the NoCard placeholder when both permissions leave no card, so the pager
                // still has one page.
                if (cardAdapter.cards.size() == 0) {
                    addCard(CardType.NoCard, 0);
                }

                // The timestamp is saved only when both checks succeed. After any failure, the
                // next start within 12 hours fetches again.
                if (exception == null && pttException == null) {
                    prefs.edit()
                            .putLong("IdentityCards_Permissions_Last_Update", System.currentTimeMillis())
                            .apply();
                }

                cardAdapter.notifyDataSetChanged();
            });
        });
    }
}
