// Stand-in for the billing service SDK: callback for consuming purchases.
package com.tencent.midas.api.request;

import java.util.List;

public interface OnAPConsumeFinishedListener {
    void onConsumeFinished(List<APPurchase> purchases);
}
