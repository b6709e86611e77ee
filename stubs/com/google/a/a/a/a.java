/*
 * Plain stand-in for the games sign-in helper that MainActivity calls by its short names; no
 * registry serves it and the games service is not rebuilt. A user sign-in succeeds at once and
 * tells the listener.
 */
package com.google.a.a.a;

import android.app.Activity;
import android.content.Intent;

public class a {
    /** The sign-in listener: d_() when signed in, e_() when the sign-in failed. */
    public interface a_2 {
        void d_();

        void e_();
    }

    private a_2 listener;
    private boolean signedIn = false;

    public a(Activity activity, int clients) {
    }

    /** Debug logging on or off. */
    public void a(boolean debug) {
    }

    /** How many automatic sign-in attempts to make. */
    public void a(int attempts) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Called from the activity's onStart. */
    public void a(Activity activity) {
    }

    /** Called from the activity's onStop. */
    public void d() {
    }

    public boolean c() {
        return signedIn;
    }

    /** The user asks to sign in. */
    public void e() {
        signedIn = true;
        if (listener != null) {
            listener.d_();
        }
    }

    /** The connected client. */
    public a b() {
        return this;
    }

    /** The sign-in activity's result. */
    public void a(int requestCode, int responseCode, Intent intent) {
    }

    /** Signs out when the games screen asks to reconnect. */
    public void l() {
        signedIn = false;
    }
}
