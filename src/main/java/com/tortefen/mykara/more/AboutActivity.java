/*
 * Shows the about screen: the app name, with " Enterprise" appended when AppConfig.isReady is
 * true, and a version line made of a string resource plus a fixed version string. Tapping the back
 * image calls onBackPressed.
 */
package com.tortefen.mykara.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import v9.AppConfig;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backImage;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        backImage = findViewById(R.id.imgBack);
        backImage.setOnClickListener(this);

        TextView tvNameApp = findViewById(R.id.tv_name_app);
        String appName = getString(R.string.app_name);
        // The suffix is appended to the localized name, so the label reads as the app name
        // followed by " Enterprise".
        if (AppConfig.isReady) appName += " Enterprise";
        tvNameApp.setText(appName);

        TextView tvVersion = findViewById(R.id.tv_version);

        String info = getString(R.string.version_app) + " 5.10.77";
        tvVersion.setText(info);
    }

}
