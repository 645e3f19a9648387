/*
 * Supplies the four Track state flags as private fields that start true and have no setters here,
 * leaving the data accessors to subclasses.
 */
package movie;

public abstract class TrackBase implements Track {

    private boolean enabled = true;
    private boolean visible = true;
    private boolean locked = true;
    private boolean selected = true;

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

}
