package com.tencent.gcloud.msdk.core.policy;

import android.content.Context;

/**
 * Looks up the policy views' resources by name in the app's package, so the layouts can ship
 * with whichever app uses them.
 */
public class MSDKPolicyResourceUtil
{
	public static int getLayoutId(Context context, String name)
	{
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getId(Context context, String name)
	{
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
