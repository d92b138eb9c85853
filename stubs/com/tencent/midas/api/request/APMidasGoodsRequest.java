// Stand-in for the billing service SDK: a request to buy one product ("prodcutId" is the SDK's
// spelling).
package com.tencent.midas.api.request;

public class APMidasGoodsRequest extends APMidasBaseRequest {
    public String prodcutId;
    public String developerPayload;
}
