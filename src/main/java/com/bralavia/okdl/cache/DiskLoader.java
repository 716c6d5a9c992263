/*
 * Downloads images into a DiskLruCache keyed by the MD5 of each URL and returns cached copies
 * through callbacks. init must run first, because it creates both task lists and opens the cache
 * that the getInstance singleton shares with every caller. showImage starts a LoadBitmapTask that
 * reports download progress and delivers a FileDescriptor, while loadImage starts a LoadImageTask
 * that delivers a FileInputStream. Each task looks up its entry and, on a miss, downloads it
 * through an editor and reads it again. Finished tasks remove themselves from their list, and
 * clearTask cancels the pending bitmap tasks.
 */
package com.bralavia.okdl.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bralavia.okdl.bean.ImageInfo;
import com.bralavia.okdl.utils.FileUtil;
import com.bralavia.okdl.utils.LoadImageCallBack;
import com.bralavia.okdl.utils.MD5Util;
import com.bralavia.okdl.utils.StringUtils;
import com.bralavia.okdl.widget.RoundProgressBar;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 硬盘缓存加载对象
 */
@SuppressLint("NewApi")
public class DiskLoader {
    /**
     * Overwritten on every init call, unlike the other state, which is set up only on the first
     * call.
     */
    private static Context appContext;
    /**
     * Pending showImage tasks, used to drop repeat requests for a URL; being copy-on-write, it
     * lets clearTask remove entries while iterating over it.
     */
    private CopyOnWriteArrayList<LoadBitmapTask> tasks;
    /**
     * Tasks started by loadImage; no duplicate check is made against this list and clearTask does
     * not touch it.
     */
    private CopyOnWriteArrayList<LoadImageTask> ivTasks;
    // 硬盘缓存
    private DiskLruCache mDiskLruCache;
    // 版本
    private final int APP_VERSION = 2019091202;
    // 最多可以缓存的字节数
    private final long DISK_CACHE_SIZE = 1024 * 1024 * 20;
    /**
     * Set before the cache is opened, so if DiskLruCache.open throws, later init calls do not
     * retry and mDiskLruCache stays null.
     */
    private boolean isInit = false;

    private static DiskLoader instance = null;

