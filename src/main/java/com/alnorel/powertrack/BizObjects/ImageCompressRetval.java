package com.alnorel.powertrack.BizObjects;

/* For returning compressed image data to calling method */
public class ImageCompressRetval {
    /**
     * fileData stays null and fileSize stays 0 until the caller fills them in.
     */
    public ImageCompressRetval() {
        fileData = null;
        fileSize = 0;
    }

    // Data fields
    public String fileData;
    public long fileSize;
}
