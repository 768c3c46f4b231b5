// Stand-in for SimpleCropView's SaveCallback: receives the Uri a crop was saved to.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri uri);

    void onError(Throwable e);
}
