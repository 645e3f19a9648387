/*
 * Binds a settings panel's views to a JSON settings object and an audio effect engine, so the user
 * can adjust voice and music volume, echo, equalizer, reverb, noise removal and speaker output.
 * The settings come from a config file whose name depends on whether soundcard mode is on, with
 * defaults from AppConfig when no file is read. Each control change updates the in-memory settings
 * and the engine at once, but the file is only rewritten by saveSettings, a reset, or the static
 * helpers. The static methods let other code load, apply and persist the stored settings without
 * building a panel.
 */
package com.tortefen.livekara.liveroom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortefen.mykara.R;

import java.util.Locale;

import app.audio.AudioEffectEngine;
import app.json.SafeJsonObject;
import app.config.StoragePaths;
import v9.AppConfig;
import app.util2.FileUtils;
import vtech.com.livekara.audioeffect.VTCoreAudio;

public class EffectSettingsPanel {
    /**
     * Called after the Done button has saved the settings; when none is given, the Done button is
     * hidden.
     */
    public interface OnDoneListener {
        public void onDone();
    }

    View rootView;
    /**
     * Working settings that every control listener edits in place; a non-null object passed to the
     * constructor is used directly, not copied, so the caller sees the edits.
     */
    SafeJsonObject settings;
    AudioEffectEngine effectEngine;
    Context context;

