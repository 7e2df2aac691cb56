/*
 * Downloads an image from the configured server over HTTP and decodes it to a Bitmap, reporting
 * through LoadCallback. load stores the callback and queues the request on a shared single-thread
 * executor, so loads from all instances run one at a time in submission order, and callbacks
 * arrive on that executor thread.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.XrSystem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerImageLoader {
    /**
     * Static, so every loader shares this one worker thread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static String startLogoPath = "/images/start_logo.png";
    public static String footerPath = "/images/footer.png";
    public String path = "";
    public interface LoadCallback{
        void onBitmap(Bitmap bitmap);
        void onError(String msg);
    }
    public LoadCallback callback = null;
    public ServerImageLoader(String path) {
        this.path = path;
    }

    public void load(LoadCallback callback) {
        // The callback is read from the field when the task runs, so calling load again on the
        // same instance before an earlier request finishes sends that earlier result to the newer
        // callback.
        this.callback = callback;
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                Config config = XrSystem.getConfig();
                // The URL is built from the Config current when the task runs, not when load is
                // called.
                URL url = new URL("http://" + config.serverIp + ":" + config.serverPort + path);
                conn = (HttpURLConnection) url.openConnection();
                // Any status other than 200 goes to onError with the code appended, and the body
                // is not read.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (this.callback != null) {
                        this.callback.onError("Request Failed." + conn.getResponseCode());
                    }
                } else {
                    Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());
                    // decodeStream returns null for data it cannot decode, which is reported as an
                    // error instead of being passed on.
                    if (bmp == null) {
                        if (this.callback != null) {
                            this.callback.onError("decode stream failed.");
                        }
                    } else {
                        if (this.callback != null) {
                            this.callback.onBitmap(bmp);
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                if (this.callback != null) {
                    this.callback.onError(e.getLocalizedMessage());
                }
            } finally {
                // disconnect runs on every exit path, including the early return after onBitmap.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });

    }
}
