/* Plain stand-in for the ads service, which no registry serves and which is not rebuilt: nothing to start. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
