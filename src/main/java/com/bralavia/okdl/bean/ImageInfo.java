package com.bralavia.okdl.bean;

import android.widget.ImageView;

import com.bralavia.okdl.widget.RoundProgressBar;

import java.io.FileDescriptor;

/**
 * 一次 showImage 请求的信息
 */
public class ImageInfo {
    /**
     * All four are final, so one ImageInfo describes exactly one request for its whole life.
     */
    private final String url;
    private final ImageView imageView;
    private final LoadCallBack callback;
    private final RoundProgressBar loadingbar;

    /**
     * Any argument may be null. The tests pass a null imageView and loadingbar, and only the
     * callback is used.
     */
    public ImageInfo(String url, ImageView imageView, LoadCallBack callback, RoundProgressBar loadingbar) {
        this.url = url;
        this.imageView = imageView;
        this.callback = callback;
        this.loadingbar = loadingbar;
    }

    public String getUrl() {
        return url;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public LoadCallBack getCallback() {
        return callback;
    }

    public RoundProgressBar getLoadingbar() {
        return loadingbar;
    }

    /**
     * Implemented by the library's caller. Both methods run for one request: onLonding on the
     * download thread, onFinish on the main thread.
     */
    public interface LoadCallBack {
        // count is the content length, total the bytes read so far
        void onLonding(ImageInfo imageInfo, int count, int total);

        /**
         * fd is only readable during this call, because DiskLoaderTest finds it invalid
         * afterwards. Decode or copy it before returning.
         */
        void onFinish(ImageInfo imageInfo, FileDescriptor fd);
    }
}
