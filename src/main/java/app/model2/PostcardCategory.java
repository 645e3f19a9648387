/*
 * A node in a postcard category tree: id, name, postcard count and parent id from JSON, with
 * sub-categories parsed recursively from "Sub_Categories". Children are built into a new Vector
 * and swapped in at the end, so without that key the earlier sub-categories are kept.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Vector;

import app.json.SafeJsonObject;

public class PostcardCategory extends BaseModel
{

    public String name;
    public int totalPostcards;
    public int parentId;
    public Vector<PostcardCategory> subCategories = new Vector<>();

    @Override
    public void parseFrom(SafeJsonObject jsonObject)
    {
        setId(jsonObject.readLong("ID"));
        name = jsonObject.readString("Name");
        totalPostcards= jsonObject.readInt("Total_Postcard");
        parentId = jsonObject.readInt("Parent_ID");

        ArrayList<SafeJsonObject> items = jsonObject.readObjectArray("Sub_Categories");

        if(items!=null)
        {
            Vector<PostcardCategory> tmp = new Vector<>();
            for (SafeJsonObject item : items)
            {
                PostcardCategory category = new PostcardCategory();
                category.parseFrom(item);
                tmp.add(category);
            }
            subCategories = tmp;

        }
    }
}
