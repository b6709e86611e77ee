/* Stand-in for the billing client's inventory (see BillingHelper): nothing is ever owned unpaid. */
package com.dorroren.colorsensemaster.billing;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
