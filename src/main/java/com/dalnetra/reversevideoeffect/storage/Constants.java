package com.dalnetra.reversevideoeffect.storage;

/**
 * Task codes that MainActivity.startVideoTask maps to its native calls.
 */
public class Constants {
    public static final int VIDEO_CROP = 1;
    public static final int VIDEO_RESIZE = 2;
    public static final int VIDEO_TRIM = 3;
    public static final int VIDEO_THUMB = 4;
    public static final int VIDEO_REVERSE_OPEN = 5;
    public static final int VIDEO_REVERSE_CLOSE = 6;
}
