/*
 * Groups a name with an EffectInfo and a Gift, with no logic.
 */
package app.model2;

public class RoomHolder {
    public String name;
    public EffectInfo room;
    public Gift event;
}
