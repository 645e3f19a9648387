/*
 * A store item filled from server JSON or from a binary block, and written back as a block.
 * readFrom and writeTo must keep the same field order: base class data first, then id, name,
 * image, imageSv, type3, value, diamonds and immediately. parseFrom also swaps in a localized
 * name, and showImage picks a remote or bundled image.
 */
package app.model2;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util.ViewUtils;
import app.util2.DataReader;
import app.util2.HttpResponse;

import com.tortefen.mykara.BaseApplication;

public class ShopItem extends BaseModel {
    public String name;
    public String image;
    public String imageSv;
    public int type3;
    public double value;
    public int diamonds;
    public boolean immediately;

	@Override
	public boolean readFrom(DataReader base) {
		// Each item sits in its own block, so a missing block returns false before any field is
		// read.
		DataReader parent = base.readBlock();
		if (parent == null) return false;
        super.readFrom(parent);
		this.setId(parent.readLong());

		this.name = parent.readString();
		this.image = parent.readString();
		this.imageSv = parent.readString();
		this.type3 = parent.readInt();
		this.value = parent.readDouble();
		this.diamonds = parent.readInt();
		this.immediately = parent.readBoolean();
		return true;
	}

	@Override
	public void writeTo(HttpResponse output) {
		// Fields go into a separate buffer that is then written as one block, matching the
		// readBlock in readFrom.
		HttpResponse parent = new HttpResponse(10000);
		super.writeTo(parent);
		parent.writeLong(getId());
		parent.writeString(this.name);
		parent.writeString(this.image);
		parent.writeString(this.imageSv);
		parent.writeInt(this.type3);
		parent.writeDouble(this.value);
		parent.writeInt(this.diamonds);
		parent.writeBoolean(this.immediately);
		output.writeBlock(parent);
	}

	@Override
	public void parseFrom(SafeJsonObject json) {
        super.parseFrom(json);
		this.setId(json.readLong("ID"));
		this.name = json.readString("Name");
		this.image = json.readString("Image");
		this.imageSv = json.readString("Image_SV");
		this.type3 = json.readInt("Type");
		this.value = json.readDouble("Value");
		this.diamonds = json.readInt("Diamonds");
		this.immediately = json.readFlag("Immediately");

        // Localized name, falling back to the language part of the locale
        String lang = AppConfig.getLocaleString();
        if (lang != null) {
            String value = json.readText(lang);
            if (value == null || value.length() == 0) {
                // Example: locale "vi_VN" tries key "vi_VN", then "vi"; when neither has text the
                // Name value stays.
                String key = lang.split("_")[0].toLowerCase();
                value = json.readText(key);
            }
            if (value != null && value.length() > 0) {
                this.name = value;
            }
        }
    }

	/**
	 * Copies only the id and these fields; other base class data stays as it was.
	 */
	public void copyFrom(ShopItem otherItem) {
		this.setId(otherItem.getId());
		this.name = otherItem.name;
		this.image = otherItem.image;
		this.imageSv = otherItem.imageSv;
		this.type3 = 		otherItem.type3;
		this.value = otherItem.value;
		this.diamonds = otherItem.diamonds;
		this.immediately = otherItem.immediately;
	}

	public void showImage(ImageView imageView) {
		// A server image wins; otherwise image names a drawable bundled with the app.
		if (imageSv != null) {
			Glide.with(BaseApplication.getInstance())
					.load(imageSv)
					.apply(new RequestOptions())
					.into(imageView);
		} else {
			imageView.setImageDrawable(ViewUtils.getDrawableByName(BaseApplication.getInstance(), image));
		}
	}
}
