/*
 * Starts the app process: onCreate stores the application as a static Context, marks the app as
 * started, sets up the shared image loader, begins network-connectivity tracking and loads the
 * saved forward/reverse settings. The static getters and setters let any class read the context,
 * the started flag and a foreground flag without holding an Application reference.
 */
package com.lorderel.app;

import android.app.Application;
import android.content.Context;

import com.lorderel.app.model.ForwardReverseModel;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main application starting point.
 */
public class ABNApplication extends Application {

    private static Context context;
    private static boolean appStarted;
    /**
     * Kept in an AtomicBoolean so each set or get is a single atomic step whichever thread makes
     * it.
     */
    private static AtomicBoolean appForeground = new AtomicBoolean(false);

	@Override
    public void onCreate() {
        super.onCreate();

        // Must come before initImageLoader below, which reads the context back through getContext.
        ABNApplication.setContext(this);
        ABNApplication.setAppStarted(true);

        // Initialize the ImageLoader.
        ABNApplication.initImageLoader(ABNApplication.getContext());

        NetworkChangeReceiver.initNetworkConnectivity(this);

        ForwardReverseModel.retrieve(this);
    }

    public static void initImageLoader(Context context) {

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3 and yield to the UI
        // thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps only one decoded size of each image in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 100 * 1024 * 1024 = 104,857,600 bytes of disk cache, with files named by the MD5 of the
        // image URI.
        config.diskCacheSize(100 * 1024 * 1024); // 100 MB
        // LIFO loads the most recently requested images first, which suits fast-scrolling lists.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    public static void setContext(Context context) {
        ABNApplication.context = context;
    }

    public static Context getContext() {
        return ABNApplication.context;
    }

    public static void setAppStarted(boolean appStarted) {
        ABNApplication.appStarted = appStarted;
    }

    public static boolean isAppStarted() {
        return appStarted;
    }

    public static void setAppForeground(boolean appForeground) {
        ABNApplication.appForeground.set(appForeground);
    }

    public static boolean isAppForeground() {
        return ABNApplication.appForeground.get();
    }
}
