/*
 * Hosts the inflated effect settings layout and hands it to an EffectSettingsPanel, together with
 * a JSON settings object read from the duet info. Changes made in the panel arrive through an
 * AudioEffectEngine adapter. That adapter sends enable flags and property values to the shared
 * BridgeToSuperpowered instance, except one effect/property pair, which it routes to the recorder
 * view's setVolume. When the panel reports done, the recorder view is paused and the settings
 * object is written back to the duet info. saveSettings does the same write-back without pausing.
 */
package com.tortefen.mykara.recorder.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.livekara.liveroom.EffectSettingsPanel;
import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.PlayerActivity;

import java.lang.ref.WeakReference;

import app.audio.AudioEffectEngine;
import app.duet.DuetInfo;
import app.json.SafeJsonObject;

public class EffectSettingView extends LinearLayout {
    /**
     * The panel calls this when the user finishes. It pauses the recorder first, then stores the
     * same settings object that was passed to the panel.
     */
    EffectSettingsPanel.OnDoneListener liveRoomListener = new EffectSettingsPanel.OnDoneListener() {
        @Override
        public void onDone() {
            // saving
            hostRef.get().onPause();

            host.setEffectSettings(effectSettings);
        }
    };

    AudioEffectEngine effectListener = new AudioEffectEngine() {
        @Override
        public void setEffectEnable(int effectId, boolean value) {
            audioEngine.onFxEnable(effectId, value);
        }

        @Override
        public void setEffectProperty(int effectId, int propertyId, float value) {
            // Effect 6, property 1 goes to the recorder view's volume instead of the audio engine.
            // The weak reference may already be cleared, so it is checked, and any error is
            // printed rather than thrown back into the panel.
            if (effectId==6 && propertyId==1) {
                try {
                    if (hostRef != null && hostRef.get() != null)
                        hostRef.get().setVolume(value);
                }
                catch (Throwable error) {
                    error.printStackTrace();
                }
            }
            else
                audioEngine.onFxValue(effectId,propertyId,value);
        }
    };

    /**
     * Held weakly so that this view does not keep the recorder view alive.
     */
    WeakReference<RecorderView> hostRef;
    DuetInfo host;
    BridgeToSuperpowered audioEngine;
    SafeJsonObject effectSettings;
    EffectSettingsPanel liveRoom;

    public EffectSettingView(Context context, DuetInfo info, RecorderView recorderView) {
        super(context);

        hostRef = new WeakReference<RecorderView>(recorderView);
        host = info;
        audioEngine = BridgeToSuperpowered.getInstance();

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = PlayerActivity.getInstance().getLayoutInflater();
        inflater.inflate(R.layout.view_effect_setting2, this);

        // This single object is given to the panel, and both onDone and saveSettings store this
        // same instance back on the duet info.
        effectSettings = SafeJsonObject.fromJsonString(info.getEffectJson(true));
        liveRoom = new EffectSettingsPanel(context, this, effectSettings
                , liveRoomListener, effectListener);
    }

    public void saveSettings() {
        host.setEffectSettings(effectSettings);
    }

    // return true if it handle back
    public boolean hideHelp()
    {
        WebView webview = (WebView)findViewById(R.id.webviewHelp);
        // Returns true when the help web view was open: it hides the web view and restores the
        // controls and the help button. Returns false so that the caller handles the back press
        // itself.
        if (webview.getVisibility()== VISIBLE) {
            webview.setVisibility(View.GONE);
            findViewById(R.id.controls_container).setVisibility(View.VISIBLE);
            findViewById(R.id.button_help).setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }
}
