/*
 * Supplies ViewPager2 pages from an ordered list of card kinds, creating one fragment per entry.
 * Each page's stable id is its card kind's enum ordinal, so getItemId and containsItem must stay
 * inverses for the state adapter to keep or drop saved fragment state when the list changes. The
 * hosting activity is cast to CardHost at construction and passed only to the transport-ticket
 * page.
 */
package ui.campus.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.identity.IdentityCardInfoFragment;
import app.identity.StudentIdentityCardFragment;
import app.identity.TransportTicketFragment;
import app.session.CardHost;
import app.session.CardType;

import java.util.ArrayList;

public class CardPagerAdapter extends FragmentStateAdapter {
    /**
     * Public and mutable, so callers change the pages by editing it directly; it starts with the
     * single NoCard entry, so a new pager shows one page.
     */
    public final ArrayList cards = new ArrayList();
    private CardHost host;

    public CardPagerAdapter(FragmentActivity fa) {
        super(fa);

        this.cards.add(CardType.NoCard);
        // Throws ClassCastException at construction if the activity does not implement CardHost.
        host = (CardHost) fa;
    }

    @Override
    public int getItemCount() {
        return this.cards.size();
    }

    @Override
    public long getItemId(int position) {
        // The ordinal identifies a page by card kind rather than by position, so moving an entry
        // within the list keeps its fragment state.
        return ((CardType) cards.get(position)).ordinal();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Maps an id back through values() to its enum constant, the reverse of getItemId.
        return cards.contains(CardType.values()[(int) itemId]);
    }

    @Override
    public Fragment createFragment(int position) {

        CardType item = (CardType) cards.get(position);

        switch (item) {
            case NoCard:
                return new IdentityCardInfoFragment();

            case IdentityCard:
                return new StudentIdentityCardFragment();

            case TransportTicket:
                return new TransportTicketFragment(host);

            default:
                return null;
        }
    }
}
