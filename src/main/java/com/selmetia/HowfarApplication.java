/*
 * Runs process-wide setup at application start: reads test-mode and log switches from string
 * resources, enables crash reporting only outside test mode, and fills the static appContext and
 * bitmapCache fields other classes read. Smack and the image loader start after appContext is set,
 * and the cache is sized in kilobytes, the unit BitmapLruCache weighs bitmaps in.
 */
package com.selmetia;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selmetia.util.Logger;

import org.jivesoftware.smack.SmackAndroid;

import io.fabric.sdk.android.Fabric;

public class HowfarApplication extends Application {
    // is app in test mode
    public static boolean inTestMode = true;

    // this stores the application's context
    public static Context appContext = null;

    // this stores the app's bitmap cache.
    public static LruCache<String, Bitmap> bitmapCache;

    @Override
    public void onCreate() {
        super.onCreate();

        // check if we are in test mode
        inTestMode = Boolean.parseBoolean(getString(R.string.inTest));

        // initialize crash reporter for non test mode versions
        if (!inTestMode) {
            // Crash reports are enabled only when the inTest resource does not parse as true.
            Fabric.with(this, new Crashlytics());
        }

        // min off / debug on log enabling
        Logger.httpLogEnabled = Boolean.parseBoolean(getString(R.string.enable_http_logs));
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text turns
        // a switch off.
        Logger.chatLogEnabled = Boolean.parseBoolean(getString(R.string.enable_im_logs));
        Logger.debugLogEnabled = Boolean.parseBoolean(getString(R.string.enable_logs));
        Logger.enabled = Boolean.parseBoolean(getString(R.string.enable_file_logs));

        // NearbyFriendAdapter reads this static field for its colours, so it needs onCreate to
        // have run.
        appContext = getApplicationContext();

        SmackAndroid.init(appContext);

        // init. the background image loader
        initImageLoader(getApplicationContext());

        // setup the bitmap cache
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 64 MB heap limit gives 65536 KB, so the cache holds up to 16384 KB of
        // bitmaps.
        int cacheSize = maxMemory / 4;
        bitmapCache = new BitmapLruCache(this, cacheSize);
    }

    // initializes the background image loader
    public static void initImageLoader(Context context) {

        // Loads show the dummy drawable while loading, on failure and for empty URIs; RGB_565 uses
        // two bytes per pixel and decoding subsamples by powers of two.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.dummy).showImageOnFail(R.drawable.dummy)
                .showImageForEmptyUri(R.drawable.dummy)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Three loader threads take the newest request first, keep one size per image in memory
        // and name disk files by MD5.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(config);

    }
}
