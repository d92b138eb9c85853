/*
 * Bridges in-app purchases between the engine and a store. The engine calls static entry points
 * that forward to the abstract methods of the single instance, and the store side records its
 * results in five Vector queues. updateBeforeFrame drains the queues and calls the native
 * callbacks for product details, successes, cancellations and failures, in that order. A delivered
 * purchase moves to pendingTransactions and stays there until it is removed by index. The
 * constructor publishes the newest subclass object as instance, so the entry points throw
 * NullPointerException until one exists.
 */
package com.sellerex.titan;

import java.util.Vector;

/**
 * Store-independent part of in-app purchases. The engine calls the static entry points, a store
 * subclass implements them and fills the queues, and updateBeforeFrame hands the queued results
 * to the engine once a frame, in arrival order.
 */
public abstract class PurchaseManager
{
    /**
     * Holds the most recently constructed manager; null until a subclass object exists.
     */
    public static PurchaseManager instance;

    public static enum ProductType {
        /**
         * The only product type; name holds the store's type string "inapp".
         */
        IN_APP("inapp");

        public final String name;

        ProductType(String name) {
            this.name = name;
        }
    }

    public static class ProductInfo {
        public final String description;
        public final String title;
        public final String productID;
        public final String type;
        public final String name;
        public final String price;
        public final String priceCurrencyCode;

        public ProductInfo(String description, String title, String productID, String type, String name, String price, String priceCurrencyCode) {
            this.description = description;
            this.title = title;
            this.productID = productID;
            this.type = type;
            this.name = name;
            this.price = price;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    public static class PurchaseInfo {
        /**
         * Lets a store subclass keep data with a purchase; this class never reads it.
         */
        public Object customData;
        /**
         * These default to empty strings, so a field the store leaves unset reaches
         * purchaseSucceeded as "" rather than null.
         */
        public String transactionId = "";
        public String productID = "";
        public String signature = "";
        public String purchaseToken = "";
    }

    public static class BillingProductFailed {
        /**
         * Passed to purchaseFailed unchanged.
         */
        public int errorCode;
        public String productID = "";
    }

    public final GameApp gameApp;

    // Filled by the store's callbacks on any thread; Vector is synchronized.
    public final Vector<ProductInfo> productUpdates = new Vector<ProductInfo>();
    public final Vector<PurchaseInfo> purchases = new Vector<PurchaseInfo>();
    public final Vector<PurchaseInfo> pendingTransactions = new Vector<PurchaseInfo>();
    public final Vector<String> canceledList = new Vector<String>();
    public final Vector<BillingProductFailed> billingProductFailedList = new Vector<BillingProductFailed>();
    /**
     * Neither read nor written in this class.
     */
    public int activeTransactionCount;

    public PurchaseManager(GameApp app) {
        gameApp = app;
        instance = this;
    }

    public static void addProduct(String productID, String name, int productPrice, int productType, String storeID, int vatPercentage, String productDescription) {
        // Every wrapper dereferences instance, so none may be called before a PurchaseManager
        // subclass has been constructed.
        instance.addProductImplementation(productID, name, productPrice, productType, storeID, vatPercentage, productDescription);
    }

    public static void updateDetails() {
        instance.updateDetailsImplementation();
    }

    public static ProductInfo getProductDetails(String productID) {
        return instance.getProductDetailsImplementation(productID);
    }

    public static void buyProduct(String productID) {
        instance.buyProductImplementation(productID);
    }

    public static void finishTransaction(String transactionId) {
        instance.finishTransactionImplementation(transactionId);
    }

    public static boolean arePaymentsAvailable() {
        return instance.arePaymentsAvailableImplementation();
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    public abstract void addProductImplementation(String productID, String name, int productPrice, int productType, String storeID, int vatPercentage, String productDescription);
    public abstract void updateDetailsImplementation();
    public abstract ProductInfo getProductDetailsImplementation(String productID);
    public abstract void buyProductImplementation(String productID);
    public abstract void finishTransactionImplementation(String transactionId);
    public abstract boolean arePaymentsAvailableImplementation();

    /**
     * Does nothing here; GameAppTencent calls it from its own onResume.
     */
    public void onResume() {
    }

    public void removePendingTransaction(int index) {
        // Removes by position, so the caller must know the index of the finished transaction.
        // Vector.remove(int) throws for an index out of range.
        pendingTransactions.remove(index);
    }

    /**
     * The sizes are taken once, so results added during the loop wait for the next frame.
     */
    public void updateBeforeFrame() {
        int size = productUpdates.size();
        // Each loop takes from the head of its queue, so results reach the engine in the order the
        // store added them. For example, with 3 products queued and a fourth added during the
        // loop, three are delivered now and the fourth on the next frame.
        for (int i = 0; i < size; i++) {
            ProductInfo product = productUpdates.remove(0);
            productUpdated(product.productID, product.name, product.description, product.price);
        }

        size = purchases.size();
        for (int i = 0; i < size; i++) {
            PurchaseInfo purchase = purchases.remove(0);
            // Waits here until the engine finishes its transaction.
            pendingTransactions.add(purchase);
            // The purchase is already in pendingTransactions by the time the engine hears of it.
            purchaseSucceeded(purchase.productID, purchase.transactionId, purchase.signature);
        }

        size = canceledList.size();
        for (int i = 0; i < size; i++) {
            purchaseCanceled(canceledList.remove(0));
        }

        size = billingProductFailedList.size();
        for (int i = 0; i < size; i++) {
            BillingProductFailed failed = billingProductFailedList.remove(0);
            purchaseFailed(failed.productID, failed.errorCode);
        }
    }

    /**
     * Implemented in the native library. In this class they are called from updateBeforeFrame.
     */
    public static native void productUpdated(String productID, String name, String description, String price);
    public static native void purchaseSucceeded(String productID, String transactionId, String signature);
    public static native void purchaseCanceled(String productID);
    public static native void purchaseFailed(String productID, int errorCode);
}
