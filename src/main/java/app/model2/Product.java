/*
 * Plain product record filled entirely by its constructor; label starts empty and createdAt at 0.
 */
package app.model2;

public class Product extends BaseModel {


    public String title;
    public String code;
    public float price;
    public int quantity;

    public String label = "";
    public long createdAt = 0;

    public Product(String title, String code, float price, int quantity) {
        this.title = title;
        this.code = code;
        this.price = price;
        this.quantity = quantity;
    }
}
