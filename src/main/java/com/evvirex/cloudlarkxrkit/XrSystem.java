/*
 * The app's entry for the library's settings: init loads the saved Config, which getConfig returns
 * from then on (a default Config before it), and the loading overlay's background and scales are
 * what the app set (null and 0 until set, so LoadingRenderer keeps its fallbacks).
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.graphics.Bitmap;

public class XrSystem {
    private static volatile Config config = new Config();
    private static volatile Bitmap bgBitmap = null;
    private static volatile float loadingCenterScale = 0;
    private static volatile float loadingFooterScale = 0;

    public static void init(Context context) {
        config = Config.readFromCache(context);
    }

    public static Config getConfig() {
        return config;
    }

    public static Bitmap getBgBitmap() {
        return bgBitmap;
    }

    public static void setBgBitmap(Bitmap bitmap) {
        bgBitmap = bitmap;
    }

    public static float getLoadingCenterScale() {
        return loadingCenterScale;
    }

    public static void setLoadingCenterScale(float scale) {
        loadingCenterScale = scale;
    }

    public static float getLoadingFooterScale() {
        return loadingFooterScale;
    }

    public static void setLoadingFooterScale(float scale) {
        loadingFooterScale = scale;
    }
}
