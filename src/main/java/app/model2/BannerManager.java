/*
 * Keeps one banner list per session, stored in the session config under "bannerManager", filled
 * from the server's home-banner listing and filtered by place index. After a successful load it
 * posts code 120 on the EventBus. It then posts code 119 with the first unplaced banner when
 * Banner2 allows a launch banner. Until a load succeeds, getBannersByType returns an empty list.
 */
package app.model2;

import android.app.Activity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import app.event.ValueHolder;
import v9.AppConfig;

public class BannerManager
{
    /**
     * Null until the first successful load, which getBannersByType checks for.
     */
    ArrayList<Banner2> banners;

    public static BannerManager getInstance()
    {
        // Created on first request and stored back, so later calls get the same object for as long
        // as the session config holds it.
        BannerManager manager = (BannerManager) AppConfig.getSessionConfig().readValue("bannerManager");
        if(manager==null)
        {
            manager = new BannerManager();
            AppConfig.getSessionConfig().putSafe(manager,"bannerManager");
        }
        return manager;
    }

    public ArrayList<Banner2> getBannersByType(int type)
    {
        ArrayList<Banner2> items = new ArrayList<>();
        if(banners==null)
        {
            return items;
        }

        for(Banner2 banner : banners)
        {
            // Banners whose isOverViewLimit reports true are left out even when the place index
            // matches.
            if(banner.getPlaceIndex()==type && !banner.isOverViewLimit())
            {
                items.add(banner);
            }
        }

        return items;
    }

    public void loadBanners(Activity sender)
    {
        ServerApi2.loadHomeBanners(sender, new ServerApi2.ListCallback()
        {
            @Override
            public void onSuccess(int result,boolean isEnd, ArrayList items)
            {
                // The list is replaced only when the result equals ApiPaths.stateActive. Other
                // results and errors keep the previous banners.
                if(result== ApiPaths.stateActive)
                {
                    banners = items;
                    // 120: home banners loaded, 119: launch banner available
                    EventBus.getDefault().post(new ValueHolder(120,null));
                    // Banners with Banner2.unsetPlaceIndex are the launch candidates, and only the
                    // first one is posted.
                    ArrayList<Banner2> list = getBannersByType(Banner2.unsetPlaceIndex);
                    if(list!=null && list.size()>0  && Banner2.canShowOnLaunch())
                    {
                        EventBus.getDefault().post(new ValueHolder(119,list.get(0)));
                    }

                }
            }
            @Override
            public void onError(int errorCode, String message)
            {

            }
        });
    }


}
