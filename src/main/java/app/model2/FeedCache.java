/*
 * Caches the shop items, filtered items and gift entries returned by ServerApi2.requestPresents,
 * and builds the list shown for a target. itemList, filteredList and giftList hold the working
 * data. The cached lists keep copies from the last load made without a target, and loadFeed reuses
 * them without a request when there is no target and no reset. getFeedFor takes itemList items for
 * a section. It then moves to the front the items that comma-separated id lists enable for the
 * current user and for the target room.
 */
package app.model2;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Vector;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util2.AppHelper;

public class FeedCache
{

    private static volatile FeedCache instance;

    public interface FeedListener
    {
        void onLoaded();
        void onFailed();
    }

    public ArrayList<ShopItem2> itemList = new ArrayList<>();
    public ArrayList<ShopItem2> filteredList = new ArrayList<>();
    public ArrayList<SafeJsonObject> giftList = new ArrayList<>();

    public ArrayList<ShopItem2> allItems = new ArrayList<>();
    public ArrayList<ShopItem2> cachedItems = new ArrayList<>();
    public ArrayList<SafeJsonObject> cachedGifts = new ArrayList<>();

    public static synchronized FeedCache getInstance()
    {
        if(instance==null)
        {
            instance = new FeedCache();
        }
        return instance;
    }


    /**
     * Clears only the working lists. The cached copies survive, so a later untargeted load can
     * still reuse them.
     */
    public void clearCache()
    {
        itemList.clear();
        filteredList.clear();
        giftList.clear();

    }

    public void loadFeed(Activity ctx , BaseModel targetEntity, boolean reset, FeedListener callback)
    {
        // without a target, reuse the cached lists unless a reset is requested
        if(targetEntity==null && !reset &&  cachedItems.size() >0)
        {
            filteredList.clear();
            itemList.clear();
            giftList.clear();

            filteredList.addAll(cachedItems);
            itemList.addAll(allItems);
            giftList.addAll(cachedGifts);
            if(callback!=null)
            {
                callback.onLoaded();
            }
            return;
        }

        // Otherwise the server is asked. The lists change only in the success callback, and an
        // error calls onFailed and leaves them as they were.
        ServerApi2.requestPresents(ctx,targetEntity, new ServerApi2.ItemsListener()
        {



            @Override
            public void onSuccess(int result, ArrayList<ShopItem2> items, ArrayList<ShopItem2> filteredItems, ArrayList<SafeJsonObject> gifts)
            {

                // A reset clears the working lists only when the result is stateActive, but the
                // refills below run whatever the result.
                if (reset && result== ApiPaths.stateActive) {
                    clearCache();
                }

                // A null or empty incoming list leaves the matching working list as it was, so
                // earlier items stay unless a reset cleared them.
                if(filteredItems!=null && filteredItems.size()>0)
                {

                    if (filteredList != null) {
                        filteredList.clear();
                        filteredList.addAll(filteredItems);
                        if (targetEntity == null) {
                            cachedItems.clear();
                            cachedItems.addAll(filteredItems);
                        }
                    }

                }


                if(items!=null && items.size()>0)
                {


                    if(itemList!=null)
                    {

                        itemList.clear();
                        itemList.addAll(items);
                        if(targetEntity==null)
                        {
                            // allItems is replaced like cachedItems, so it holds only the latest
                            // untargeted load.
                            allItems.clear();
                            allItems.addAll(items);
                        }

                    }


                }

                if(gifts!=null && gifts.size()>0)
                {

                    giftList.clear();
                    giftList.addAll(gifts);
                    if(targetEntity==null)
                    {
                        cachedGifts.clear();
                        cachedGifts.addAll(gifts);
                    }
                }
                else
                {
                    // With no gifts, giftList is replaced by a placeholder entry with id 0, so it is
                    // not empty after a successful load.
                    giftList.clear();
                    SafeJsonObject def = new SafeJsonObject();
                    def.putStringOrRemove("Quà tặng","Name");
                    def.putInt(0,BaseModel.idKey);
                    giftList.add(def);
                }


                if(callback!=null)
                {
                    callback.onLoaded();
                }

            }

            @Override
            public void onError(int errorCode, String message)
            {
                if(callback!=null)
                {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Looks only in filteredList, so an item held only in itemList gives null.
     */
    public ShopItem2 findItem(long giftId)
    {
        for (ShopItem2 item : filteredList)
        {
            if (item.getId() == giftId)
                return item;
        }
        return null;
    }

    /**
     * Builds a new list on each call, but setEnable changes the shared item objects, so enable
     * flags carry over between calls and between the two passes below.
     */
    public ArrayList<ShopItem2> getFeedFor(BaseModel targetEntity, SafeJsonObject section)
    {
        Vector<ShopItem2> items = new Vector<>();

        // A null section reads as id 0, which matches every section.
        int sectionId = section!=null?section.readInt("ID"):0;

        for (ShopItem2 present : itemList)
        {

            if(sectionId==0 || sectionId==present.getSectionId())
            {

                // Items of type5 6 are kept only when pieces is positive and the target is a
                // Record, and they are marked enabled.
                if(present.type5==6)
                {
                    if(present.pieces>0 && targetEntity instanceof Record)
                    {
                        present.setEnable(true);
                        items.add(present);
                    }
                }
                else
                {
                    items.add(present);
                }

            }
        }


        // items enabled for the current user go to the front
        int pos = 0;
        // Each filteredList item that is not already listed, is in the section and has an
        // unexpired enable-id list is inserted at the front, keeping filteredList order.
        for (ShopItem2 pr : filteredList)
        {
            if(items.contains(pr))
                continue;


            if(sectionId!=0 && pr.getSectionId()!=sectionId)
                continue;

            if(pr.getEnableIds()==null)
                continue;

            if(pr.getUserIdsExpire()!=0 && AppHelper.isPastTimestamp(pr.getUserIdsExpire()))
            {
                continue;
            }

            // Wrapping both sides in commas matches whole ids only. Enable ids "12,345" become
            // ",12,345,", which contains ",345," but not ",34,".
            pr.setEnable(String.format(",%s,",pr.getEnableIds()).contains(String.format(",%d,",AppConfig.getCurrentProfile().user.getId())));

            if(sectionId==0 || pr.getSectionId()==sectionId)
            {
                items.insertElementAt(pr,pos);
            }
            pos++;
        }


        // items enabled for the target room go to the front
        pos = 0;
        for (ShopItem2 pr : filteredList)
        {
            // an item the user pass put in disabled may still be enabled for the room
            if (items.contains(pr) && pr.isEnable())
                continue;

            // An item moves only when the target is a Room, its room-id list is not empty and has
            // not expired, and the room's id is in that list. Moved items stack at the front in
            // filteredList order, ahead of the items from the user pass.
            boolean found = false;
            if (sectionId == 0 || pr.getSectionId() == sectionId)
            {

                if (targetEntity instanceof Room)
                {
                    if (!AppHelper.isEmptyOrNull(pr.getRoomIds()))
                    {
                        if (pr.getRoomIdsExpire() != 0 && AppHelper.isPastTimestamp(pr.getRoomIdsExpire()))
                        {

                        } else
                        {
                            // Same comma-wrapped match as the user pass, this time against the
                            // room's id.
                            found = String.format(",%s,", pr.getRoomIds()).indexOf(String.format(",%d,", ((Room)targetEntity).getId())) >= 0;

                        }

                    }
                }
            }
            if (found)
            {
                items.remove(pr);
                pr.setEnable(found);
                items.insertElementAt(pr, pos);
                pos++;
            }
        }
        return new ArrayList<>(items);
    }




}
