/*
 * Page transformer for a ViewPager that shrinks and fades pages as they move away from the centre,
 * logging the position and resulting alpha on each call.
 */
package app.pager;

import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ZoomPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        Log.d("PageTransFormer", "transformPage: " + position);
        // Position is clamped to the range -1 to 1, so pages further off keep the edge scale and
        // alpha.
        if(position<-1)position=-1;
        if(position>1)position=1;

        float scale;
        if(position<0){
            scale=position+1;
        }else {
            scale=1-position;
        }
        // Maps closeness 0..1 onto scale 0.85..about 1.0; a page half off-centre at position 0.5
        // gets 0.5*0.14999998+0.85, about 0.925.
        scale=scale*0.14999998f + 0.85f;

        view.setScaleX(scale);
        view.setScaleY(scale);
        // Edge pages get alpha 0.3, which matches the linear formula at 1; e.g. position -0.5
        // gives 1-0.35=0.65.
        if(position<=-1 || position >=1){
            view.setAlpha(0.3f);
        }else if(position==0) view.setAlpha(1f);
        else view.setAlpha(1-Math.abs(position)*0.7f);
        Log.d("PageTransFormer", "transformPage: alpha = " + view.getAlpha());
    }
}
