/*
 * Runs in-app purchases for an ad-removal item and two coin packs on top of BillingHelper. setUp
 * builds the helper with a key assembled from several string pieces, starts setup and, on success,
 * queries the inventory. inventoryQueryListener then records in ownedSkus which listed SKUs are
 * owned, and inventoryLoadListener updates the ad flag and consumes an owned coin pack. A purchase
 * goes from purchaseItem2 to the helper's flow and comes back through handleActivityResult, which
 * the activity must forward to, ending in purchaseFinishedListener. Coin packs are then consumed
 * and consumeFinishedListener credits them to the activity, while each helper callback quits once
 * destroyHelper has nulled the helper.
 */
package com.dorroren.colorsensemaster;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorroren.colorsensemaster.billing.BillingHelper;
import com.dorroren.colorsensemaster.billing.BillingResult;
import com.dorroren.colorsensemaster.billing.Inventory;
import com.dorroren.colorsensemaster.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {
    /**
     * Target for dialogs, updateAds and onPurchased; set once in the constructor.
     */
    private MainActivity activity;
    private BillingHelper billingHelper;
    /**
     * True when the last check found the ad-removal SKU in ownedSkus.
     */
    volatile boolean removeAdPurchased = false;
    /**
     * Inventory from the last successful query; checkCoinsByCache2 takes coin purchases from it.
     */
    private Inventory inventory;

    /**
     * SKUs known to be owned. The list is rebuilt on each inventory query, added to after a
     * purchase and trimmed after a successful consume, and purchaseItem2 refuses any SKU in it.
     */
    private ArrayList<String> ownedSkus = new ArrayList<>();
    /**
     * SKUs to look for in the inventory, replaced by the list given to setUp.
     */
    private List<String> skuList = new ArrayList<>();
    /**
     * Created on first use and reused for every later show and hide.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Static, so shared by all instances. It is true from the start of a coin consume until that
     * consume finishes or resetHandler clears it, and purchaseItem2 refuses to start while it is
     * set.
     */
    public static volatile boolean purchaseInProgress = false;

    // Checks the owned products once the inventory has been loaded
    InventoryListener inventoryLoadListener = new InventoryListener() {
        @Override
        public void onBegin() {}

        @Override
        public void onInventoryReady(Inventory inventory) {
            // Ad status is settled first, then any owned coin pack is consumed; both read the
            // ownedSkus just rebuilt.
            checkRemoveAdStatus();
            checkCoinsByCache2();
        }

        @Override
        public void onInventoryFailed() {
            logDebug("InventoryLoadListener onFail() called.");
        }
    };

    /**
     * Head, tail and mid are joined in setUp in that order before the passed and literal parts;
     * changing a piece or the order changes the key handed to BillingHelper.
     */
    private String licenseKeyHead = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg7u6F5";
    private String licenseKeyPart = "hkiG9w0srkWkzlekdeqwMIIBIjANBgkqhkiG9w0BFGx";
    private String licenseKeyTail = "Jxt0aHVt4ou7Pt78VwTM37IuAFAwWUfHobU4J0vqOeWG8zee4pv1GuKXLqM3043m72b+IL8";
    /**
     * Stored reversed and turned back when the object is created.
     */
    private String licenseKeyMid = reverseString("gjrh4g");

    public PurchaseManager(MainActivity activity) {
        setActivity(activity);
    }

    /**
     * Adds shiftValue to each char code; e.g. "abc" with 1 gives "bcd", and an empty string comes
     * back empty.
     */
    private static String shiftChars(String s, int shiftValue) {
        char[] chars = s.toCharArray();
        for (int i = chars.length - 1, shift = 0; shift < s.length(); ++shift) {
            chars[shift] += shiftValue;
        }
        return new String(chars);
    }

    private void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    private void purchaseItem2(String skuName) {
        logDebug("--START OF purchaseItem() FUNCTION--");
        // The checks run in this order, each showing its own error dialog: missing helper,
        // unfinished setup, a consume still running, a helper that needs a restart, then an item
        // already owned.
        if (billingHelper == null) {
            showError("Please restart the app. In-app purchase has not been initialized.");
            return;
        }
        if (!billingHelper.isSetupDone()) {
            showError("In-app purchase has not been initialized.");
            return;
        }
        if (purchaseInProgress) {
            showError("The previous purchase step is in progress. Please try again later.");
            return;
        }
        if (billingHelper.needsRestart()) {
            showError(activity.getResources().getString(R.string.cap_toast_restart_app_purchase));
            return;
        }
        if (!ownedSkus.contains(skuName)) {
            if (billingHelper == null) {
                logDebug("purchaseItem() - mHelper is null!");
                return;
            }

            // The progress dialog stays up until the purchase callback or a failed launch hides
            // it.
            showProgress(true);
            try {
                // 1101 is the request code. The result reaches purchaseFinishedListener only if
                // the activity passes it to handleActivityResult.
                billingHelper.launchPurchaseFlow(activity, skuName, 1101, purchaseFinishedListener);
            }
            catch (BillingHelper.AsyncInProgressException e) {
                showError("Error launching purchase flow. Another async operation in progress.");
                showProgress(false);
            }
        }
        else
            showError(activity.getResources().getString(R.string.cap_purchase_already));
        logDebug("--END OF purchaseItem() FUNCTION--");
    }

    /**
     * Shows or hides the progress bar.
     */
    private void showProgress(boolean show) {
        // A hide before any show still creates the dialog, then dismisses it unshown.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this.activity);
        if (show) {
            progressDialog.setMessage(this.activity.getResources().getString(R.string.cap_purchase_dialog_msg));
            // Not cancellable, so the user can't leave it while the flow is pending.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else
            progressDialog.dismiss();
    }

    private void logDebug(String msg) {}

    /**
     * Show error message
     */
    private void showError(String message) {
        Log.e("MyIABHelper", " * Error: " + message);
        showMessageDialog(message);
    }

    /**
     * Show a dialog with error message.
     */
    private void showMessageDialog(String message) {
        // Without an activity no dialog appears, but showError has already logged the message.
        if (this.activity != null) {
            android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this.activity);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            bld.create().show();
        }
    }

    /**
     * Reverses the String
     */
    private static String reverseString(String input) {
        // Swaps from both ends toward the middle: "abc" becomes "cba", the middle char of an odd
        // length stays put, and empty or one-char input comes back unchanged.
        char[] in = input.toCharArray();
        int begin = 0;
        int end = in.length - 1;
        char temp;
        while (end > begin) {
            temp = in[begin];
            in[begin] = in[end];
            in[end] = temp;
            end--;
            begin++;
        }
        return new String(in);
    }

    /**
     * Checks the purchase status of the RemoveAd product
     * and UPDATEs the Ads section if necessary. (Information retrieved from Local Cache)
     */
    private void checkRemoveAdStatus() {
        // Also hides any progress dialog left from a purchase.
        showProgress(false);
        if (billingHelper == null) {
            logDebug("mHelper is null.");
            return;
        }
        // does the user have the premium upgrade?
        if (ownedSkus.contains("remove_ad_v230")) {
            logDebug("You have SKU_REMOVEDAD");
            removeAdPurchased = true;
        } else {
            logDebug("You don't have SKU_REMOVEDAD");
            removeAdPurchased = false;
        }
        // Called on both outcomes so the activity can show or hide ads.
        activity.updateAds();
    }

    /**
     * Checks the CoinN products from local CACHE and CONSUME them
     */
    private void checkCoinsByCache2() {
        logDebug("checkCoinsByCache() CALLED");
        if (billingHelper == null) {
            logDebug("mHelper is null.");
            return;
        }

        // At most one coin pack is consumed per call, 6 before 15; another owned pack waits for a
        // later inventory check.
        if (ownedSkus.contains("cm_coin6_v230")) {
            logDebug("You have SKU_COIN6");
            try {
                // Uses the purchase from the cached inventory; consumeFinishedListener credits the
                // coins when the consume completes.
                billingHelper.consumeAsync(inventory.getPurchase("cm_coin6_v230"), consumeFinishedListener);
            }
            catch (BillingHelper.AsyncInProgressException e) {
                showError("Error consuming 6 Coins. Another async operation in progress.");
            }
        } else if (ownedSkus.contains("cm_coin15_v230")) {
            logDebug("You have SKU_COIN15");
            try {
                billingHelper.consumeAsync(inventory.getPurchase("cm_coin15_v230"), consumeFinishedListener);
            }
            catch (BillingHelper.AsyncInProgressException e) {
                showError("Error consuming 15 Coins. Another async operation in progress.");
            }
        } else {
            logDebug("You have no any coin.");
        }
        // Hides the progress dialog right after starting the consume, not when it ends.
        showProgress(false);
        logDebug("checkCoinsByCache() END");
    }

    /**
     * Calls to Remove the Advertisements
     */
    public void purchaseRemoveAd2() {
        logDebug("--START OF purchaseRemoveAd() FUNCTION--");
        purchaseItem2("remove_ad_v230");
        logDebug("--END OF purchaseRemoveAd() FUNCTION--");
    }

    /**
     * Sets up in-app billing and queries the inventory if it is successful
     */
    public void setUp(
            ArrayList<String> m_SkuList,
            final InventoryListener listener, String res, String activityName) {
        // ref is derived from a fixed string by shiftChars and closes the key below.
        String ref = shiftChars("FCSCD", -2);
        String ref2 = licenseKeyPart;
        // onBegin fires before any setup work starts.
        listener.onBegin();

        // Setup SKUs
        skuList = m_SkuList;

        // Key order: head, tail, mid, res, a literal, activityName, another literal, then ref.
        billingHelper = new BillingHelper(activity,
                licenseKeyHead + licenseKeyTail + licenseKeyMid + res
                        + "fO4c2u0s7604kI3QjKj2yJqgEILrzMu376Yjrqm4HeUNg4IvWFyXTnm280VUgplNxMdJVujaGJ7VH8s2Nb" + activityName
                        + "NSlsqjGB6K8ERgt07LblySK5MAibwmotdfDRrrcAHqsuM78F6fgfh00AwP2KZfHI5FXP4GB00e+hjFqwI" + ref);

        billingHelper.enableDebugLogging(false);
        // Setup runs asynchronously. The passed listener hears only of a failed setup, while the
        // inventory result goes to inventoryLoadListener.
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                logDebug("startSetup() finished.");
                if (!result.isSuccess()) {
                    listener.onInventoryFailed();
                    logDebug("Problem setting up in-app billing: " + result);
                    return;
                }
                // destroyHelper may have run while setup was pending.
                if (billingHelper == null) return;

                logDebug("Setup successful. Querying inventory.");
                DebugLog.debug("MyIABHelper", "Setup successful. Querying inventory.");
                try {
                    // The query result arrives in inventoryQueryListener.
                    billingHelper.queryInventoryAsync(inventoryQueryListener);
                }
                catch (BillingHelper.AsyncInProgressException e) {
                    showError("Error querying inventory. Another async operation in progress.");
                }

            }
        });
    }

    /**
     * Call this method from your Activity's onActivityResult callback.
     * If the activityResult corresponds to a purchase flow, this method
     * will handle it.
     *
     * @param requestCode The requestCode as you received it.
     * @param resultCode  The resultCode as you received it.
     * @param data        The data (Intent) as you received it.
     * @return returns true if the result was related to a purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        // Returns false with no helper, with no data (also hiding the progress dialog), or when
        // the helper did not handle the result; true only when it did.
        if (billingHelper == null) return false;
        else {
            // Pass on the activity result to the helper for handling
            if (data == null) {
                logDebug("onActivityResult input arg 'data' is null!, so return false.");
                showProgress(false);
                return false;
            }
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                logDebug("mHelper.handleActivityResult() returned false.");
                return false;
            }
            else {
                logDebug("onActivityResult handled by IABUtil.");
            }
        }
        return true;
    }

    /**
     * Reads the developer payload of a purchase; every purchase is accepted.
     */
    boolean verifyPurchase(Purchase purchase) {
        boolean result = false;
        String payload = purchase.getDeveloperPayload();
        result = true;
        return result;
    }

    /**
     * Buy Coins(6) Query Listener
     */
    public void purchaseCoin6() {
        logDebug("--START OF purchaseCoin6() FUNCTION--");

        purchaseItem2("cm_coin6_v230");

        logDebug("--END OF purchaseCoin6() FUNCTION--");
    }

    /**
     * Buy Coins(15) Query Listener
     */
    public void purchaseCoin15() {
        logDebug("--START OF purchaseCoin15() FUNCTION--");

        purchaseItem2("cm_coin15_v230");

        logDebug("--END OF purchaseCoin15() FUNCTION--");
    }

    /**
     * Removes the helper object
     */
    public void destroyHelper() {
        DebugLog.debug("MyIABHelper", "Destroying helper.");
        if (this.billingHelper != null) {
            this.billingHelper.dispose();
            this.billingHelper = null;
        }
    }

    // Handle management of inventory query
    private BillingHelper.OnInventoryQueryFinishedListener inventoryQueryListener = new BillingHelper.OnInventoryQueryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            logDebug("Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                // On failure, ownedSkus and inventory keep their previous contents.
                inventoryLoadListener.onInventoryFailed();
                showError("Failed to query inventory: " + result);
                return;
            }
            logDebug("Query inventory was successful.");
            inventory = inv;

            // Collect the owned SKUs
            ownedSkus.clear();
            // Only SKUs from skuList are checked, so an owned SKU outside that list is ignored.
            for (String sku : skuList) {
                if (inv.hasPurchase(sku))
                    ownedSkus.add(sku);
            }

            inventoryLoadListener.onInventoryReady(inv);
        }
    };

    // Callback for when a purchase is finished
    private BillingHelper.OnPurchaseFinishedListener purchaseFinishedListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            logDebug("Purchase finished [" + result + "], purchase [" + purchase + "]");

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) {
                // Disposed while the flow ran, so this only hides the progress.
                showProgress(false);
                return;
            }

            if (result.isFailure()) {
                showProgress(false);
                // Any failure, including a flow the user backed out of, shows the cancelled
                // message.
                showMessageDialog(activity.getResources().getString(R.string.cap_purchase_canceled));
                return;
            }

            if (!verifyPurchase(purchase)) {
                // bad purchase
                showProgress(false);
                showError("Error purchasing. Authenticity verification failed.");
                return;
            }

            logDebug("Purchase successful. SKU[" + purchase.getSku() + "]");
            // Added so purchaseItem2 refuses a second buy until the consume removes it.
            ownedSkus.add(purchase.getSku());

            // Coins are consumed right away; the ad removal is kept
            if (purchase.getSku().equals("remove_ad_v230")) {
                // Ad removal is kept and never consumed; this updates the flag and hides the
                // progress.
                checkRemoveAdStatus();
            } else if (purchase.getSku().equals("cm_coin6_v230") || purchase.getSku().equals("cm_coin15_v230")) {
                logDebug("Purchase item will be consumed...");
                // Set before consuming, so no new purchase starts until consumeFinishedListener
                // clears it.
                purchaseInProgress = true;
                try {
                    billingHelper.consumeAsync(purchase, consumeFinishedListener);
                }
                catch (BillingHelper.AsyncInProgressException e) {
                    showError("Error consuming Coins. Another async operation in progress.");
                    showProgress(false);
                }
            } else {
                showProgress(false);
                showError(activity.getResources().getString(R.string.purchase_err_notdefinedsku));
            }
        }
    };

    // Called when consumption is complete
    private BillingHelper.OnConsumeFinishedListener consumeFinishedListener = new BillingHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            DebugLog.debug("MyIABHelper", "OnConsumeFinishedListener CALLED. Purchase: " + purchase + ", result: " + result);

            if (billingHelper == null)
                return;
            if (result.isSuccess()) {
                // successfully consumed, so the coins are granted to the player
                DebugLog.debug("MyIABHelper", "Consumption successful. Provisioning.");
                String sku = purchase.getSku();
                // Removing the SKU lets the pack be bought again. On a failed consume it stays in
                // ownedSkus, and purchaseItem2 reports it as already owned until a later inventory
                // check consumes it.
                ownedSkus.remove(sku);

                if (sku.equals("cm_coin6_v230")) {
                    if (activity != null) {
                        // purchasePending is true only while onPurchased runs and is set back to
                        // false after both checks.
                        activity.purchasePending = true;
                        activity.onPurchased(65422);
                    }
                }
                if (sku.equals("cm_coin15_v230")) {
                    if (activity != null) {
                        activity.purchasePending = true;
                        activity.onPurchased(65431);
                    }
                }
                activity.purchasePending = false;

            } else {
                showError("Error while consuming (SKU:" + purchase.getSku() + ") - " + result);
            }

            // Runs on both outcomes: the progress is hidden and the in-progress flag cleared, so
            // purchases can start again.
            showProgress(false);
            DebugLog.debug("MyIABHelper", "End consumption flow.");
            purchaseInProgress = false;
        }
    };

    /**
     * Listener for setUp() and inventory loading
     */
    interface InventoryListener {
        /**
         * Called by setUp before any setup starts.
         */
        void onBegin();

        /**
         * Called with the queried inventory after ownedSkus is rebuilt.
         */
        void onInventoryReady(Inventory inventory);
        /**
         * Called when setup or the inventory query fails.
         */
        void onInventoryFailed();
    }

    /**
     * Bound to the Looper of the thread that creates this object; any message it handles clears
     * purchaseInProgress, whatever the message holds.
     */
    Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.debug("MyIABHelper", "bRunConsumeProcess flag will be set FALSE");
            purchaseInProgress = false;
        }
    };
}