    /**
     * Views must already be inflated in rootView, because every step looks controls up by id
     * straight away.
     */
    public EffectSettingsPanel(Context context, View rootView, final SafeJsonObject originalSettings, final OnDoneListener onDone, AudioEffectEngine effectEngine) {
        this.rootView = rootView;
        this.context = context;
        this.effectEngine = effectEngine;
        this.settings = originalSettings;
        if(originalSettings == null){
            this.settings = getSettingsOrDefault();
        }


        // Hiding comes first so that, in soundcard mode, selectSection's early return leaves the
        // hidden sections gone. initControls ends by clicking the echo tab (section 0), so the
        // selectSection(1) after it makes reverb the tab that is shown at start.
        hideAdvancedControls();
        initControls();
        selectSection(1);

        rootView.findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        if (onDone != null) {
            rootView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving comes before the callback, so the listener runs after the file has
                    // been written.
                    saveSettings();
                    onDone.onDone();
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            rootView.findViewById(R.id.button_done).setVisibility(View.INVISIBLE);
        }

        rootView.findViewById(R.id.button_reset_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmReset(effectEngine);
            }
        });
    }

    /**
     * Pushes every stored value to the engine. Effect indices follow the inline section comments:
     * 6 is volume (property 0 voice, 1 music), 3 echo, 2 equalizer, 0 reverb, 4 noise removal.
     */
    static void applySettings(SafeJsonObject settings, AudioEffectEngine effectEngine) {
        float mg = (float) settings.readDouble("mg");
        // In soundcard mode the voice gain is scaled by 1.21, so mg 0.5 becomes 0.605;
        // saveSeekBarValue applies the same factor.
        effectEngine.setEffectProperty(6, 0, AppConfig.isSoundcardEnabled() ? mg * 1.21f : mg);
        // Music volume is pushed only when the session flag "music_on" is true or missing, because
        // missing reads as true.
        if(AppConfig.getSessionConfig().readFlagOr("music_on", true) == true)
            effectEngine.setEffectProperty(6, 1, (float) settings.readDouble("mv"));

        //ECHO
        effectEngine.setEffectEnable(3, settings.readFlag("ece"));
        effectEngine.setEffectProperty(3, 0, (float) settings.readDouble("ec"));
        effectEngine.setEffectProperty(3, 1, (float) settings.readDouble("ecd"));

        //EQUALIZER
        effectEngine.setEffectEnable(2, settings.readFlag("eqe"));
        effectEngine.setEffectProperty(2, 0, (float) settings.readDouble("eql"));
        effectEngine.setEffectProperty(2, 1, (float) settings.readDouble("eqm"));
        effectEngine.setEffectProperty(2, 2, (float) settings.readDouble("eqh"));

        //REVERB
        effectEngine.setEffectEnable(0, settings.readFlag("re"));
        effectEngine.setEffectProperty(0, 2, (float) settings.readDouble("rd"));
        effectEngine.setEffectProperty(0, 0, (float) settings.readDouble("rm"));
        effectEngine.setEffectProperty(0, 1, (float) settings.readDouble("rrs"));
        
        //Noise removing effect
        effectEngine.setEffectEnable(4, AppConfig.getLocalConfig().readFlag("removeNoise"));

        // Speaker routing reads the settings file again through isSpeakerOut rather than using the
        // object passed in.
        applySpeakerRouting(effectEngine);
    }

    public static void applySavedSettings(VTCoreAudio effectEngine){
        // Despite the variable name, the value is the text read from the file, parsed as JSON;
        // null means nothing was read, so defaults are filled in.
        String dataFilePath = FileUtils.readString(StoragePaths.dataDir, getConfigFileName());
        SafeJsonObject settings = dataFilePath == null
                ? new SafeJsonObject() : SafeJsonObject.fromJsonString(dataFilePath);
        if( dataFilePath == null){
            initDefaults(settings);

        }
        // VTCoreAudio is passed where an AudioEffectEngine is expected, so it must be one.
        applySettings(settings, effectEngine);
    }
    /**
     * Enables speaker output (effect 9) when it is set in the settings,
     * unless the session's "headset" flag is set.
     */
    static void applySpeakerRouting(AudioEffectEngine engine) {
        if (engine == null) return;
        // Missing flag reads as false. With speaker_out true and headset true the result is false;
        // with headset false it follows speaker_out.
        boolean headsetFlag = AppConfig.getSessionConfig().readFlagOr("headset", false);
        boolean enabled = isSpeakerOut();
        if(enabled && headsetFlag)
            enabled = false;
        engine.setEffectEnable(9, enabled);
    }


    /**
     * Soundcard and normal modes each keep their own file, so switching mode loads a different set
     * of values.
     */
    public static String getConfigFileName(){
        return AppConfig.isSoundcardEnabled() ? "effect_soundcard2.cfg" : "effect2.cfg";
    }
    /**
     * Same load-or-default steps as getSettingsOrDefault, returning a fresh object on each call.
     */
    public static SafeJsonObject getSettings(){
        String dataFilePath = FileUtils.readString(StoragePaths.dataDir, getConfigFileName());
        SafeJsonObject settings = dataFilePath == null
                ? new SafeJsonObject() : SafeJsonObject.fromJsonString(dataFilePath);
        if( dataFilePath == null){
            initDefaults(settings);

        }
        return settings;
    }

    /**
     * Reads the file on each call; when the key is absent it returns false.
     */
    public  static  boolean isSpeakerOut(){
        SafeJsonObject settings = EffectSettingsPanel.getSettingsOrDefault();
        if(settings.hasValue("speaker_out"))
            return settings.readFlag("speaker_out");
        return false;
    }


    /**
     * Fills the given object from AppConfig's effect config for the current mode. It also sets
     * removeNoise in the in-memory local config; this method does not write the local config file.
     */
    static void initDefaults(SafeJsonObject config) {
        config.copyFrom(AppConfig.getEffectConfig(AppConfig.isSoundcardEnabled()));
        AppConfig.getLocalConfig().putBoolean(true, "removeNoise");
    }

    public static SafeJsonObject getSettingsOrDefault() {
        String dataFilePath = FileUtils.readString(StoragePaths.dataDir, getConfigFileName());
        SafeJsonObject settings = dataFilePath == null
                ? new SafeJsonObject() : SafeJsonObject.fromJsonString(dataFilePath);
        if( dataFilePath == null){
            initDefaults(settings);

        }

        return settings;
    }

    /**
     * Order matters: defaults, then write to file, then push to the engine, then rebind the
     * controls so the views show the new values.
     */
    private void resetToDefaults(AudioEffectEngine engine) {
        initDefaults(settings);
        saveSettings();
        applySettings(settings, engine);
        // Rebinding calls setChecked and setProgress while the earlier listeners are still
        // attached, so any change fires them once with the new default value before new listeners
        // replace them.
        initControls();
        selectSection(1);
    }
    /**
     * A null argument is ignored, so nothing is written.
     */
    public static void persistSettings (SafeJsonObject settings){
        if( settings!= null)
            settings.writeFile(StoragePaths.dataDir, getConfigFileName());
    }

    /**
     * Reads, edits and rewrites the file without touching any open panel's settings object. A
     * panel that calls saveSettings later writes its own whole copy, which replaces this value.
     */
    public static void setSpeakerOut(boolean enabled) {
        SafeJsonObject settings = getSettingsOrDefault();
        settings.putBoolean(enabled, "speaker_out");
        persistSettings(settings);
    }

    /**
     * In soundcard mode only the two volume sliders stay visible, and the title becomes the volume
     * string.
     */
    private void hideAdvancedControls() {
        if (AppConfig.isSoundcardEnabled()) {
            ((TextView)rootView.findViewById(R.id.title)).setText(rootView.getContext().getString(R.string.volume));
            rootView.findViewById(R.id.button_help).setVisibility(View.GONE);
            rootView.findViewById(R.id.speakerOut).setVisibility(View.GONE);
            rootView.findViewById(R.id.effect_control_frame).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_echo).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_reverb).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_reverb_content).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_equalizer).setVisibility(View.GONE);
            rootView.findViewById(R.id.section_equalizer_content).setVisibility(View.GONE);
        }
    }

    private void confirmReset(final AudioEffectEngine engine) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.do_you_want_to_reset);
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetToDefaults(engine);
            }
        });

        builder.create().show();
    }

    /**
     * Ids 0 to 3 pick echo, reverb, equalizer or noise. Any other id leaves all four tabs
     * unselected and the section visibilities as they were.
     */
    private void selectSection(int id) {
        // Returning early in soundcard mode keeps the sections hidden by hideAdvancedControls from
        // being made visible again.
        if(AppConfig.isSoundcardEnabled())
            return;
        View btnEcho = rootView.findViewById(R.id.btn_setting_echo);
        View btnReverb = rootView.findViewById(R.id.btn_setting_reverb);
        View btnEQ = rootView.findViewById(R.id.btn_setting_equalizers);
        View btnNoise = rootView.findViewById(R.id.btn_setting_noise);
        View sectionEcho = rootView.findViewById(R.id.section_echo);
        View sectionReverb = rootView.findViewById(R.id.section_reverb);
        View sectionEQ = rootView.findViewById(R.id.section_equalizer);
        View sectionNoise = rootView.findViewById(R.id.section_remove_noise);

        btnEcho.setSelected(false);
        btnReverb.setSelected(false);
        btnEQ.setSelected(false);
        btnNoise.setSelected(false);
        switch (id) {
            case 0:
                btnEcho.setSelected(true);
                sectionEcho.setVisibility(View.VISIBLE);
                sectionReverb.setVisibility(View.GONE);
                sectionEQ.setVisibility(View.GONE);
                sectionNoise.setVisibility(View.GONE);
                break;
            case 1:
                btnReverb.setSelected(true);
                sectionEcho.setVisibility(View.GONE);
                sectionReverb.setVisibility(View.VISIBLE);
                sectionEQ.setVisibility(View.GONE);
                sectionNoise.setVisibility(View.GONE);
                break;
            case 2:
                btnEQ.setSelected(true);
                sectionEcho.setVisibility(View.GONE);
                sectionReverb.setVisibility(View.GONE);
                sectionEQ.setVisibility(View.VISIBLE);
                sectionNoise.setVisibility(View.GONE);
                break;
            case 3:
                btnNoise.setSelected(true);
                sectionEcho.setVisibility(View.GONE);
                sectionReverb.setVisibility(View.GONE);
                sectionEQ.setVisibility(View.GONE);
                sectionNoise.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Maps a SeekBar's integer progress range 0..progressMax (fixed at 1000) linearly onto the
     * float range min..max given to the constructor.
     */
    class SeekBarTag {
        public SeekBarTag(int id, float min, float max) {
            minValue = min;
            maxValue = max;
            precision = 1;
            viewId = id;
            progressMax = 1000;
        }

        public int viewId;
        float maxValue;
        float minValue;
        int precision;
        public String label;
        int progressMax;

        /**
         * Example on the equalizer range -100..100: progress 625 gives -100 + 625*200/1000 = 25.
         */
        public float toValue(int progress) {
            return minValue + (progress * (maxValue - minValue)) / progressMax;
        }

        /**
         * Casting to int truncates, so on 0..1 the value 0.3337 gives 333.7, stored as 333, which
         * toValue turns back into 0.333.
         */
        public int toProgress(float value) {
            return (int) ((value - minValue) * progressMax / (maxValue - minValue));
        }

    }

    /**
     * Runs when a drag is released, so the engine gets one update per drag while the text label
     * follows the thumb live. Nothing is written to disk here.
     */
    void saveSeekBarValue(SeekBar seekBar) {
        SeekBarTag tag = (SeekBarTag) seekBar.getTag();
        float value = tag.toValue(seekBar.getProgress());
        // This volume test stands alone, but the ids are distinct, so at most one branch of the
        // two tests runs.
        if (tag.viewId == R.id.seekBar_volume) {
            settings.putDouble(value, "mg"); //mic_gain
            effectEngine.setEffectProperty(6, 0, AppConfig.isSoundcardEnabled() ? value * 1.21f : value);
        }

        // Music volume is always stored, but it reaches the engine only while "music_on" is true
        // or missing, as in applySettings.
        if (tag.viewId == R.id.seekBar_volumeMusic) {
            settings.putDouble(value, "mv");
            if (AppConfig.getSessionConfig().readFlagOr("music_on", true) == true)
                effectEngine.setEffectProperty(6, 1, value);
        }

        else if (tag.viewId == R.id.seekBar_echo_decay){
            effectEngine.setEffectProperty(3, 0, value);
            settings.putDouble(value, "ec");
        }

        else if (tag.viewId == R.id.seekBar_echo_speed){
            effectEngine.setEffectProperty(3, 1, value);
            settings.putDouble(value, "ecd");
        }

        else if (tag.viewId == R.id.seekBar_reverb_damp){
            effectEngine.setEffectProperty(0, 2, value);
            settings.putDouble(value, "rd");
        }
        else if (tag.viewId == R.id.seekBar_reverb_mix){
            effectEngine.setEffectProperty(0, 0, value);
            settings.putDouble(value, "rm");
        }
        else if (tag.viewId == R.id.seekBar_reverb_roomsize){
            effectEngine.setEffectProperty(0, 1, value);
            settings.putDouble(value, "rrs");
        }
        else if (tag.viewId == R.id.seekBar_eq_lo){
            effectEngine.setEffectProperty(2, 0, value);
            settings.putDouble(value, "eql");
        }
        else if (tag.viewId == R.id.seekBar_eq_mid){
            effectEngine.setEffectProperty(2, 1, value);
            settings.putDouble(value, "eqm");
        }
        else if (tag.viewId == R.id.seekBar_eq_hi) {
            effectEngine.setEffectProperty(2, 2, value);
            settings.putDouble(value, "eqh");
        }
    }

    /**
     * The help page replaces the controls until hideHelp restores them; the help button is hidden
     * meanwhile.
     */
    void showHelp() {
        rootView.findViewById(R.id.controls_container).setVisibility(View.INVISIBLE);
        WebView webview = rootView.findViewById(R.id.webviewHelp);
        webview.setVisibility(View.VISIBLE);
        webview.loadUrl(AppConfig.getEffectHelpUrl());
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollbarFadingEnabled(false);
        rootView.findViewById(R.id.button_help).setVisibility(View.GONE);
    }

    /**
     * Sets the box and, for echo, equalizer and reverb, enables that effect's sliders and shows or
     * hides its content, then attaches a listener that does the same on user changes and also
     * updates settings and engine.
     */
    void setToggleState(final int viewId, boolean state) {
        final CheckBox cbx = rootView.findViewById(viewId);
        // This runs before the new listener is attached, so on first bind it does not fire it.
        cbx.setChecked(state);
        if (viewId == R.id.toggleButton_echo) {
            rootView.findViewById(R.id.seekBar_echo_decay).setEnabled(state);
            rootView.findViewById(R.id.seekBar_echo_speed).setEnabled(state);
            rootView.findViewById(R.id.section_echo_content).setVisibility(state ? View.VISIBLE : View.GONE);
        } else if (viewId == R.id.toggleButton_eq) {
            rootView.findViewById(R.id.seekBar_eq_lo).setEnabled(state);
            rootView.findViewById(R.id.seekBar_eq_mid).setEnabled(state);
            rootView.findViewById(R.id.seekBar_eq_hi).setEnabled(state);
            rootView.findViewById(R.id.section_equalizer_content).setVisibility(state ? View.VISIBLE : View.GONE);
        } else if (viewId == R.id.toggleButton_reverb) {
            rootView.findViewById(R.id.seekBar_reverb_mix).setEnabled(state);
            rootView.findViewById(R.id.seekBar_reverb_roomsize).setEnabled(state);
            rootView.findViewById(R.id.seekBar_reverb_damp).setEnabled(state);
            rootView.findViewById(R.id.section_reverb_content).setVisibility(state ? View.VISIBLE : View.GONE);
        }



        // Each branch writes the settings flag (ece, eqe or re) and enables or disables the engine
        // effect.
        cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (viewId == R.id.toggleButton_echo) {
                    settings.putBoolean(isChecked, "ece");
                    effectEngine.setEffectEnable(3, isChecked);
                    rootView.findViewById(R.id.seekBar_echo_decay).setEnabled(isChecked);
                    rootView.findViewById(R.id.seekBar_echo_speed).setEnabled(isChecked);
                    rootView.findViewById(R.id.section_echo_content).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    return;
                }
                if (viewId == R.id.toggleButton_eq) {
                    settings.putBoolean(isChecked, "eqe");
                    effectEngine.setEffectEnable(2, isChecked);
                    rootView.findViewById(R.id.seekBar_eq_lo).setEnabled(isChecked);
                    rootView.findViewById(R.id.seekBar_eq_mid).setEnabled(isChecked);
                    rootView.findViewById(R.id.seekBar_eq_hi).setEnabled(isChecked);
                    rootView.findViewById(R.id.section_equalizer_content).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    return;
                }

                if (viewId == R.id.toggleButton_reverb) {
                    settings.putBoolean(isChecked, "re");
                    effectEngine.setEffectEnable(0, isChecked);
                    rootView.findViewById(R.id.seekBar_reverb_mix).setEnabled(isChecked);
                    rootView.findViewById(R.id.seekBar_reverb_roomsize).setEnabled(isChecked);
                    rootView.findViewById(R.id.seekBar_reverb_damp).setEnabled(isChecked);
                    rootView.findViewById(R.id.section_reverb_content).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    return;
                }


                // Noise removal lives in the local config rather than in settings, and unlike the
                // other toggles it is written to file at once.
                if(viewId == R.id.toggleButton_removeNoise){
                    AppConfig.getLocalConfig().putBoolean(isChecked, "removeNoise");
                    AppConfig.saveLocalConfigFile();
                    effectEngine.setEffectEnable(4, isChecked);
                    // Calling back into setToggleState sets the same checked state, which causes
                    // no new change event, and attaches a fresh listener.
                    setToggleState( R.id.toggleButton_removeNoise, isChecked);
                }

            }
        });

    }


    /**
     * Works like bindSeekBarWithLabel, except that the label text comes from the label view's tag,
     * which must be a String set on that view.
     */
    void bindSeekBar(final int seekBarId, final int labelId, final int readonlyLabelId, final float value, float min, float max) {
        SeekBar seekBar = rootView.findViewById(seekBarId);
        SeekBarTag tag = new SeekBarTag(seekBarId, min, max);
        TextView preLabel = rootView.findViewById(labelId);
        tag.label = (String)preLabel.getTag();

        seekBar.setTag(tag);
        seekBar.setMax(tag.progressMax);
        // Before the listener below is attached, so on first bind this only positions the thumb.
        seekBar.setProgress(tag.toProgress(value));
        preLabel.setText(tag.label);

        final TextView valueView = rootView.findViewById(readonlyLabelId);
        // Locale.US keeps a dot as the decimal mark, so 0.5 shows as 0.50 whatever the device
        // locale.
        valueView.setText(String.format(Locale.US, "%.2f", value));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                SeekBarTag tag = (SeekBarTag) seekBar.getTag();
                float value = tag.toValue(progressValue);
                valueView.setText(String.format(Locale.US, "%.2f", value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only touch release applies the value, so progress set from code alone, as on rebind,
            // never reaches settings or the engine.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSeekBarValue(seekBar);
            }
        });
    }

    /**
     * The label comes from the string resource labelRid, not from the view's tag.
     */
    void bindSeekBarWithLabel(final int seekBarId, final int labelId, final int readonlyLabelId, final int labelRid, final float value, float min, float max) {
        SeekBar seekBar = rootView.findViewById(seekBarId);
        SeekBarTag tag = new SeekBarTag(seekBarId, min, max);
        TextView preLabel = rootView.findViewById(labelId);
        tag.label = context.getString(labelRid);

        seekBar.setTag(tag);
        seekBar.setMax(tag.progressMax);
        seekBar.setProgress(tag.toProgress(value));
        preLabel.setText(tag.label);

        final TextView valueView = rootView.findViewById(readonlyLabelId);
        valueView.setText(String.format(Locale.US, "%.2f", value));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                SeekBarTag tag = (SeekBarTag) seekBar.getTag();
                float value = tag.toValue(progressValue);
                valueView.setText(String.format(Locale.US, "%.2f", value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSeekBarValue(seekBar);
            }
        });
    }

    /**
     * Sets up the section tabs, then binds each control to its settings key; the volume sliders
     * and effect sliders use 0..1, the equalizer sliders -100..100.
     */
    void initControls() {
        rootView.findViewById(R.id.btn_setting_echo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSection(0);
            }
        });
        rootView.findViewById(R.id.btn_setting_reverb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSection(1);
            }
        });
        rootView.findViewById(R.id.btn_setting_equalizers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSection(2);
            }
        });
        rootView.findViewById(R.id.btn_setting_noise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSection(3);
            }
        });


        bindSeekBarWithLabel(R.id.seekBar_volume, R.id.seekBar_volumeL, R.id.seekBar_volumeL_value, R.string.volume_voice, (float) settings.readFloat("mg"), 0.0f, 1.00f);
        bindSeekBarWithLabel(R.id.seekBar_volumeMusic, R.id.seekBar_volumeMusicL, R.id.seekBar_volumeMusicL_value, R.string.volume_music,  (float) settings.readFloat("mv"),0.0f, 1.00f);

        // The speaker option is offered only when AAudio is supported; otherwise its row is
        // hidden.
        if (VTCoreAudio.isAAudioSupported()) {
            boolean enable = true;
            // Inside this branch isAAudioSupported is true, so a missing key shows the box
            // checked, while isSpeakerOut returns false for the same missing key.
            if(settings.hasValue("speaker_out")) {
                enable = settings.readFlag("speaker_out");
            }else{
                enable = VTCoreAudio.isAAudioSupported();
            }
            CheckBox toggleButton_speakerOut = rootView.findViewById(R.id.toggleButton_speakerOut);
            toggleButton_speakerOut.setChecked(enable);
            // A click listener reads the checked state after the box has toggled. Unlike
            // applySpeakerRouting, this does not consult the session "headset" flag.
            rootView.findViewById(R.id.toggleButton_speakerOut).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         CheckBox toggleButton_speakerOut = rootView.findViewById(R.id.toggleButton_speakerOut);
                         boolean checked = toggleButton_speakerOut.isChecked();
                         settings.putBoolean(checked, "speaker_out");
                         effectEngine.setEffectEnable(9, checked);
                     }
                 });

        }else{
           rootView.findViewById(R.id.speakerOut).setVisibility(View.GONE);
        }




        // Each effect's toggle is bound before its sliders, so the sliders' enabled state follows
        // the stored flag.
        setToggleState(R.id.toggleButton_echo, settings.readFlag("ece"));
        bindSeekBar(R.id.seekBar_echo_speed, R.id.seekBar_echo_speedL,  R.id.seekBar_echo_speedL_value,  (float) settings.readFloat("ecd"), 0.0f, 1.0f);
        bindSeekBar(R.id.seekBar_echo_decay, R.id.seekBar_echo_decayL,  R.id.seekBar_echo_decayL_value, (float) settings.readFloat("ec"), 0.0f, 1.0f);

        setToggleState(R.id.toggleButton_eq, settings.readFlag("eqe"));
        bindSeekBar(R.id.seekBar_eq_lo, R.id.seekBar_eq_loL, R.id.seekBar_eq_loL_value, (float) settings.readFloat("eql"), -100.0f, 100.0f);
        bindSeekBar(R.id.seekBar_eq_mid, R.id.seekBar_eq_midL, R.id.seekBar_eq_midL_value,(float) settings.readFloat("eqm"), -100.0f, 100.0f);
        bindSeekBar(R.id.seekBar_eq_hi, R.id.seekBar_eq_hiL,  R.id.seekBar_eq_hiL_value, (float) settings.readFloat("eqh"), -100.0f, 100.0f);

        setToggleState(R.id.toggleButton_reverb, settings.readFlag("re"));
        bindSeekBar(R.id.seekBar_reverb_damp, R.id.seekBar_reverb_dampL,  R.id.seekBar_reverb_dampL_value, (float) settings.readFloat("rd"), 0.0f, 1.0f);
        bindSeekBar(R.id.seekBar_reverb_mix, R.id.seekBar_reverb_mixL,  R.id.seekBar_reverb_mixL_value, (float) settings.readFloat("rm"), 0.0f, 1.0f);
        bindSeekBar(R.id.seekBar_reverb_roomsize, R.id.seekBar_reverb_roomsizeL,  R.id.seekBar_reverb_roomsizeL_value, (float) settings.readFloat("rrs"), 0.0f, 1.0f);
        // Selects the echo tab; the constructor then switches to reverb.
        rootView.findViewById(R.id.btn_setting_echo).performClick();
        setToggleState(R.id.toggleButton_removeNoise, AppConfig.getLocalConfig().readFlag("removeNoise"));
    }

    /** Whether the help view is showing over the controls. */
    public boolean isHelpShown() {
        return rootView.findViewById(R.id.webviewHelp).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when the help was showing and has now been closed, with controls and help
     * button restored; returns false when nothing changed.
     */
    public boolean hideHelp() {
        WebView webview = rootView.findViewById(R.id.webviewHelp);
        if (webview.getVisibility() == View.VISIBLE) {
            webview.setVisibility(View.GONE);
            rootView.findViewById(R.id.controls_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_help).setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Writes the whole in-memory object to the current mode's file, replacing any values other
     * code wrote there since this panel loaded.
     */
    public void saveSettings() {
       settings.writeFile(StoragePaths.dataDir, getConfigFileName());
    }
}
