package app.norbezo;

/** Loads the data of a screen and hands it to its view. */
public interface Presenter {
    void load();
}
