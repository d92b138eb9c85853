/*
 * Connects the game's purchase layer to the Midas payment SDK and takes the buyer's identity and
 * tokens from the MSDK login record. Products are registered in mProductInfos. A buy launches the
 * Midas flow on the UI thread. A successful purchase, or one found later by query(), becomes a
 * PurchaseInfo in the inherited purchases list. finishTransactionImplementation consumes the
 * matching purchase and clears its stored product id. Each buy raises activeTransactionCount, and
 * each outcome lowers it, never below zero.
 */
package com.sellerex.titan.tencent;

import android.os.Handler;
import android.util.Base64;

import com.sellerex.titan.GameApp;
import com.sellerex.titan.PurchaseManager;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APOnIabPurchaseFinished;
import com.tencent.midas.api.request.APIabResult;
import com.tencent.midas.api.request.APInventory;
import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.midas.api.request.APPurchase;
import com.tencent.midas.api.request.APQueryInventoryFinishedListener;
import com.tencent.midas.api.request.OnAPConsumeFinishedListener;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManagerTencent extends PurchaseManager {
	/**
	 * Product entry that carries the Midas product id and the integer price alongside the base
	 * ProductInfo fields.
	 */
	public static class JupiterProductInfo extends ProductInfo {
		public final int price;
		public final String jupiterId;

		public JupiterProductInfo(String jupiterId, int price, String description, String lowercaseId, String name, String priceString, String priceAmountMicros, String priceCurrencyCode, String productId) {
			super(description, lowercaseId, name, priceString, priceAmountMicros, priceCurrencyCode, productId);
			this.jupiterId = jupiterId;
			this.price = price;
		}

		public String getJupiterId() {
			return jupiterId;
		}
	}
	public String activePurchaseSku = "";
	/**
	 * Raw map from the game's product id to its JupiterProductInfo, read for product details and
	 * when a purchase is launched.
	 */
	public final Map mProductInfos = new HashMap<>();
	public GameAppTencent gameAppTencent;
	/**
	 * Set to the product whose purchase was interrupted because the login had to be redone.
	 */
	public String startPendingPurchase = "";

	public PurchaseManagerTencent(GameApp app) {
		super(app);
		gameAppTencent = (GameAppTencent) app;
	}

	/**
	 * Builds the base Midas request from the current login record, initializes the SDK, then
	 * queries for purchases that were paid but not consumed. QQ logins use token type 2 with
	 * kp_actoken and Weixin logins use token type 3 with wc_actoken; any other platform leaves
	 * openKey and the session fields unset. The test-payments flag picks both the Midas
	 * environment and SDK logging.
	 */
	public void init() {
		LoginRet loginRet;
		APMidasBaseRequest basereq = new APMidasGameRequest();

		loginRet = new LoginRet();
		WGPlatform.WGGetLoginRecord(loginRet);
		basereq.offerId = gameAppTencent.getOfferId();
		basereq.openId = loginRet.open_id;
		if (loginRet.platform == EPlatform.ePlatform_QQ.val()) {
			basereq.openKey = loginRet.getTokenByType(2);
			basereq.sessionType = "kp_actoken";
			basereq.sessionId = "openid";
		} else if (loginRet.platform == EPlatform.ePlatform_Weixin.val()) {
			basereq.openKey = loginRet.getTokenByType(3);
			basereq.sessionType = "wc_actoken";
			basereq.sessionId = "hy_gameid";
		}
		basereq.pf = WGPlatform.WGGetPf("");
		basereq.pfKey = WGPlatform.WGGetPfKey();

		boolean useTesting = gameAppTencent.getUseTestPayments();
		APMidasPayAPI.setEnv(useTesting ? "test" : "release");
		APMidasPayAPI.setLogEnable(useTesting);
		APMidasPayAPI.init(gameAppTencent, basereq);
		getPendingPurchases();
	}

	public final void getPendingPurchases() {
		gameAppTencent.runOnUiThread(() -> {  //
			query();
		});
	}

	@Override
	public ProductInfo getProductDetailsImplementation(String productID) {
		return (ProductInfo) mProductInfos.get(productID);
	}

	@Override
	public void updateDetailsImplementation() {
		productUpdates.addAll(mProductInfos.values());
	}

	/**
	 * Formats a price given in hundredths, dropping the fraction when it is zero; e.g. 1250 gives
	 * "12.50元", 1205 gives "12.05元" and 1200 gives "12元".
	 */
	private String createFormattedPrice(int productPrice) {
		int price = productPrice / 100;
		int fen = productPrice % 100;

		if (fen >= 10) { //十位
			return String.format("%d.%d元", price, fen);
		} else if (fen == 0) { //个位等于0
			return String.format("%d元", price);   //只显示个位
		} else { //个位大于0
			return String.format("%d.0%d元", price, fen);    //补个0
		}
	}

	/**
	 * Stores the product under productID, the key that later lookups use; a repeated id replaces
	 * the earlier entry.
	 */
	@Override
	public void addProductImplementation(String productID, String armySpecialName, int productPrice, int productType, String jupiterID, int mVatPercentage, String productDescription) {
		String productPriceFormatted = createFormattedPrice(productPrice);
		JupiterProductInfo productInfo = new JupiterProductInfo(jupiterID, productPrice, armySpecialName, armySpecialName, productID, ProductType.IN_APP.name, armySpecialName, productPriceFormatted, "");
		mProductInfos.put(productID, productInfo);
	} 

	@Override
	public void buyProductImplementation(String productId) {
		if(productId == null){
			return;
		}
		
		activePurchaseSku = productId;

		// Counts the purchase as in flight; the outcome paths in launchMidasPurchaseFlow and
		// onResume lower it again, never below zero.
		synchronized(this){
			activeTransactionCount++;
		}

		gameAppTencent.runOnUiThread(() -> {  //
			launchMidasPurchaseFlow(productId);
		});
	}
	
	/**
	 * Acts on the login record's flag: 5001 and 2007 remember the product and start a fresh login,
	 * 0 sends a Midas goods request, and any other value drops the count and calls
	 * letUserLogout(2).
	 */
	private void launchMidasPurchaseFlow(final String prodId){
		LoginRet loginRet = new LoginRet();
		WGPlatform.WGGetLoginRecord(loginRet);
		switch (loginRet.flag) {
			case 5001:
			case 2007:
				startPendingPurchase = prodId;   //重试
				synchronized(this){
					activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
				}
				gameAppTencent.startWaiting();
				WGPlatform.WGLogin(EPlatform.ePlatform_None);
				break;
			case 0: {
				// An empty id returns here before any request is built.
				if(prodId.isEmpty()){return;}
				
				JupiterProductInfo productInfo = (JupiterProductInfo)mProductInfos.get(prodId);
				APMidasGoodsRequest request = new APMidasGoodsRequest();

				request.offerId = gameAppTencent.getOfferId();
				request.openId = loginRet.open_id;
				request.zoneId = "1";
				int platform = loginRet.platform;
				if(platform == WeGame.QQPLATID) {
					request.openKey = loginRet.getTokenByType(2);
					request.sessionType = "kp_actoken";
					request.sessionId = "openid";
				}else if(platform == WeGame.WXPLATID) {
					request.openKey = loginRet.getTokenByType(3);
					request.sessionType = "wc_actoken";
					request.sessionId = "hy_gameid";
				}
				request.pf = WGPlatform.WGGetPf("");
				request.pfKey = WGPlatform.WGGetPfKey();
				// The game's id travels as the developer payload, so query() can recover it from
				// the decoded purchase JSON if the stored mapping is empty.
				request.developerPayload = prodId;
				request.prodcutId = productInfo.getJupiterId();
				APMidasPayAPI.launchPurchaseFlow(gameAppTencent, request, new APOnIabPurchaseFinished() {
					@Override
					public void onIabPurchaseFinished(APIabResult result, APPurchase info) {
						if(result.isSuccess()){
							// Storing the mapping from original JSON to product id lets query()
							// match this purchase if it is reported again before it is consumed.
							verifyReceipt(info, prodId);   //去验证
							saveProdId(info.getOriginalJson(), prodId);   //存起来
						} else {
							// Responses 101 and 1159 re-query the inventory after a delay, 2
							// records the product as canceled, and any other code is added with
							// its value to billingProductFailedList.
							if(result.getResponse() == 101) {
								handlePending();
							}else if(result.getResponse() == 2) {
								canceledList.add(prodId);
							}else if(result.getResponse() == 1159) {
								handlePending();
							}else{   //其它错误
								BillingProductFailed productFailed = new BillingProductFailed();
								productFailed.errorCode = result.getResponse();
								productFailed.productID = prodId;
								billingProductFailedList.add(productFailed);
								handleError();
							}
						}

						synchronized(this){
							activeTransactionCount = Math.max(activeTransactionCount-1, 0);
						}
					}

					@Override
					public void onIabyNeedLogin() {
						gameAppTencent.letUserLogout(2);
						
						synchronized(this){
							activeTransactionCount = Math.max(activeTransactionCount-1, 0);
						}
					}
				});
				break;
			}
			default :
				synchronized(this){
					activeTransactionCount = Math.max(activeTransactionCount-1, 0);
				}
				gameAppTencent.letUserLogout(2);
				break;
		}
	}
	
	@Override
	public void finishTransactionImplementation(String transactionId) {
		gameAppTencent.runOnUiThread(() -> {  //
			List<APPurchase> purchases = new ArrayList<APPurchase>(1);
			for(int i = 0; i < pendingTransactions.size(); ++i) {
				PurchaseInfo purchase = (PurchaseInfo) pendingTransactions.get(i);
				if(transactionId.equals(purchase.transactionId)){
					purchases.add((APPurchase) purchase.customData);
					break;
				}
			}
			
			purchases.isEmpty();
			
			// When consumption finishes, the matching pending transaction is removed and its
			// stored product id is overwritten with "". A later query() then falls back to the
			// developer payload.
			APMidasPayAPI.consumeAsync(gameAppTencent, purchases, new OnAPConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(List purchases) {
					//这里只要里面有就行了，只会有一个数据
					for(int i = 0; i < pendingTransactions.size(); ++i) {
						PurchaseInfo purchase = (PurchaseInfo) pendingTransactions.get(i);
						if(transactionId.equals(purchase.transactionId)){
							APPurchase pp = (APPurchase) purchase.customData;
							removePendingTransaction(i);
							saveProdId(((APPurchase) pp).getOriginalJson(), "");
							break;
						}
					}
				}
			});
		});
	}

	@Override
	public void onResume() {
		synchronized(this){
			activeTransactionCount = Math.max(activeTransactionCount-1, 0);
		}
	}

	@Override
	public void updateBeforeFrame() {
		super.updateBeforeFrame();
	}	
	
	/**
	 * new Handler() binds to the calling thread's looper, so this must be called on a thread that
	 * has one.
	 */
	public final void handlePending(){
		new Handler().postDelayed(new Runnable() {
			public void run() {
				query();
			}
		}, 1000); //延迟1秒去查询
	}
	
	/**
	 * Asks Midas for unconsumed purchases and passes each non-null one to verifyReceipt. The
	 * product id comes from the stored mapping first. If that is empty, it comes from the
	 * "developer-payload" field of the Base64-decoded original JSON. A JSON parse failure leaves
	 * the id empty.
	 */
	public final void query(){
		APMidasPayAPI.queryInventoryAsync(gameAppTencent, false, null, new APQueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(APIabResult res, APInventory inventory) {
				if(res.isSuccess() && inventory.mPurchaseMap.size() > 0) {
					String prodId;
					for(String sku : inventory.mPurchaseMap.keySet()){
						if(inventory.mPurchaseMap.get(sku) != null) {
							APPurchase purchaseInfo = inventory.mPurchaseMap.get(sku);
							prodId = getSavedProdId(purchaseInfo.getOriginalJson());     //原本的自己存的
							if(prodId.isEmpty()) {
								try {
									String signedData = new String(Base64.decode(purchaseInfo.getOriginalJson().getBytes(), Base64.DEFAULT));   //原始数据为Base64编码
									JSONObject json = new JSONObject(signedData);
									prodId = json.optString("developer-payload");
								} catch (JSONException ex) {
								}
							}
							verifyReceipt(purchaseInfo, prodId);   //去验证
						}
					}
				}
			}
		});
	}
	
	/**
	 * A null or empty token returns "" without touching the store.
	 */
	public final String getSavedProdId(String token){
		if(token == null || token.isEmpty()){return "";}
		
		String prodId = gameAppTencent.getKeyValue(KEY_PREFIX + token);
		return prodId;
	}
	
	/**
	 * The key is KEY_PREFIX plus the purchase's original JSON, the same string used as
	 * transactionId.
	 */
	public final void saveProdId(String token, String prodId){
		gameAppTencent.storeKeyValue(KEY_PREFIX + token, prodId);
	}

	/**
	 * Wraps a Midas purchase as a PurchaseInfo and queues it through addPurchase. customData keeps
	 * the APPurchase so finishTransactionImplementation can cast it back for consumption.
	 */
	public void verifyReceipt(APPurchase info, String productID) {
		String signature = info.getSignature();
		String signedData = info.getOriginalJson();
		PurchaseInfo purchase = new PurchaseInfo();
		purchase.customData = info;
		purchase.transactionId = signedData;    //原本的
		purchase.productID = productID;   //先把，原来处理的id带上
		purchase.signature = signature;   //签名
		addPurchase(purchase);
	}

	// Add purchase to table unless an identical one is already there.
	private void addPurchase(PurchaseInfo purchaseInfo){	
		for(int i = 0; i < purchases.size(); ++i){
			PurchaseInfo p = (PurchaseInfo) purchases.get(i);
			if(p.purchaseToken.equals(purchaseInfo.purchaseToken) && p.transactionId.equals(purchaseInfo.transactionId)){
				return;
			}
		}
		purchases.add(purchaseInfo);
	}	
	
	private void handleError() {
		
	}

	@Override
	public boolean arePaymentsAvailableImplementation() {
		return true;
	}
	/**
	 * Prefix for the stored entries that map original JSON to product id.
	 */
	public final String KEY_PREFIX = "pending_purchase_";
}
