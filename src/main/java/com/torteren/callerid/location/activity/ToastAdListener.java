/*
 * Shows each ad load outcome as a short toast on the context passed in, which the listener keeps.
 */
package com.torteren.callerid.location.activity;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

/**
 * Tells of each ad event by a short toast.
 */
public class ToastAdListener extends AdListener {

    private final Context context;

    public ToastAdListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAdLoaded() {
        Toast.makeText(context, "Ad loaded", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The code is appended as a bare integer, e.g. 3 gives "Ad failed to load: 3".
        Toast.makeText(context, "Ad failed to load: " + errorCode, Toast.LENGTH_SHORT).show();
    }
}
