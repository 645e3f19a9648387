/*
 * Describes a package with a diamond price, duration, type, in-app id, price texts, discount and a
 * list of benefits. It is built from values through the constructor or from JSON through
 * parseFrom, where each "Benefits" entry becomes a PackageBenefit.
 */
package app.model2;

import java.util.ArrayList;

import app.json.SafeJsonObject;

public class StorePackage extends BaseModel
{

    public int diamonds;
    public String duration;
    public String priceLocale;
    public String inappId;
    public String price;
    public String discount;
    public ArrayList<PackageBenefit> benefits;

    public StorePackage(int diamonds, String storedTime, int index, String discountTxt)
    {
        super();
        // This is the only declared constructor, so benefits is always created before parseFrom
        // appends to it.
        benefits = new ArrayList<>();

        this.diamonds = diamonds;
        this.duration = storedTime;
        // The index argument is stored in the inherited type field.
        this.type = index;
        this.discount = discountTxt;
    }


    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        super.parseFrom(jsonObject);

        diamonds = jsonObject.readInt("PriceDiamonds");
        duration = jsonObject.readString("Duration");
        type = jsonObject.readInt("Type");
        priceLocale = jsonObject.readString("PriceLocale");
        inappId = jsonObject.readString("InappID");
        price = jsonObject.readString("Price");
        discount = jsonObject.readString("Discount");

        if(jsonObject.hasValue("Benefits"))
        {
            // Benefits are appended, not replaced, so parsing the same package twice lists each
            // benefit twice.
            ArrayList<SafeJsonObject> items = jsonObject.readObjectList("Benefits");
            if(items!=null)
            {
                for (SafeJsonObject obj : items)
                {
                    PackageBenefit b = new PackageBenefit();
                    b.parseFrom(obj);
                    benefits.add(b);
                }
            }
        }
    }

    /**
     * A non-static inner class, so each benefit is tied to an enclosing StorePackage. It holds a
     * name, image and description read from JSON.
     */
    class PackageBenefit extends BaseModel
    {

        public String imageUrl;
        public String name;
        public String description;

        @Override
        public void parseFrom(SafeJsonObject jsonObject)
        {
            super.parseFrom(jsonObject);

            name = jsonObject.readString("Name");
            imageUrl = jsonObject.readString("Image");
            description = jsonObject.readString("Description");

        }
    }
}
