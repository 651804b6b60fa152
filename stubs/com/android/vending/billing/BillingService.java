/*
 * Stand-in for the store's billing service, which is not rebuilt. It always answers unpaid;
 * only a test's own call to setPaid changes that.
 */
package com.android.vending.billing;

public class BillingService {

    private static boolean isPaid;

    public static void setPaid(boolean paid) {
        isPaid = paid;
    }

    /**
     * The purchase flow: the store would show its own screen here. Returns whether the product
     * is paid after it.
     */
    public static boolean purchase(String productId) {
        return isPaid;
    }

    public static boolean isPurchased(String productId) {
        return isPaid;
    }
}
