package app.session;

/**
 * The screen that pages through the identity cards; a card page asks it to go to the first card.
 */
public interface CardHost {
    void showFirstCard();
}
