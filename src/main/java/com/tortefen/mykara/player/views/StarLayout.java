/*
 * Holds settings for a star animation in a RelativeLayout: an image resource, several timings and
 * durations, and flags for curving, fading and twinkling. The setters only store their values and
 * read nothing else.
 */
package com.tortefen.mykara.player.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.Random;

public class StarLayout extends RelativeLayout {

	/**
	 * Each of the settings has a default; the setters cover only some of them, so starCount and
	 * starSpeed keep their defaults here.
	 */
	int ImageResourceID = 0, wholeAnimateTiming = 10000,
			generateSnowTiming = 1000, animateDuration = 10000,
            starCount = 40,
            starSpeed = 1;

	Random random = new Random();
	
	boolean enableRandomCurving = false, enableAlphaFade = false, enableTwinkle= false;
	/**
	 * A Handler created without arguments binds to the Looper of the thread that constructs the
	 * view.
	 */
	Handler handler = new Handler(); 

	Context context;

    /**
     * This fixed cap of 30 is separate from starCount, whose default is 40.
     */
    final int maxStars = 30;

	public StarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public StarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setAnimateDuration(int animateDuration) {
		this.animateDuration = animateDuration;
	}

	public void setEnableAlphaFade(boolean enableAlphaFade) {
		this.enableAlphaFade = enableAlphaFade;
	}

	public void setEnableRandomCurving(boolean enableRandomCurving) {
		this.enableRandomCurving = enableRandomCurving;
	}
	

	public void setGenerateSnowTiming(int generateSnowTiming) {
		this.generateSnowTiming = generateSnowTiming;
	}

	public void setImageResourceID(int ImageResourceID) {
		this.ImageResourceID = ImageResourceID;
	}

	public void setWholeAnimateTiming(int wholeAnimateTiming) {
		this.wholeAnimateTiming = wholeAnimateTiming;
	}

}
