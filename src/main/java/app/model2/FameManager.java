/*
 * Manages achievements for the session, with one instance held in the session config under
 * "fame_manager". loadFames fills the manager's own list from ServerApi2.getListing. syncFames
 * replaces the current profile's user fameList from ServerApi2.loadAssets. getFilteredFames and
 * getCurrentFame read that profile list, while findFame and addFame use the manager's list. Both
 * loaders pass the result code, or the error code and message, to an optional StatusCallback.
 */
package app.model2;

import android.app.Activity;

import java.util.ArrayList;

import v9.AppConfig;

public class FameManager
{
    ArrayList<Achievement> fames = new ArrayList<>();

    /**
     * Not public, so code outside the package gets the instance through getInstance.
     */
    FameManager()
    {
    }

    public static FameManager getInstance()
    {
        // The instance is created only when the key is absent, and it is then always read back
        // from the config.
        if (!AppConfig.getSessionConfig().hasValue("fame_manager"))
        {
            FameManager manager = new FameManager();
            AppConfig.getSessionConfig().putSafe(manager,"fame_manager");
        }

        return (FameManager) AppConfig.getSessionConfig().readValue("fame_manager");
    }

    public ArrayList<Achievement> getFames()
    {
        return fames;
    }

    public ArrayList<Achievement> getFilteredFames(boolean achieved)
    {
        ArrayList<Achievement> items = new ArrayList<>();

        // Reads the profile's list, which syncFames fills, not the list that loadFames fills.
        ArrayList<Achievement> fmes = AppConfig.getCurrentProfile().user.fameList;

        if(fmes!=null)
        {
            for(Achievement item : fmes)
            {
                // Only items of creation type 0 are kept, and an item matches when its achieved
                // flag equals the argument.
                if(item.getCreationType() == 0 && item.achieved == achieved)
                {
                    items.add(item);
                }
            }
        }

        return items;

    }

    public Achievement findFame(long id)
    {
        for (Achievement achievement : fames)
        {
            if (achievement.getId() == id){return achievement;}
        }
        return null;
    }

    public void loadFames(Activity sender, ServerApi2.StatusCallback callback)
    {

        ServerApi2.getListing(sender, new ServerApi2.ListCallback()
        {
            @Override
            public void onError(int errorCode, String message)
            {
                if(callback!=null)
                {
                    callback.onResult(errorCode,message);
                }
            }
            @Override
            public void onSuccess(int result,boolean isEnd, ArrayList items)
            {
                // The list is replaced only on result 1. Other results keep the old list but still
                // reach the callback with a null message.
                if(result==1)
                {
                    fames.clear();
                    fames.addAll(items);
                }

                if(callback!=null)
                {
                    callback.onResult(result,null);
                }
            }
        });
    }

    public void addFame(Achievement achievement)
    {
        // Ids of zero or less are ignored, and adding an id already present leaves a single entry.
        if(achievement!=null && achievement.getId()>0 )
        {
            if(findFame(achievement.getId())==null)
            {
                getFames().add(achievement);
            }
        }
    }

    public void syncFames(Activity sender, ServerApi2.StatusCallback callback)
    {

        ServerApi2.loadAssets(sender,new ServerApi2.ListCallback()
        {
            @Override
            public void onError(int errorCode, String message)
            {
                if(callback!=null)
                {
                    callback.onResult(errorCode,message);
                }
            }
            @Override
            public void onSuccess(int result,boolean isEnd, ArrayList items)
            {
                if(result==1)
                {
                    // The list is created if missing, then cleared and refilled in place, so any
                    // holder of the same list object sees the new items.
                    if(AppConfig.getCurrentProfile().user.fameList==null)
                    {
                        AppConfig.getCurrentProfile().user.fameList = new ArrayList<>();
                    }
                    AppConfig.getCurrentProfile().user.fameList.clear();
                    AppConfig.getCurrentProfile().user.fameList.addAll(items);
                }

                if(callback!=null)
                {
                    callback.onResult(result,null);
                }
            }
        });
    }

    public Achievement getCurrentFame()
    {
        return AppConfig.getCurrentProfile().user.getSelectedFame();
    }


}
