/*
 * Keeps tracks in insertion order and keeps their track numbers unique on insertion, renumbering a
 * clashing track to one above the current highest.
 */
package movie;

import java.util.LinkedList;
import java.util.List;

public class Movie {

    List<Track> tracks = new LinkedList<Track>();

    /**
     * Changes the incoming track's info when its number is already taken. With tracks 1 and 3
     * present, adding another track 3 renumbers it to 4.
     */
    public void addTrack(Track track) {
        if (findTrackById(track.getInfo().getTrackNumber()) != null) {
            track.getInfo().setTrackNumber(nextTrackId());
        }
        tracks.add(track);
    }

    /**
     * Returns the highest track number plus one, or 1 when there are no tracks.
     */
    public long nextTrackId() {
        long subject = 0;
        for (Track track : tracks) {
            if (subject < track.getInfo().getTrackNumber()) {
                subject = track.getInfo().getTrackNumber();
            }
        }
        return subject + 1;
    }

    public Track findTrackById(long id) {
        for (Track track : tracks) {
            if (track.getInfo().getTrackNumber() == id) {
                return track;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so tracks added through it bypass the renumbering in addTrack.
     */
    public List<Track> getTracks() {
        return tracks;
    }

    @Override
    public String toString() {
        StringBuilder subject = new StringBuilder("Movie{ ");

        for (Track track : tracks) {
            subject.append("track_").append(track.getInfo().getTrackNumber()).append(" (").append(track.getHandler()).append(") ");
        }
        subject.append("}");
        return subject.toString();
    }

}
