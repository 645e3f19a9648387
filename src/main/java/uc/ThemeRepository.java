/*
 * Keeps one shared instance, created on the first getInstance call. The card it returns is
 * whatever setSelectedCard last stored.
 */
package uc;

import app.model2.Card;

/** Hands the postcard picked in ListCardActivity to ViewCardActivity. */
public class ThemeRepository {
    private static ThemeRepository instance;
    private Card selectedCard;

    public static synchronized ThemeRepository getInstance() {
        if (instance == null) {
            instance = new ThemeRepository();
        }
        return instance;
    }

    public void setSelectedCard(Card card) {
        this.selectedCard = card;
    }

    /**
     * This reads the same field that setSelectedCard writes, and returns null until a card is set.
     */
    public Card getCurrentTheme() {
        return selectedCard;
    }
}
