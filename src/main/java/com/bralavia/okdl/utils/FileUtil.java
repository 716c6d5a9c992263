/*
 * Builds a File naming a subdirectory of the app's cache directory; nothing is created on disk.
 */
package com.bralavia.okdl.utils;

import android.content.Context;

import java.io.File;

public class FileUtil {
    // 应用缓存目录下名为 uniqueName 的目录
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }
}
