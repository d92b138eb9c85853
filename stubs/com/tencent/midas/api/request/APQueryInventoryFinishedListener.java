// Stand-in for the billing service SDK: callback for an inventory query.
package com.tencent.midas.api.request;

public interface APQueryInventoryFinishedListener {
    void onQueryInventoryFinished(APIabResult result, APInventory inventory);
}
