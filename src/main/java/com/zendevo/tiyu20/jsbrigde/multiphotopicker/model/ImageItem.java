package com.zendevo.tiyu20.jsbrigde.multiphotopicker.model;

import java.io.Serializable;

/**
 * One image of the device's MediaStore.
 */
public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** MediaStore _ID */
    public String imageId;
    /** file path of the original image */
    public String sourcePath;
    /** path of the saved copy (set after saving) */
    public String path;
    public boolean isSelected = false;

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "ImageItem{imageId=" + imageId + ", sourcePath=" + sourcePath + ", path=" + path
                + ", isSelected=" + isSelected + "}";
    }
}
