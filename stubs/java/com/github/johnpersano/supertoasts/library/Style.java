// Stand-in for SuperToasts (com.github.johnpersano:supertoasts, not served): the Style holder passed to create().
package com.github.johnpersano.supertoasts.library;

public class Style {
    public static final int FRAME_STANDARD = 1;
    public static final int ANIMATIONS_FLY = 1;
}
