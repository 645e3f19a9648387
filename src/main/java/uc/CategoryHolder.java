/*
 * Keeps one process-wide instance holding the last category that was picked. getInstance creates
 * that instance on its first call while holding the class lock. The category is null until
 * setSelectedCategory stores one.
 */
package uc;

import app.model2.PostcardCategory;

/** Hands the postcard category picked in CategoryActivity to ListCardActivity. */
public class CategoryHolder {
    /**
     * This is created on the first getInstance call and kept for the life of the process.
     */
    private static CategoryHolder instance;
    private PostcardCategory selectedCategory;

    public static synchronized CategoryHolder getInstance() {
        if (instance == null) {
            instance = new CategoryHolder();
        }
        return instance;
    }

    public PostcardCategory getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(PostcardCategory category) {
        this.selectedCategory = category;
    }
}
