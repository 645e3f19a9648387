/*
 * Reads alpha, display type and the two frame strings from the model data, and builds a fresh
 * Frame from them on each getFrame or getWebFrame call.
 */
package app.urlscheme;

import app.model2.BaseModel;

public class FrameConfig extends BaseModel {

    public float getAlpha() {
        return readFloat("Alpha");
    }

    public int getDisplayType() {
        return readInt("Display_Type");
    }

    public Frame getFrame() {
        return Frame.parseFrame(readString("Frame"), getDisplayType(), getAlpha());
    }

    public Frame getWebFrame() {
        return Frame.parseFrame(readString("Frame_Web"), getDisplayType(), getAlpha());
    }

}
