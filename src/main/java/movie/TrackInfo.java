/*
 * Holds per-track metadata such as title, timing, speed and number. trackNumber starts at 1, and
 * Movie reads and rewrites it to keep numbers unique.
 */
package movie;

import java.util.Date;

public class TrackInfo implements Cloneable {

    private String title;
    private long duration;
    private Date releaseDate;
    private Date updateDate;
    private double startTime;
    private double endTime;
    private float speed;
    private long trackNumber = 1;
    private int repeatCount = 0;
    private double volume = 0;

    int index;

    public Date getUpdateDate() {
        return updateDate;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Object.clone makes a shallow copy, so both copies share the same Date objects. The null
     * branch cannot run, because the class implements Cloneable.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public double getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return this.title;
    }

    public int getIndex() {
        return index;
    }

    public long getDuration() {
        return duration;
    }

    public long getTrackNumber() {
        return trackNumber;
    }

    public float getSpeed() {
        return this.speed;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTrackNumber(long trackId) {
        this.trackNumber = trackId;
    }

}
