/*
 * Wraps a ShopItem as a selectable row in a list of rewards. The constructor copies the image,
 * name and diamond count from the ShopItem. bindViews attaches the row layout and its two labels,
 * and setSelected marks the row and switches both labels between white and the table label color.
 */
package com.tortefen.mykara.assets.model.object;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.ShopItem;

import com.tortefen.mykara.R;

public class RewardItem implements Parcelable {
    public String title;
    public String description;
    public int position;
    public boolean selected = false;
    public LinearLayout itemView;
    private TextView titleView;
    private TextView subtitleView;
    public double amount;

    public ShopItem info;

    public RewardItem(ShopItem info, int position) {
        this.info = info;
        // title holds the ShopItem's image value, not its name; the name goes into description.
        this.title = info.image;
        this.description = info.name;
        this.amount = info.diamonds;
        this.position = position;
    }

    /**
     * bindViews must have run first, because this method uses the stored layout and both labels.
     */
    public void setSelected(boolean value, Context context) {
        selected = value;
        itemView.setSelected(value);
        if (value) {
            titleView.setTextColor(context.getResources().getColor(R.color.white));
            subtitleView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            titleView.setTextColor(context.getResources().getColor(R.color.kTableViewLabelColor));
            subtitleView.setTextColor(context.getResources().getColor(R.color.kTableViewLabelColor));
        }
    }

    public void bindViews(View view, TextView tv1, TextView tv2) {
        itemView = (LinearLayout) view;
        // The view is tagged with this item, so code that holds only the view can get the item
        // back through getTag.
        itemView.setTag(this);

        titleView = tv1;
        subtitleView = tv2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(this.position);
        dest.writeByte((byte) (this.selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RewardItem> CREATOR = new Creator<RewardItem>() {
        @Override
        public RewardItem createFromParcel(Parcel source) {
            return new RewardItem(source);
        }

        @Override
        public RewardItem[] newArray(int size) {
            return new RewardItem[size];
        }
    };

    /**
     * Only what writeToParcel wrote is restored, in the same order. info stays null, amount stays
     * 0, and no views are attached until bindViews runs again.
     */
    protected RewardItem(Parcel parcel){
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.position = parcel.readInt();
        this.selected = parcel.readByte() != 0;
    }
}
