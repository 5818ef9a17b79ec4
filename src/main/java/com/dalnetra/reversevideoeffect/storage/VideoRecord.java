/*
 * Holds one saved item's four string fields and converts it to and from "v&c&d&t" form, with '&'
 * between fields.
 */
package com.dalnetra.reversevideoeffect.storage;

public class VideoRecord {
    public String videoPath = "";
    public String createdAt = "";
    public String duration = "";
    public String thumbPath = "";
    VideoRecord() {}
    public String serialize() {
        return String.format("%s&%s&%s&%s",
                videoPath,
                createdAt,
                duration,
                thumbPath);
    }
    /**
     * Fewer than four parts leaves the fields unchanged; parts past the fourth are ignored.
     */
    public void parse(String str) {
        String[] parts = str.split("&");
        if (parts.length>=4) {
            videoPath = parts[0];
            createdAt = parts[1];
            duration = parts[2];
            thumbPath = parts[3];
        }
    }
}
