/*
 * Stand-in for Google Mobile Ads: the stand-in's ad server. A request is answered on the main thread,
 * like a network answer: with an ad while the device has a connected network, else with
 * ERROR_CODE_NETWORK_ERROR.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class AdServer {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public interface Answer {
        void onAnswer(boolean filled);
    }

    public static void request(Context context, final Answer answer) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        final boolean filled = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer.onAnswer(filled);
            }
        });
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
