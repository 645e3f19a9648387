package app.duet;

import java.util.Iterator;

import app.json.SafeJsonObject;

/**
 * Effect settings of a take, kept as JSON on a record (masterEffect / editEffect) and in the local
 * effect file. The effect keys are the ones EffectSettingsPanel edits: mg/mv (fx 6 mic and music
 * gain), re/rm/rrs/rd (fx 0 reverb mix, room size, damp), eqe/eql/eqm/eqh (fx 2 equalizer),
 * ece/ec/ecd (fx 3 echo mix and delay). Keys this class does not know (play_effect...) are kept.
 */
public class DuetInfo {
    public boolean fx0Enabled;
    public float fx0Param0;
    public float fx0Param1;
    public float fx0Param2;
    public boolean fx2Enabled;
    public float fx2Param0;
    public float fx2Param1;
    public float fx2Param2;
    public boolean fx3Enabled;
    public float fx3Param0;
    public float fx3Param1;
    /** Mic (vocal playback) gain, fx 6 parameter 0. */
    public float micVolume;
    /** Music gain, fx 6 parameter 1. */
    public float musicVolume;
    /** Extra vocal volume carried into the merge and resample. */
    public float volume;
    public float mixGain;
    public boolean muted;
    /** Offset in seconds of the voice against the music. */
    public float audioStartTime;
    public float selfieOffset;
    public float scale;
    public boolean singerDuet;
    public boolean soundcard;
    public boolean autoTune;
    public boolean chorusEnabled;

    SafeJsonObject source;

    /**
     * @param json the effect JSON; null or unreadable text gives the default settings.
     */
    public DuetInfo(String json) {
        SafeJsonObject parsed = null;
        if (json != null) {
            try {
                parsed = new SafeJsonObject();
                SafeJsonObject read = SafeJsonObject.fromJsonString(json);
                if (read != null) parsed.copyFrom(read);
            } catch (Throwable t) {
                parsed = null;
            }
        }
        if (parsed == null) parsed = new SafeJsonObject();
        source = parsed;
        fx0Enabled = parsed.readFlagOr("re", true);
        fx0Param0 = (float) parsed.readDoubleOr("rm", 0.3);
        fx0Param1 = (float) parsed.readDoubleOr("rrs", 0.5);
        fx0Param2 = (float) parsed.readDoubleOr("rd", 0.5);
        fx2Enabled = parsed.readFlagOr("eqe", false);
        fx2Param0 = (float) parsed.readDoubleOr("eql", 0);
        fx2Param1 = (float) parsed.readDoubleOr("eqm", 0);
        fx2Param2 = (float) parsed.readDoubleOr("eqh", 0);
        fx3Enabled = parsed.readFlagOr("ece", false);
        fx3Param0 = (float) parsed.readDoubleOr("ec", 0.3);
        fx3Param1 = (float) parsed.readDoubleOr("ecd", 0.3);
        micVolume = (float) parsed.readDoubleOr("mg", 0.8);
        musicVolume = (float) parsed.readDoubleOr("mv", 0.8);
        volume = (float) parsed.readDoubleOr("vocal_volume", 0);
        mixGain = (float) parsed.readDoubleOr("mix_gain", 0);
        muted = parsed.readFlagOr("muted", false);
        audioStartTime = (float) parsed.readDoubleOr("audio_start", 0);
        selfieOffset = (float) parsed.readDoubleOr("selfie_offset", 0);
        scale = (float) parsed.readDoubleOr("scale", 0);
        singerDuet = parsed.readFlagOr("singer_duet", false);
        soundcard = parsed.readFlagOr("soundcard", false);
        autoTune = parsed.readFlagOr("auto_tune", false);
        chorusEnabled = parsed.readFlagOr("chorus", false);
    }

    public float getPlaybackVolume() {
        return micVolume;
    }

    public float getMusicLevel() {
        return musicVolume;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Gain of the recorded voice in a merge: the mix gain when one was set, else the mic gain.
     * A muted take is mixed at unity because its effects are already in the audio.
     */
    public float computeGain() {
        if (mixGain > 0) return mixGain;
        if (muted) return 1.0f;
        return micVolume;
    }

    /**
     * @param withLocal true keeps the settings of this device (speaker_out); a record's effect
     *                  leaves them out.
     */
    public SafeJsonObject toJson(boolean withLocal) {
        SafeJsonObject json = new SafeJsonObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            json.putSafe(source.opt(key), key);
        }
        json.putBoolean(fx0Enabled, "re");
        json.putDouble(fx0Param0, "rm");
        json.putDouble(fx0Param1, "rrs");
        json.putDouble(fx0Param2, "rd");
        json.putBoolean(fx2Enabled, "eqe");
        json.putDouble(fx2Param0, "eql");
        json.putDouble(fx2Param1, "eqm");
        json.putDouble(fx2Param2, "eqh");
        json.putBoolean(fx3Enabled, "ece");
        json.putDouble(fx3Param0, "ec");
        json.putDouble(fx3Param1, "ecd");
        json.putDouble(micVolume, "mg");
        json.putDouble(musicVolume, "mv");
        json.putDouble(volume, "vocal_volume");
        json.putDouble(mixGain, "mix_gain");
        json.putBoolean(muted, "muted");
        json.putDouble(audioStartTime, "audio_start");
        json.putDouble(selfieOffset, "selfie_offset");
        json.putDouble(scale, "scale");
        json.putBoolean(singerDuet, "singer_duet");
        json.putBoolean(soundcard, "soundcard");
        json.putBoolean(autoTune, "auto_tune");
        json.putBoolean(chorusEnabled, "chorus");
        if (!withLocal) json.removeIfPresent("speaker_out");
        return json;
    }

    public String toJsonString(boolean withLocal) {
        return toJson(withLocal).toJsonText();
    }

    public String exportJson(boolean withLocal) {
        return toJsonString(withLocal);
    }

    public String buildPath(boolean withLocal) {
        return toJsonString(withLocal);
    }

    public String getEffectJson(boolean withLocal) {
        return toJsonString(withLocal);
    }

    /**
     * Takes over the settings edited in the effect panel.
     */
    public void setEffectSettings(SafeJsonObject settings) {
        if (settings == null) return;
        DuetInfo edited = new DuetInfo(settings.toJsonText());
        source = edited.source;
        fx0Enabled = edited.fx0Enabled;
        fx0Param0 = edited.fx0Param0;
        fx0Param1 = edited.fx0Param1;
        fx0Param2 = edited.fx0Param2;
        fx2Enabled = edited.fx2Enabled;
        fx2Param0 = edited.fx2Param0;
        fx2Param1 = edited.fx2Param1;
        fx2Param2 = edited.fx2Param2;
        fx3Enabled = edited.fx3Enabled;
        fx3Param0 = edited.fx3Param0;
        fx3Param1 = edited.fx3Param1;
        micVolume = edited.micVolume;
        musicVolume = edited.musicVolume;
    }
}
