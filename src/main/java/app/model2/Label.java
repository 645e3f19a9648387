/*
 * A BaseModel subclass holding only a package-private text field.
 */
package app.model2;

public class Label extends BaseModel {
    String text;

    public Label() {

    }
}
