/*
 * Supplies ViewPager pages for launch banners, choosing for each banner between two kinds of view.
 * When hasEffect is true the page is an animated LottieAnimationViewEx played through
 * EffectManager; otherwise it is an ImageView loaded with Glide. Both kinds are sized to the
 * banner's getScreenWidth by getScaledHeight, center-cropped, and report clicks to the
 * OnLaunchBannerClickListener. Pages are keyed by LaunchBannerViewHolder objects, which
 * isViewFromObject compares by view identity and destroyItem uses to remove the view. setItems
 * must run before getCount is called.
 */
package app.banner2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.tortefen.mykara.utils.LottieAnimationViewEx;

import java.util.ArrayList;

import app.model2.Banner2;
import app.model2.EffectManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class LaunchBannerAdapter extends PagerAdapter {

    ArrayList<Banner2> items;

    private Context context;

    OnLaunchBannerClickListener listener;

    public LaunchBannerAdapter(Context c, OnLaunchBannerClickListener listener) {

        context = c;
        this.listener = listener;
    }

    public void setItems(ArrayList<Banner2> items) {
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final LaunchBannerViewHolder videoItemRecyclerViewHolder = (LaunchBannerViewHolder) object;
        container.removeView(videoItemRecyclerViewHolder.view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Banner2 banner = items.get(position);

        // Declared final and assigned in exactly one branch, so the holder and addView below get
        // whichever page view was built.
        final View view;
        if (banner.hasEffect()) {

            LottieAnimationViewEx effect = new LottieAnimationViewEx(context);
            view = effect;
            // Same size as the pager itself, which LaunchBannerController sets from the first
            // banner, so pages fill it when the banners share dimensions.
            effect.setLayoutParams(new ViewGroup.LayoutParams(banner.getScreenWidth(), banner.getScaledHeight()));
            effect.setScaleType(ImageView.ScaleType.CENTER_CROP);
            effect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLaunchBannerClick(banner);
                }
            });

            // playEffect is started at instantiation, which ViewPager also performs for
            // neighbouring off-screen pages.
            EffectManager.playEffect(context, banner.getEffect(), effect, true);
        } else {
            ImageView imgageView = new ImageView(context);
            view = imgageView;
            imgageView.setLayoutParams(new ViewGroup.LayoutParams(banner.getScreenWidth(), banner.getScaledHeight()));
            imgageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLaunchBannerClick(banner);
                }
            });

            Glide.with(context).load(banner.getImage()).apply(new RequestOptions()).into(imgageView);
        }

        final LaunchBannerViewHolder videoItemRecyclerViewHolder = new LaunchBannerViewHolder(view, position);
        container.addView(view);

        // ViewPager tracks this holder as the page key; destroyItem and isViewFromObject both cast
        // the object back to it.
        return videoItemRecyclerViewHolder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        LaunchBannerViewHolder videoItemRecyclerViewHolder = (LaunchBannerViewHolder) object;
        return (videoItemRecyclerViewHolder.view == view);
    }

    class LaunchBannerViewHolder {
        public View view;
        public int position;

        public LaunchBannerViewHolder(View view, int position) {
            this.view = view;
            this.position = position;
        }
    }

    public interface OnLaunchBannerClickListener {
        void onLaunchBannerClick(Banner2 banner);
    }
}
