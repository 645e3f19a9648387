/*
 * Wraps a Record with an optional source path and level, display text, and selection and load
 * flags; both flags start false.
 */
package app.model;

import app.model2.Record;

public class RecordItem{

	public Record record;

	public float level;
	public String path;

	public String title;
	public String subtitle;
	public String description;
	public boolean selected;
	public boolean loaded;

	public RecordItem(Record record) {
		this.record = record;

		this.selected = false;
		this.loaded = false;
	}

	/**
	 * True once setSource has been given a non-null path.
	 */
	public boolean hasPath() {
		return path != null;
	}

	public void setSource(String path, float level) {
		this.path = path;
		this.level = level;
	}

}
