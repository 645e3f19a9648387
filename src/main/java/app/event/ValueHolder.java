/*
 * Pairs an int number with an optional value object; asInt gives the value as an int when it is a
 * Number, and -1 otherwise.
 */
package app.event;

public class ValueHolder {
  public int number;
  public Object value;

  public int asInt() {
    if (value != null && value instanceof Number) {
      return ((Number) value).intValue();
    }
    return -1;
  }

  public ValueHolder(int number) {
    this.number = number;
    this.value = null;
  }

  public ValueHolder(int number, Object value) {
    this.number = number;
    this.value = value;
  }
}
