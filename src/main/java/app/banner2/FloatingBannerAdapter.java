/*
 * Supplies ViewPager pages for a list of Banner objects, one full-size, center-cropped ImageView
 * per banner, loaded with Glide from the banner's image URL. Each page is keyed by a
 * BannerViewHolder wrapping its view. isViewFromObject compares that view by identity, and
 * destroyItem uses it to remove the page again. Clicks go to the OnBannerClickListener given at
 * construction, and setItems must run before the pager asks for getCount.
 */
package app.banner2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import app.model2.Banner;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class FloatingBannerAdapter extends PagerAdapter {

    ArrayList<Banner> items;

    private Context context;

    OnBannerClickListener listener;

    public FloatingBannerAdapter(Context c, OnBannerClickListener listener) {

        context = c;
        this.listener = listener;
    }

    public void setItems(ArrayList<Banner> items) {
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the holder returned by instantiateItem, so removing its view undoes
        // exactly what that call added.
        final BannerViewHolder videoItemRecyclerViewHolder = (BannerViewHolder) object;
        container.removeView(videoItemRecyclerViewHolder.view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Banner banner = items.get(position);

        ImageView imgageView = new ImageView(context);
        imgageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imgageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBannerClick(banner);
            }
        });

        // Glide loads asynchronously, so the page is added and returned before its image appears.
        Glide.with(context).load(banner.getImageUrl()).apply(new RequestOptions()).into(imgageView);

        final BannerViewHolder videoItemRecyclerViewHolder = new BannerViewHolder(imgageView, position);
        container.addView(imgageView);

        // The holder, not the view, is the key ViewPager tracks; destroyItem and isViewFromObject
        // both cast the object back to this type.
        return videoItemRecyclerViewHolder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        BannerViewHolder videoItemRecyclerViewHolder = (BannerViewHolder) object;
        return (videoItemRecyclerViewHolder.view == view);
    }

    class BannerViewHolder {
        public View view;
        public int position;

        public BannerViewHolder(View view, int position) {
            this.view = view;
            this.position = position;
        }
    }

    public interface OnBannerClickListener {
        void onBannerClick(Banner banner);
    }
}
