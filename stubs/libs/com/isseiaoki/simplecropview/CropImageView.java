// Stand-in for SimpleCropView's CropImageView: an ImageView whose crop frame is the whole image; callbacks come on the main looper.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri uri) {
        return new CropRequest(uri);
    }

    private Bitmap decode(Uri uri) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + uri);
            }
            return bitmap;
        }
    }

    public class LoadRequest {
        private final Uri uri;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        // The full image is decoded at once, so there is no thumbnail step.
        public LoadRequest useThumbnail(boolean useThumbnail) {
            return this;
        }

        public void execute(LoadCallback callback) {
            // Unlike SimpleCropView, which decodes on a background thread and posts only the
            // callback to the main thread, this stub decodes inside the main-thread task.
            handler.post(() -> {
                try {
                    setImageBitmap(decode(uri));
                } catch (IOException | RuntimeException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess();
            });
        }
    }

    /** Reads the source again and returns it whole: the frame covers the entire image. */
    public class CropRequest {
        private final Uri uri;

        CropRequest(Uri uri) {
            this.uri = uri;
        }

        public void execute(CropCallback callback) {
            handler.post(() -> {
                Bitmap cropped;
                try {
                    cropped = decode(uri);
                } catch (IOException | RuntimeException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(cropped);
            });
        }
    }
}
