/* Plain stand-in for the ads service's adapter class (see com.google.android.gms.ads.MobileAds). */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
