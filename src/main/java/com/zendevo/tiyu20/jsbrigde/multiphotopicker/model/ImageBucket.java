package com.zendevo.tiyu20.jsbrigde.multiphotopicker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One album (bucket) and its images.
 */
public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
