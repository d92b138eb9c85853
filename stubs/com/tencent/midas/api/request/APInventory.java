// Stand-in for the billing service SDK: the purchases an inventory query found, keyed by sku.
package com.tencent.midas.api.request;

import java.util.HashMap;
import java.util.Map;

public class APInventory {
    public final Map<String, APPurchase> mPurchaseMap = new HashMap<>();
}
