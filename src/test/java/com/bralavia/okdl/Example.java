/*
 * Sends each URL in the urls system property through the shared DiskLoader twice. First, showImage
 * drives a RoundProgressBar and decodes the finished file into an ImageView; then loadImage acts
 * as a second request. After pumping the main looper until loadImage answers, it prints one line
 * per URL: the last progress, the bitmap size and the bytes loadImage delivered.
 */
package com.bralavia.okdl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bralavia.okdl.bean.ImageInfo;
import com.bralavia.okdl.cache.DiskLoader;
import com.bralavia.okdl.widget.RoundProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Not a test: what an app's Activity does with the library, run with Robolectric as the Android host.
 * mvn -q test -Dtest=Example -Durls=http://127.0.0.1:8000/a.gif,http://127.0.0.1:8000/b.png
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DiskLoader.getInstance().init(context);
        // Without the urls property, splitting "" yields one empty string, so the loop still runs
        // once.
        for (String url : System.getProperty("urls", "").split(",")) {
            ImageView imageView = new ImageView(context);
            // One-element arrays let the callbacks record results, since locals captured by an
            // anonymous class or lambda must be effectively final; bar holds {count, total}.
            int[] bar = {0, 0};
            FileInputStream[] loaded = {null};
            boolean[] loadDone = {false};
            DiskLoader.getInstance().showImage(url, imageView, new RoundProgressBar(context),
                    new ImageInfo.LoadCallBack() {
                        @Override
                        public void onLonding(ImageInfo imageInfo, int count, int total) {
                            imageInfo.getLoadingbar().setMax(count);
                            imageInfo.getLoadingbar().setProgress(total);
                            bar[0] = count;
                            bar[1] = total;
                        }

                        @Override
                        public void onFinish(ImageInfo imageInfo, FileDescriptor fd) {
                            // The descriptor has to be decoded inside onFinish, because
                            // DiskLoaderTest expects it to be invalid once onFinish returns.
                            imageInfo.getImageView().setImageBitmap(BitmapFactory.decodeFileDescriptor(fd));
                        }
                    });
            DiskLoader.getInstance().loadImage(url, (u, fis) -> {
                // A null stream here means loading failed and is printed as "delivered nothing".
                loaded[0] = fis;
                loadDone[0] = true;
            });
            // Tasks run in order, so once loadImage has answered, showImage has too.
            for (int i = 0; i < 1000 && !loadDone[0]; i++) {
                // idleMainLooper runs the main-thread work waiting in the looper, such as
                // onFinish. The loop gives up after about 1000 × 10 ms = 10 s without failing, and
                // then prints whatever had arrived.
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            Bitmap bitmap = imageView.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
            System.out.println(url + ": bar " + bar[1] + "/" + bar[0]
                    + ", ImageView " + (bitmap == null ? "shows nothing" : bitmap.getWidth() + "x" + bitmap.getHeight())
                    + ", loadImage " + (loaded[0] == null ? "delivered nothing" : loaded[0].readAllBytes().length + " bytes"));
        }
    }
}
