package app.audio;

/**
 * An audio engine whose effect chain can be switched and tuned: effect 0 reverb, 2 equalizer,
 * 3 echo, 4 noise removal, 6 volume, 9 speaker output.
 */
public interface AudioEffectEngine {
    void setEffectEnable(int effectId, boolean value);

    void setEffectProperty(int effectId, int propertyId, float value);
}
