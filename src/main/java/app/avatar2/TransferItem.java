/*
 * Holds the state of one transfer list item: the user profile, an activity entry and an optional
 * record, byte and progress counters, status flags, and references to the row's CheckBox and
 * ProgressBar. resolveDetail finds the record. The size getter and setter use that record's
 * likeCount whenever a record resolves, and fall back to the local sizeBytes field only when none
 * does.
 */
package app.avatar2;

import android.widget.CheckBox;
import android.widget.ProgressBar;

import app.model2.Activity2;
import app.model2.Comment;
import app.model2.Record;
import app.model2.RecordEntry;
import app.model2.UserProfile;

public class TransferItem {
    private UserProfile session;
    private Activity2 file;
    private Record detail;
    public Object tag;
    private String detailText;
    /**
     * getSize reads this only when resolveDetail returns null, while setSize always writes it.
     */
    private long bytesDone = 0;
    private long sizeBytes = 0;
    private boolean checked = false;
    private boolean active = false;
    private boolean running = false;
    private boolean cancelled = false;
    private boolean paused = false;
    private int type;
    private int index = 0;
    private int maxProgress = 0;
    private int progress;
    private CheckBox checkBox;
    private ProgressBar progressBar;

    public boolean dirty = false;
    public boolean needsRefresh = false;

    public TransferItem(int type) {
        this.type = type;
    }

    /**
     * Leaves type at 0, the int default, until setType is called.
     */
    public TransferItem() {


    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public Activity2 getFile() {
        return file;
    }

    /**
     * An explicitly set detail wins. Otherwise the record comes from the file's entry: the entry
     * itself when it is a Record, and its record field when it is a Comment or a RecordEntry. The
     * result is null for any other entry, and also when no file is set.
     */
    public Record resolveDetail() {
        if (detail != null)
            return detail;

        if (getFile() != null && getFile().entry instanceof Record)
            return ((Record) getFile().entry);
        else if (getFile() != null && getFile().entry instanceof Comment)
            return ((Comment) getFile().entry).record;
        else if (getFile() != null && getFile().entry instanceof RecordEntry)
            return ((RecordEntry) getFile().entry).record;
        else
            return null;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    /**
     * When a record resolves, this returns its likeCount and ignores sizeBytes. For example, after
     * setFile with a Comment whose record has likeCount 7, getSize returns 7 even if sizeBytes
     * holds 100.
     */
    public long getSize() {
        if (resolveDetail() != null)
            return resolveDetail().likeCount;
        else
            return sizeBytes;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public UserProfile getSession() {
        return session;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isActive() {
        return active;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFile(Activity2 file) {
        this.file = file;
    }

    /**
     * A non-null detail takes precedence over the file's entry in resolveDetail; setting null
     * makes it fall back to the entry again.
     */
    public void setDetail(Record detail) {
        this.detail = detail;
    }

    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    /**
     * Writes the value to both places so getSize returns it whichever branch applies: setSize(42)
     * with a resolved record sets both sizeBytes and likeCount to 42. resolveDetail runs twice
     * here and gives the same record while detail and file stay unchanged.
     */
    public void setSize(long value) {
        sizeBytes = value;
        if (resolveDetail() != null)
            resolveDetail().likeCount = value;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setType(int type) {
        this.type = type;
    }
}
