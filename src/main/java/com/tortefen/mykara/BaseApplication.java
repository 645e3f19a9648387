/*
 * Application subclass that runs StartupHelper.install at attach time and exposes itself through a
 * static getter from onCreate on. It publishes a boolean login state as LiveData and registers a
 * ForegroundTracker for activity lifecycle callbacks.
 */
package com.tortefen.mykara;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDexApplication;

import startup.StartupHelper;

import app.codec.ForegroundTracker;

public class BaseApplication extends MultiDexApplication {



    private static BaseApplication instance;
    public static BaseApplication getInstance() {
        return instance;
    }
    public MutableLiveData<Boolean> loginState = new MutableLiveData<>();
    public boolean flag = false;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        StartupHelper.install(base);
    }

    public  void setFlag(boolean flagDelete)
    {
        flag = flagDelete;
        // postValue may be called from any thread; observers get the value later on the main
        // thread, and after several quick posts only the last is delivered.
        loginState.postValue(flag);
    }

    @Override
    public void  onCreate(){
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(new ForegroundTracker() {});

    }
}
