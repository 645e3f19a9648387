/*
 * Builds a horizontal strip of VIP tiers inside a scroll view: one tile per tier showing "Vip n"
 * and its point threshold, with spacer views before, between and after the tiles. Spacer width is
 * first estimated from the screen width, then recomputed from the scroll view's measured width
 * after layout. updateDonation shows the donated total and highlights the tile of the tier
 * reached, using its border drawable and white text.
 */
package app.asset;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;

import v9.AppConfig;
import app.system.AppUtils;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class VipLevelView {
    private ArrayList<Integer> pointValues;
    /**
     * Sizes are in pixels converted from dp; minSpacing is the smallest width any spacer can get.
     */
    private int itemWidth = ViewUtils.dpToPx(70), minSpacing = ViewUtils.dpToPx(10), spacerWidth = minSpacing;
    /**
     * One border per tier, indexed by tier minus one, so updateDonation can highlight at most six
     * tiers.
     */
    private int[] vipBorders = {
            R.drawable.bg_border_vip1,
            R.drawable.bg_border_vip2,
            R.drawable.bg_border_vip3,
            R.drawable.bg_border_vip4,
            R.drawable.bg_border_vip5,
            R.drawable.bg_border_vip6,};
    /**
     * Overwritten in setupLevels by the configured tier count before any view is built.
     */
    private int vipCount = 6;
    private Context context;
    public View rootView;
    private LinearLayout container;
    private HorizontalScrollView scrollView;
    public List<RelativeLayout> levelViews;
    private ArrayList<View> spacers;
    public TextView donatedText;

    public VipLevelView(View rootView, Context context) {
        this.context = context;
        this.rootView = rootView;
        levelViews = new ArrayList<>();
        spacers = new ArrayList<>();
        container = rootView.findViewById(R.id.ln_vip_level_container);
        scrollView = rootView.findViewById(R.id.scroll_vip_level);
        donatedText = rootView.findViewById(R.id.tv_diamond_donated);

        // Views are built first, so the spacers list is already filled when the layout listener
        // resizes it.
        setupLevels();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Spread the spacers evenly once the scroll view has its real width
                int freeSpace = scrollView.getWidth() - (vipCount * itemWidth);
                int dynamicSpacer = freeSpace / (vipCount + 1);
                spacerWidth = Math.max(minSpacing, dynamicSpacer);
                for (View spacer : spacers) {
                    spacer.getLayoutParams().width = spacerWidth;
                    spacer.requestLayout();
                }

            }
        });
    }

    private void setupLevels() {
        // pointValues must hold at least vipCount entries, because each tile reads
        // pointValues.get(i).
        vipCount = AppConfig.getDaiGiaLevelCount();
        pointValues = new ArrayList<>();
        for (int i = 0; i < AppConfig.daiGiaList.size(); i++) {
            int point = AppUtils.getInt(AppConfig.daiGiaList.get(i), "Point", 0);
            pointValues.add(point);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // context must be an Activity for this screen lookup; any other Context throws
        // ClassCastException on the cast above.
        int screenWidth = displayMetrics.widthPixels;
        int totalViewWidth = screenWidth - (vipCount * itemWidth);
        int dynamicSpacer = totalViewWidth / (vipCount + 1);
        spacerWidth = Math.max(minSpacing, dynamicSpacer);
        // Each pass adds a spacer and then a tile, and one more spacer follows the loop, giving
        // vipCount + 1 spacers to match the divisor above.
        for (int i = 0; i < vipCount; i++) {
            View spacer = new View(context);
            ViewGroup.LayoutParams spacerParams = new ViewGroup.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            spacer.setLayoutParams(spacerParams);
            container.addView(spacer);
            spacers.add(spacer);

            // Inflated without a parent, so the fixed tile width is set through layout params by
            // hand.
            RelativeLayout levelItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.item_vip_level, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            levelItem.setLayoutParams(params);

            TextView levelText = levelItem.findViewById(R.id.tv_vip_level);
            TextView valueText = levelItem.findViewById(R.id.tv_vip_value);

            levelText.setText("Vip " + (i + 1));
            valueText.setText(AppConfig.formatCompactNumber(pointValues.get(i)));

            container.addView(levelItem);
            levelViews.add(levelItem);
        }
        View spacer = new View(context);
        ViewGroup.LayoutParams spacerParams = new ViewGroup.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        spacer.setLayoutParams(spacerParams);
        container.addView(spacer);
        spacers.add(spacer);
    }

    public void updateDonation(final LevelState state, int donate) {
        donatedText.setText(context.getResources().getString(R.string.you_donated) + " " + donate);
        // Tiers 1 to 6 map to tiles 0 to 5, any tier above 6 highlights the last tile, and 0 or
        // below highlights nothing. levelViews must hold as many tiles as the tier found.
        int level = AppConfig.findLevelIndex(donate);
        if (level > 0 && level <= 6) {
            RelativeLayout levelItem = levelViews.get(level - 1);
            levelItem.setBackgroundResource(vipBorders[level - 1]);
            TextView levelText = levelItem.findViewById(R.id.tv_vip_level);
            TextView valueText = levelItem.findViewById(R.id.tv_vip_value);
            levelText.setTextColor(context.getResources().getColor(R.color.white));
            valueText.setTextColor(context.getResources().getColor(R.color.white));
        } else if (level > 6) {
            RelativeLayout levelItem = levelViews.get(5);
            levelItem.setBackgroundResource(vipBorders[5]);
            TextView levelText = levelItem.findViewById(R.id.tv_vip_level);
            TextView valueText = levelItem.findViewById(R.id.tv_vip_value);
            levelText.setTextColor(context.getResources().getColor(R.color.white));
            valueText.setTextColor(context.getResources().getColor(R.color.white));
        }

    }
}
