package com.bralavia.okdl.utils;

import java.io.FileInputStream;

/**
 * Unlike ImageInfo.LoadCallBack, this hands over a stream rather than a descriptor.
 */
public interface LoadImageCallBack {
    // fis is null when loading failed
    void onFinish(String url, FileInputStream fis);
}
