/*
 * Stand-in for the store's in-app billing client, which no registry serves. It is not a billing
 * service: setup succeeds, the inventory holds no purchase and every purchase flow ends unpaid
 * (a failure result). Only a test's own call to setPaying(true) makes a purchase succeed, so that
 * its consumption is then reported. The key handed in is kept as it is; nothing checks it.
 */
package com.dorroren.colorsensemaster.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;

    private static boolean paying = false;

    private final String publicKey;
    private boolean setupDone = false;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryQueryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public static class AsyncInProgressException extends Exception {
    }

    public BillingHelper(Context context, String publicKey) {
        this.publicKey = publicKey;
    }

    /** For tests only: true makes the next purchase flows succeed. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        setupDone = true;
        listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean needsRestart() {
        return false;
    }

    public void queryInventoryAsync(OnInventoryQueryFinishedListener listener) throws AsyncInProgressException {
        listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refreshed."), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener)
            throws AsyncInProgressException {
        if (paying) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Purchased."), new Purchase(sku, ""));
        } else {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_USER_CANCELED, "Not paid."), null);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws AsyncInProgressException {
        listener.onConsumeFinished(purchase, new BillingResult(RESPONSE_OK, "Consumed."));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }
}
