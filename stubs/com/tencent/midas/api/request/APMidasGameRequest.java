// Stand-in for the billing service SDK: the request the service is initialised with.
package com.tencent.midas.api.request;

public class APMidasGameRequest extends APMidasBaseRequest {
}
