/*
 * Settings panel with a mic-out toggle, a sensitivity toggle and a done button. The mic-out flag
 * starts from the constructor argument and lives only in memory; each tap flips it and reports the
 * new value to the listener. The sensitivity flag starts from the config key
 * "increaseMicSensitive", or true when the key is absent. Each tap on it writes the value and
 * saves the config file. Done only forwards to listener.onDone, so closing the panel is left to
 * the caller.
 */
package com.tortefen.mykara.recorder.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.viewlib.ViewCircleTheme;

import v9.AppConfig;
import com.dd.plist.NSNumber;
import app.system.AppUtils;

public class MicOutSettingView extends LinearLayout {
    public interface MicOutListener {
        void onDone();
        void onMicOutChanged(boolean isIntheStudio);
    }

    boolean micOutEnabled;
    MicOutListener listener;
    boolean increaseSensitive;

    public MicOutSettingView(Context context, boolean enable, MicOutListener listener) {
        super(context);
        this.listener = listener;

        micOutEnabled = enable;

        // Defaults to true when the key has never been saved.
        if (AppConfig.hasConfigKey("increaseMicSensitive"))
            increaseSensitive = AppConfig.getConfigBool("increaseMicSensitive");
        else
            increaseSensitive = true;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_micout_setting, this);

        // Clicks are taken on the row view, and the checkbox is then set from the field, so the
        // field is what counts, not the box's own state.
        findViewById(R.id.mic_out_enable).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                micOutEnabled=!micOutEnabled;
                listener.onMicOutChanged(micOutEnabled);

                ((CheckBox)findViewById(R.id.micout_check)).setChecked(micOutEnabled);
            }
        });

        ((CheckBox)findViewById(R.id.micout_check)).setChecked(enable);
        ((ViewCircleTheme)findViewById(R.id.headphone_bg)).setFillColor(AppUtils.getActionBarColor(getContext()));

        findViewById(R.id.button_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDone();
            }
        });

        // A click toggles the CheckBox itself, and the explicit setChecked below then forces it to
        // match the toggled field.
        findViewById(R.id.micout_check_increase_sensitive).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseSensitive=!increaseSensitive;
                // saveConfigValue sets the value, and saveConfigFile afterwards writes it out.
                AppConfig.saveConfigValue(new NSNumber(increaseSensitive), "increaseMicSensitive");
                ((CheckBox)findViewById(R.id.micout_check_increase_sensitive)).setChecked(increaseSensitive);
                AppConfig.saveConfigFile();
            }
        });

        ((CheckBox)findViewById(R.id.micout_check_increase_sensitive)).setChecked(increaseSensitive);

    }
}