    private DiskLoader() {

    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two racing
     * first calls from each building one.
     */
    public static DiskLoader getInstance() {
        if (instance == null)
            synchronized (DiskLoader.class) {
                if (instance == null)
                    instance = new DiskLoader();
            }
        return instance;
    }

    // 初始化过程
    public void init(Context context) {
        DiskLoader.appContext = context;
        if (!isInit) {
            isInit = true;
            tasks = new CopyOnWriteArrayList<>();
            ivTasks = new CopyOnWriteArrayList<>();
            try {
                File cacheDir = FileUtil.getDiskCacheDir(context, "gifcache");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                // valueCount 1 gives each entry a single file, which is why only index 0 is ever
                // read or written. 1024*1024*20 = 20,971,520 bytes is the limit DiskLruCache trims
                // to by evicting least recently used entries. Opening with a different APP_VERSION
                // makes the library discard existing entries.
                mDiskLruCache = DiskLruCache.open(cacheDir, APP_VERSION, 1, DISK_CACHE_SIZE);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Requires init to have created tasks. An empty URL or a null callback returns before anything
     * changes; otherwise the view is blanked before the duplicate check, so a repeated request
     * still clears it.
     */
    public void showImage(String loadUrl, ImageView iv, RoundProgressBar loadingbar,
                          ImageInfo.LoadCallBack roundLoadCallBack) {
        if (StringUtils.isEmpty(loadUrl))
            return;
        if (roundLoadCallBack == null)
            return;
        if (iv != null) {
            iv.setImageBitmap(null);
        }
        // Skips the request when a task for the same URL is still pending. Entries leave the list
        // in onPostExecute or when clearTask cancels them, so a URL can be requested again then.
        for (LoadBitmapTask temp : tasks) {
            if (temp.getImageInfo() != null && temp.getImageInfo().getUrl() != null) {
                if (loadUrl.equals(temp.getImageInfo().getUrl())) {
                    return;
                }
            }
        }
        LoadBitmapTask loadBitmapTask = new LoadBitmapTask();
        // The task holds its ImageInfo from the moment it is listed, even while it waits to run.
        loadBitmapTask.setImageInfo(new ImageInfo(loadUrl, iv, roundLoadCallBack, loadingbar));
        tasks.add(loadBitmapTask);
        // execute runs doInBackground on a worker thread, then onPostExecute or onCancelled on the
        // main thread.
        loadBitmapTask.execute(loadBitmapTask.getImageInfo());

    }


    /**
     * Only bitmap tasks are cancelled here; tasks started by loadImage keep running and still call
     * back.
     */
    public void clearTask() {
        for (LoadBitmapTask temp : tasks) {
            // cancel(false) does not interrupt a running download. It only marks the task as
            // cancelled, and a cancelled task never reaches onPostExecute, so it leaves the list here.
            temp.cancel(false);
            tasks.remove(temp);

        }
    }

    class LoadBitmapTask extends AsyncTask<ImageInfo, Void, FileDescriptor> {

        private ImageInfo imageInfo;
        // The cache entry whose stream backs the delivered descriptor
        private DiskLruCache.Snapshot snapshot;

        public ImageInfo getImageInfo() {
            return imageInfo;
        }

        public void setImageInfo(ImageInfo imageInfo) {
            this.imageInfo = imageInfo;
        }

        @Override
        protected void onPostExecute(FileDescriptor fileDescriptor) {
            super.onPostExecute(fileDescriptor);
            if (imageInfo != null && fileDescriptor != null) {
                imageInfo.getCallback().onFinish(imageInfo, fileDescriptor);
            }
            // The descriptor is only valid during onFinish: its stream is closed once it returns.
            if (snapshot != null) {
                snapshot.close();
            }

            tasks.remove(this);
        }

        @Override
        protected void onCancelled(FileDescriptor fileDescriptor) {
            // A cancelled task delivers nothing, so its stream is closed here.
            if (snapshot != null) {
                snapshot.close();
            }
        }

        @Override
        protected FileDescriptor doInBackground(ImageInfo... params) {
            FileInputStream fis = null;
            FileDescriptor fd = null;
            // Same object showImage already stored with setImageInfo, so the field is unchanged
            // for tasks started there.
            imageInfo = params[0];
            try {
                // Hashing the URL gives a key of fixed form for DiskLruCache, whatever characters
                // the URL contains.
                String key = MD5Util.MD5(imageInfo.getUrl());
                snapshot = mDiskLruCache.get(key);
                if (snapshot == null) {
                    // edit returns null while another editor is open for this key, in which case
                    // nothing is downloaded and the next get may still find no entry.
                    DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                    if (editor != null) {
                        OutputStream outputStream = editor.newOutputStream(0);
                        getStreamFromNetWorkFromGif(imageInfo, editor, outputStream);
                    }
                    // Read back after the download. If the edit was aborted this is null, no
                    // descriptor is returned and onPostExecute skips the callback entirely, so
                    // failures are never reported to onFinish.
                    snapshot = mDiskLruCache.get(key);
                }
                if (snapshot != null) {
                    // DiskLruCache opens entry files as FileInputStream, so the cast holds and
                    // getFD is available.
                    fis = (FileInputStream) snapshot.getInputStream(0);
                    fd = fis.getFD();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The descriptor is only valid while its stream stays open, so the stream is
                // closed here only when no descriptor was obtained. On success it stays open until
                // the callback has run.
                if (fd == null && fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // 关闭失败时忽略
                    }
                }
            }
            return fd;

        }

    }

    // 加载图片任务
    class LoadImageTask extends AsyncTask<Void, Void, FileInputStream> {

        private String loadurl = "";
        private LoadImageCallBack back;

        public LoadImageTask(String loadurl, LoadImageCallBack back) {
            this.loadurl = loadurl;
            this.back = back;
        }

        @Override
        protected FileInputStream doInBackground(Void... params) {
            FileInputStream fis = null;
            try {
                String key = MD5Util.MD5(loadurl);
                DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                if (snapshot == null) {
                    DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                    if (editor != null) {
                        OutputStream outputStream = editor.newOutputStream(0);
                        getStreamFromNetWorkFromImage(loadurl, editor, outputStream);
                    }
                    snapshot = mDiskLruCache.get(key);
                }
                if (snapshot != null) {
                    fis = (FileInputStream) snapshot.getInputStream(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return fis;

        }

        @Override
        protected void onPostExecute(FileInputStream f) {
            super.onPostExecute(f);
            // Called even when f is null, unlike the bitmap task, so the callback has to handle a
            // failed load; a non-null stream is passed on still open.
            back.onFinish(this.loadurl, f);
            ivTasks.remove(this);
        }

    }

    /**
     * 下载图片写入硬盘缓存并回调下载进度，成功后提交，下载失败则放弃本次编辑
     */
    private void getStreamFromNetWorkFromGif(ImageInfo imageInfo, DiskLruCache.Editor editor,
                                             OutputStream output) throws IOException {
        HttpURLConnection urlConn = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            URL findUrl = new URL(imageInfo.getUrl());
            urlConn = (HttpURLConnection) findUrl.openConnection();
            in = new BufferedInputStream(urlConn.getInputStream(), 8 * 1024);
            out = new BufferedOutputStream(output, 8 * 1024);
            int b;
            byte[] data = new byte[1024];

            // 文件总长度
            int count = urlConn.getContentLength();
            int total = 0;
            // Progress is reported after each read. For example, a 3000-byte body read as 1024,
            // 1024 and 952 bytes reports totals 1024, 2048 and 3000 against count 3000. Reads may
            // return fewer bytes, giving more steps.
            while ((b = in.read(data)) != -1) {
                total += b;
                // Runs on the task's worker thread, not the main thread; count is -1 when the
                // server sends no content length.
                imageInfo.getCallback().onLonding(imageInfo, count, total);
                out.write(data, 0, b);
            }
            // The entry is committed only after the whole body has been read and flushed. Any
            // IOException aborts the edit instead, so no partial entry becomes readable.
            out.flush();
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            // Also reached for a malformed URL, since MalformedURLException is an IOException, so
            // a bad URL leaves no entry behind.
            editor.abort();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载图片写入硬盘缓存，成功后提交，下载失败则放弃本次编辑
     */
    private void getStreamFromNetWorkFromImage(String url, DiskLruCache.Editor editor,
                                               OutputStream output) throws IOException {
        HttpURLConnection urlConn = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            URL findUrl = new URL(url);
            urlConn = (HttpURLConnection) findUrl.openConnection();
            in = new BufferedInputStream(urlConn.getInputStream(), 8 * 1024);
            out = new BufferedOutputStream(output, 8 * 1024);
            int b;
            byte[] data = new byte[1024];
            // Same copy loop as the GIF download, with no progress reports.
            while ((b = in.read(data)) != -1) {
                out.write(data, 0, b);
            }
            out.flush();
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            editor.abort();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike showImage, each call starts a new task even for a URL already loading; requires init
     * to have created ivTasks and opened the cache.
     */
    public void loadImage(String loadUrl, LoadImageCallBack loadImageCallBack) {
        if (StringUtils.isEmpty(loadUrl))
            return;
        if (loadImageCallBack == null)
            return;

        LoadImageTask task = new LoadImageTask(loadUrl, loadImageCallBack);
        ivTasks.add(task);
        task.execute();
    }

}
