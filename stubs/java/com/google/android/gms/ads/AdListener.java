// Stand-in for the ad service's listener, which is not rebuilt: no ad ever closes, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
