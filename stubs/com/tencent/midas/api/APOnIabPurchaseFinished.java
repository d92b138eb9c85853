// Stand-in for the billing service SDK: callback for a purchase flow.
package com.tencent.midas.api;

import com.tencent.midas.api.request.APIabResult;
import com.tencent.midas.api.request.APPurchase;

public interface APOnIabPurchaseFinished {
    void onIabPurchaseFinished(APIabResult result, APPurchase info);

    void onIabyNeedLogin();
}
