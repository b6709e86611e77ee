/*
 * Plain stand-in for the games sign-in helper; no registry serves it and the games service is not
 * rebuilt. A user sign-in succeeds at once and tells the listener.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private GameHelperListener listener;
    private boolean signedIn = false;

    public GameHelper(Activity activity, int clients) {
    }

    public void enableDebugLog(boolean debug) {
    }

    public void setMaxAutoSignInAttempts(int attempts) {
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public void onStart(Activity activity) {
    }

    public void onStop() {
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void beginUserInitiatedSignIn() {
        signedIn = true;
        if (listener != null) {
            listener.onSignInSucceeded();
        }
    }

    /** The connected client; this stand-in is its own client. */
    public GameHelper getApiClient() {
        return this;
    }

    /** The sign-in activity's result. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    /** Signs out, as when the games screen asks to reconnect. */
    public void disconnect() {
        signedIn = false;
    }
}
