/*
 * Drives PurchaseManagerTencent through the billing API and the sign-in platform, and checks what
 * reaches the engine one frame at a time. The cashier, the login record and unconsumed purchases
 * live in static fields shared by every test. setUp therefore saves the cashier and login record,
 * logs out and consumes leftovers before building the activity, and tearDown restores them. Tests
 * log in, swap APMidasPayAPI.cashier to force paid or failed answers, and call frame(), which
 * idles the main looper and runs updateBeforeFrame before engine lines are read.
 */
package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sellerex.titan.EngineOutput;
import com.sellerex.titan.PurchaseManager;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.request.APIabResult;
import com.tencent.midas.api.request.APPurchase;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTencentTest {
    @Rule public final EngineOutput engine = new EngineOutput();

    private APMidasPayAPI.Cashier cashier;
    /**
     * Filled by WGGetLoginRecord in setUp and written back field by field in tearDown, since tests
     * change flag and open_id directly.
     */
    private final LoginRet savedRecord = new LoginRet();
    private ActivityController<GameAppTencent> controller;
    private GameAppTencent app;
    private PurchaseManagerTencent pm;

    @Before
    public void setUp() {
        cashier = APMidasPayAPI.cashier;
        WGPlatform.WGGetLoginRecord(savedRecord);
        WGPlatform.WGLogout();
        // Runs before the activity is built, because building one reports an unconsumed receipt as
        // a success, as the restart test shows.
        consumeLeftovers();
        controller = Robolectric.buildActivity(GameAppTencent.class).setup();
        app = controller.get();
        pm = app.purchaseManager;
        // 1250 is read as fen and becomes the price text 12.50元.
        PurchaseManager.addProduct("gems", "Gems", 1250, 0, "midas.gems", 0, "A bag of gems");
        engine.clear();
    }

    @After
    public void tearDown() {
        APMidasPayAPI.cashier = cashier;
        WGPlatform.record.flag = savedRecord.flag;
        WGPlatform.record.open_id = savedRecord.open_id;
        WGPlatform.record.platform = savedRecord.platform;
        WGPlatform.record.tokens = savedRecord.tokens;
        // The APMidasPayAPI used here answers the inventory query and the consume call
        // synchronously, so leftovers are gone before the next test starts.
        consumeLeftovers();
    }

    /** Consumes what a paid purchase left in the billing stand-in. */
    private static void consumeLeftovers() {
        APMidasPayAPI.queryInventoryAsync(null, false, null,
                (result, inventory) -> APMidasPayAPI.consumeAsync(null, new ArrayList<>(inventory.mPurchaseMap.values()), consumed -> { }));
    }

    /** One engine frame; returns what reached the engine so far. */
    private List<String> frame() {
        // The looper runs first so callbacks posted there have finished before updateBeforeFrame
        // reports to the engine.
        shadowOf(Looper.getMainLooper()).idle();
        PurchaseManager.getInstance().updateBeforeFrame();
        return engine.lines();
    }

    @Test
    public void purchaseFlowReachesEngine() {
        PurchaseManager.updateDetails();
        List<String> lines = frame();
        assertEquals(1, lines.size());
        // Only the name and the formatted price are fixed; the field between them may be anything.
        assertTrue(lines.get(0), lines.get(0).matches("productUpdated\\(gems, Gems, .*, 12\\.50元\\)"));

        engine.clear();
        PurchaseManager.buyProduct("gems");
        // setUp logged out, so the purchase request carries no open id, and the engine hears
        // userLoggedOut(2).
        assertEquals(Arrays.asList("userLoggedOut(2)"), frame());

        engine.clear();
        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
        PurchaseManager.buyProduct("gems");
        // Now logged in, the default cashier answers response 2 with no payment, and the engine
        // reports this as canceled.
        assertEquals(Arrays.asList("purchaseCanceled(gems)"), frame());

        // A pause and resume with nothing pending leaves no active transaction, and payments stay
        // available.
        controller.pause().resume();
        assertEquals(0, pm.activeTransactionCount);
        assertTrue(PurchaseManager.arePaymentsAvailable());
    }

    @Test
    public void priceTextShowsFenWithTwoDigits() {
        PurchaseManager.addProduct("a", "A", 1200, 0, "midas.a", 0, "");
        PurchaseManager.addProduct("b", "B", 1205, 0, "midas.b", 0, "");
        // 1200 has no fen remainder, so the price text has no decimal part; 1205 keeps its
        // remainder as two digits, 12.05.
        assertEquals("12元", PurchaseManager.getProductDetails("a").price);
        assertEquals("12.05元", PurchaseManager.getProductDetails("b").price);
        assertEquals("12.50元", PurchaseManager.getProductDetails("gems").price);
    }

    @Test
    public void expiredLoginRecordLogsInAgainAndKeepsProduct() {
        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
        // With either flag value, buyProduct logs in again instead of buying. It keeps the product
        // in startPendingPurchase, resets the flag to 0, shows a waiting view and starts no
        // transaction. stopWaiting clears the view before the next round.
        for (int flag : new int[] {5001, 2007}) {
            WGPlatform.record.flag = flag;
            // Cleared so that each round proves buyProduct set it again.
            pm.startPendingPurchase = "";
            PurchaseManager.buyProduct("gems");
            assertEquals("gems", pm.startPendingPurchase);
            assertEquals(0, WGPlatform.record.flag);
            assertNotNull(app.waitingView);
            assertEquals(0, pm.activeTransactionCount);
            app.stopWaiting();
        }
        // Flag 0 but no account: the billing service asks for a login.
        WGPlatform.record.open_id = "";
        PurchaseManager.buyProduct("gems");
        assertEquals(Arrays.asList("userLoggedOut(2)"), frame());
    }

    @Test
    public void deferredPurchaseIsBoughtAgainOnResume() {
        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
        WGPlatform.record.flag = 5001;
        PurchaseManager.buyProduct("gems");
        // Resume retries the kept product. The earlier attempt reset the flag to 0, so the default
        // cashier now runs and cancels it, and the pending name is emptied.
        controller.pause().resume();
        assertEquals(Arrays.asList("purchaseCanceled(gems)"), frame());
        assertEquals("", pm.startPendingPurchase);
    }

    @Test
    public void failedAnswerReportsItsCodeAndCountNeverGoesBelowZero() {
        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
        // Two resumes with no purchase in flight must not push the count below zero; the
        // assertions after the failed purchase expect exactly 0.
        pm.onResume();
        pm.onResume();
        int[] during = new int[1];
        // Records the count while charge runs: it is 1 during the call and back to 0 once the
        // failed answer is handled.
        APMidasPayAPI.cashier = request -> {
            during[0] = pm.activeTransactionCount;
            return new APIabResult(1, "failed");
        };
        PurchaseManager.buyProduct("gems");
        assertEquals(1, during[0]);
        assertEquals(0, pm.activeTransactionCount);
        // The failed response code, 1 here, is passed through to the engine.
        assertEquals(Arrays.asList("purchaseFailed(gems, 1)"), frame());
    }

    @Test
    public void paidPurchaseIsDeliveredSavedAndConsumed() {
        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
        APMidasPayAPI.cashier = request -> new APIabResult(0, "paid");
        PurchaseManager.buyProduct("gems");
        List<String> lines = frame();
        // A delivered purchase stays in pendingTransactions until it is finished, with its receipt
        // kept as customData.
        APPurchase receipt = (APPurchase) pm.pendingTransactions.get(0).customData;
        assertEquals("midas.gems", receipt.getSku());
        assertEquals(Arrays.asList("purchaseSucceeded(gems, " + receipt.getOriginalJson() + ", " + receipt.getSignature() + ")"), lines);
        // Before delivery, the product name is saved under pending_purchase_ plus the receipt
        // JSON, so it can be recovered after a restart.
        String key = "pending_purchase_" + receipt.getOriginalJson();
        assertEquals("gems", app.getKeyValue(key));

        // Finishing removes the pending entry, empties the saved key and consumes the receipt, so
        // a later query finds nothing to deliver.
        PurchaseManager.finishTransaction(receipt.getOriginalJson());
        assertTrue(pm.pendingTransactions.isEmpty());
        assertEquals("", app.getKeyValue(key));
        engine.clear();
        pm.query();
        assertEquals(Collections.emptyList(), frame());
    }

    @Test
    public void restartVerifiesUnconsumedPurchaseWithSavedOrPayloadId() {
        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
        APMidasPayAPI.cashier = request -> new APIabResult(0, "paid");
        PurchaseManager.buyProduct("gems");
        // The app stops before the next frame delivers it.
        PurchaseManager.PurchaseInfo paid = pm.purchases.get(0);
        String key = "pending_purchase_" + paid.transactionId;
        String tail = ", " + paid.transactionId + ", " + paid.signature + ")";

        // A saved product name wins: the restarted app reports saved.gems even though the receipt
        // is for midas.gems.
        app.storeKeyValue(key, "saved.gems");
        Robolectric.buildActivity(GameAppTencent.class).setup();
        assertEquals(Arrays.asList("purchaseSucceeded(saved.gems" + tail), frame());

        engine.clear();
        app.storeKeyValue(key, "");
        // With the saved value empty, the product comes from the receipt's payload, which gives
        // gems.
        Robolectric.buildActivity(GameAppTencent.class).setup();
        assertEquals(Arrays.asList("purchaseSucceeded(gems" + tail), frame());
    }
}
