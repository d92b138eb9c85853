// Stand-in for the billing service SDK: it takes no money, so by default every purchase answers
// unpaid (response 2, the user backed out). Receipts are built only when a cashier answers paid,
// which only test code may put in.
package com.tencent.midas.api;

import android.app.Activity;

import com.tencent.midas.api.request.APIabResult;
import com.tencent.midas.api.request.APInventory;
import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.midas.api.request.APPurchase;
import com.tencent.midas.api.request.APQueryInventoryFinishedListener;
import com.tencent.midas.api.request.OnAPConsumeFinishedListener;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared across calls. launchPurchaseFlow asks for login when openId is
 * null or empty; otherwise it asks the cashier. On success it builds a Base64 JSON receipt with a
 * random orderId, signs it with the SHA-256 hex of that receipt, and holds the purchase by sku, so
 * a second paid purchase of the same sku replaces the first. queryInventoryAsync reports the held
 * purchases with response 0. consumeAsync releases only purchases that match a held one by
 * identity or by identical receipt.
 */
public final class APMidasPayAPI {
    /** Decides whether a purchase is paid. */
    public interface Cashier {
        APIabResult charge(APMidasGoodsRequest request);
    }

    public static Cashier cashier = request -> new APIabResult(2, "stand-in: no payment taken");

    private static String env;
    private static boolean logEnable;
    private static APMidasBaseRequest baseRequest;
    // sku -> purchase not yet consumed
    private static final Map<String, APPurchase> unconsumed = new LinkedHashMap<>();

    private APMidasPayAPI() {
    }

    public static void setEnv(String e) {
        env = e;
    }

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void init(Activity activity, APMidasBaseRequest request) {
        baseRequest = request;
    }

    public static void launchPurchaseFlow(Activity activity, APMidasGoodsRequest request, APOnIabPurchaseFinished listener) {
        if (request.openId == null || request.openId.isEmpty()) {
            listener.onIabyNeedLogin();
            return;
        }
        APIabResult result = cashier.charge(request);
        APPurchase purchase = null;
        if (result.isSuccess()) {
            String originalJson = receipt(request);
            purchase = new APPurchase(request.prodcutId, originalJson, sha256Hex(originalJson));
            unconsumed.put(request.prodcutId, purchase);
        }
        listener.onIabPurchaseFinished(result, purchase);
    }

    public static void queryInventoryAsync(Activity activity, boolean querySkuDetails, List<String> moreSkus, APQueryInventoryFinishedListener listener) {
        APInventory inventory = new APInventory();
        inventory.mPurchaseMap.putAll(unconsumed);
        listener.onQueryInventoryFinished(new APIabResult(0, "ok"), inventory);
    }

    public static void consumeAsync(Activity activity, List<APPurchase> purchases, OnAPConsumeFinishedListener listener) {
        List<APPurchase> consumed = new ArrayList<>();
        for (APPurchase p : purchases) {
            if (p == null) {
                continue;
            }
            APPurchase held = unconsumed.get(p.getSku());
            if (held != null && (held == p || held.getOriginalJson().equals(p.getOriginalJson()))) {
                unconsumed.remove(p.getSku());
                consumed.add(p);
            }
        }
        listener.onConsumeFinished(consumed);
    }

    private static String receipt(APMidasGoodsRequest request) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", UUID.randomUUID().toString());
            json.put("productId", request.prodcutId);
            json.put("developer-payload", request.developerPayload);
            json.put("openId", request.openId);
            return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static String sha256Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
