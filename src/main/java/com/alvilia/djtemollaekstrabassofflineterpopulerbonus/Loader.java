package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled asset of a track into the cache dir, once, so that its tags can be read from
 * a file. Works off the main thread and answers on it.
 */
final class Loader {
    interface Callback {
        void onLoaded(TrackData trackData);

        void onError(String msg, int error);
    }

    /** The asset named by the item is missing. */
    static final int ERROR_NO_ASSET = -1;
    /** Reading the asset or writing its copy failed. */
    static final int ERROR_COPY = -3;

    private Loader() {
    }

    static void load(final Context context, final AudioItem item, final Callback callback) {
        final File file = new File(context.getCacheDir(), item.file);
        new Thread() {
            @Override
            public void run() {
                if (!file.isFile()) {
                    InputStream asset;
                    try {
                        asset = context.getAssets().open(item.file);
                    } catch (IOException e) {
                        answer(callback, null, e.toString(), ERROR_NO_ASSET);
                        return;
                    }
                    try (InputStream in = asset; OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } catch (IOException e) {
                        answer(callback, null, e.toString(), ERROR_COPY);
                        return;
                    }
                }
                answer(callback, new TrackData(file.getPath()), null, 0);
            }
        }.start();
    }

    private static void answer(final Callback callback, final TrackData trackData, final String msg, final int error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != trackData) {
                    callback.onLoaded(trackData);
                } else {
                    callback.onError(msg, error);
                }
            }
        });
    }
}
