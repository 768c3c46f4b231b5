// Stand-in for SimpleCropView's LoadCallback: told when CropImageView has loaded an image.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
