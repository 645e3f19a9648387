/*
 * Holds one string set at construction; nothing here reads it back.
 */
package app.event;

public class StringHolder {
  private String text;

  public StringHolder(String text) {
    this.text = text;
  }
}
