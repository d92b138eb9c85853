/*
 * Writes a debug log line under the given tag; the context goes unused.
 */
package com.tencent.gcloud.msdk.core.policy;

import android.content.Context;
import android.util.Log;

public class MSDKPolicyLog
{
	public static void d(Context context, String tag, String message)
	{
		Log.d(tag, message);
	}
}
