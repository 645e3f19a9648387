package com.tortefen.mykara;

import android.content.Context;

import androidx.lifecycle.m_2;
import androidx.multidex.MultiDexApplication;

import startup.StartupHelper;

import app.codec.ApiCodes;

public class BaseApplication extends MultiDexApplication {



    private static BaseApplication instance;
    public static BaseApplication getInstance() {
        return instance;
    }
    public m_2<Boolean> loginState = new m_2<>();
    public boolean flag = false;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super, so MultiDexApplication has already installed its secondary dex files.
        // It also runs before onCreate.
        StartupHelper.install(base);
    }

    /**
     * Stores the value and passes the same value to loginState.
     */
    public  void setFlag(boolean flagDelete)
    {
        flag = flagDelete;
        loginState.k(flag);
    }

    @Override
    public void  onCreate(){
        // getInstance() returns null until this line has run.
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(new ApiCodes() {});

    }
}
