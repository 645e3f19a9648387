/*
 * Splits a flat gift list into pages of 6 or 8 slots and binds each gift into a fixed slot view.
 * There are 6 slots on API 25 and below and 8 otherwise. One selected gift is shared by all pages:
 * the first page built preselects one, and each click moves the highlight and reports the gift to
 * the listener. Page holders are tracked from instantiateItem until destroyItem.
 */
package com.tortefen.mykara.sendgift;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.tortefen.mykara.R;
import com.tortefen.mykara.utils.LottieAnimationViewEx;

import java.util.ArrayList;
import java.util.Vector;

import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.ShopItem2;
import v9.AppConfig;

public class GiftGridAdapter extends PagerAdapter {
    /**
     * Holds the pages that are currently instantiated; each is added in instantiateItem and
     * removed in destroyItem.
     */
    Vector<GridPageHolder> holders = new Vector<GridPageHolder>();

    public interface GiftSelectListener {
        public void onGiftSelected(Object grid, ShopItem2 item);
    }


    class GridPageHolder {
        public View view;
        public int position;

        public GridPageHolder(View v, int pos) {
            view = v;
            position = pos;
        }
    }

    Context context;
    /**
     * The slot container whose selection background is visible; a click hides its highlight before
     * taking over.
     */
    View selectedView;
    ArrayList<ShopItem2> gifts;
    public int pageIndex;
    ShopItem2 selectedGift;

    public GiftGridAdapter(Context ctx, ArrayList<ShopItem2> items, GiftSelectListener listener) {
        gifts = items;
        context = ctx;
        this.listener = listener;
    }

    /**
     * The slot count drives the page count, the page layout and the slot id table.
     */
    int getColumnCount() {
        int sdk = Build.VERSION.SDK_INT;
        return sdk <= 25 ? 6 : 8;
    }

    private GiftSelectListener listener;

    @Override
    public int getCount() {

        // Ceiling division: 13 gifts with 8 slots per page give 1 full page plus a remainder of 5,
        // so 2 pages. An empty list gives 0.
        int count = gifts.size() / getColumnCount();
        int rem = gifts.size() % getColumnCount();
        if (rem > 0) count++;

        return count;
    }

    /**
     * The slot container, not the inflated item, receives the click listener and is recorded as
     * selectedView.
     */
    void bindGiftItem(ViewGroup container, final ShopItem2 gift) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_send_gift_item, null);
        container.addView(view);

        View selectBG = view.findViewById(R.id.send_gift_item_selectbg);
        // Gifts are compared by reference, so only the exact selected instance gets the highlight.
        if (gift == selectedGift) {
            selectedView = container;
        }
        selectBG.setVisibility(gift == selectedGift ? View.VISIBLE : View.INVISIBLE);
        TextView textView = view.findViewById(R.id.send_gift_item_title);
        textView.setText(gift.name);
        if (gift.point < 0)
            textView.setTextColor(Color.parseColor("#d34836"));
        else
            textView.setTextColor(Color.parseColor("#303030"));

        ImageView giftIcon = view.findViewById(R.id.send_gift_item_icon);
        LottieAnimationViewEx lottieEffect = view.findViewById(R.id.effect_present);
        Effect thumbEffect = gift.getThumbEffect();
        if (thumbEffect != null) {
            lottieEffect.setVisibility(View.VISIBLE);
            giftIcon.setVisibility(View.GONE);
            EffectManager.playEffect(context, thumbEffect, lottieEffect, EffectManager.isAboveAndroid7());
        } else {
            lottieEffect.setVisibility(View.GONE);
            giftIcon.setVisibility(View.VISIBLE);
            gift.loadThumb(giftIcon);
        }

        ImageView emojiView = view.findViewById(R.id.img_emoji);
        // Types 3 and 4 show the lucky emoji even when point is negative; otherwise a negative
        // point shows the angry one.
        if (gift.type5 == 4 || gift.type5 == 3) {
            emojiView.setVisibility(View.VISIBLE);
            emojiView.setImageResource(R.drawable.emoji_lucky);
        } else if (gift.point < 0) {
            emojiView.setVisibility(View.VISIBLE);
            emojiView.setImageResource(R.drawable.emoji_angry);
        } else
            emojiView.setVisibility(View.GONE);

        ImageView valueIcon = view.findViewById(R.id.present_value_icon);
        if (gift.getDiamonds() > 0)
            valueIcon.setImageResource(R.drawable.diamond);
        else
            valueIcon.setImageResource(R.drawable.bean);

        TextView valueText = view.findViewById(R.id.present_value_text);
        // The bean count is shown when positive, otherwise the discounted diamond price formatted
        // by AppConfig.
        valueText.setText(gift.beans > 0 ? String.format("%d", gift.beans) : AppConfig.formatDouble(gift.getDiscountedDiamonds()));

        // Type 6 hides both the price icon and the price text.
        if (gift.type5 == 6) {
            valueIcon.setVisibility(View.INVISIBLE);
            valueText.setVisibility(View.INVISIBLE);
        } else {
            valueIcon.setVisibility(View.VISIBLE);
            valueText.setVisibility(View.VISIBLE);
        }

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is notified before the old highlight is cleared, so it sees the new
                // gift while the old slot still looks selected.
                selectedGift = gift;
                if (listener != null) listener.onGiftSelected(GiftGridAdapter.this, selectedGift);
                if (selectedView != null) {
                    View circleView = selectedView.findViewById(R.id.send_gift_item_selectbg);
                    circleView.setVisibility(View.INVISIBLE);
                }
                // Here view is the clicked slot container, the same kind of view stored when a
                // slot is bound.
                selectedView = view;
                view.findViewById(R.id.send_gift_item_selectbg).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        int[] ids = {R.id.send_gift_item0, R.id.send_gift_item1,
                R.id.send_gift_item2, R.id.send_gift_item3, R.id.send_gift_item4, R.id.send_gift_item5, R.id.send_gift_item6, R.id.send_gift_item7};
        // The lite table skips item3 and item7 so that its 6 ids match the slots of the lite
        // layout.
        int[] liteIds = {R.id.send_gift_item0, R.id.send_gift_item1,
                R.id.send_gift_item2, R.id.send_gift_item4, R.id.send_gift_item5, R.id.send_gift_item6};
        int viewId = getColumnCount() == 6 ? R.layout.view_send_gift_page_lite : R.layout.view_send_gift_page;
        ids = getColumnCount() == 8 ? ids : liteIds;

        View view = LayoutInflater.from(context).inflate(viewId, null);
        container.addView(view);

        GridPageHolder holder = new GridPageHolder(view, position);
        for (int i = 0; i < getColumnCount(); i++) {
            ViewGroup containerItem = view.findViewById(ids[i]);
            // For example, on page 1 with 8 slots, slot 2 holds gift 10; slots past the end of the
            // list stay unbound.
            int index = getColumnCount() * position + i;
            if (index < gifts.size()) {
                // Preselection runs only while nothing is selected. If the user has diamonds but
                // no gift costs diamonds, the selection stays null and the search repeats for each
                // slot.
                if (selectedGift == null) {
                    // Preselect the first diamond gift when the user has diamonds, else the first gift
                    if (AppConfig.getCurrentProfile().user.diamonds > 0) {
                        for (int j = 0; j < gifts.size(); j++) {
                            ShopItem2 item = gifts.get(j);
                            if (item.getDiamonds() > 0) {
                                selectedGift = item;
                                if (listener != null)
                                    listener.onGiftSelected(GiftGridAdapter.this, selectedGift);
                                break;
                            }
                        }
                    } else {
                        // Without diamonds the first gift in the list is preselected.
                        selectedGift = gifts.get(0);
                        listener.onGiftSelected(GiftGridAdapter.this, selectedGift);
                    }
                }
                bindGiftItem(containerItem, gifts.get(index));
            }
        }

        holders.add(holder);
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the holder returned by instantiateItem, so its view is the one to remove.
        GridPageHolder holder = (GridPageHolder) object;
        container.removeView(holder.view);
        holders.remove(holder);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A page is matched by the page view inflated in instantiateItem.
        return ((GridPageHolder) o).view == view;
    }
}
