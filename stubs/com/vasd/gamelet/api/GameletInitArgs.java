// Stand-in for the in-game activity platform SDK: the callbacks the host hands to initialize.
package com.vasd.gamelet.api;

public abstract class GameletInitArgs {
    public abstract int OnSDKMessageDelegate(String strMsg);

    public abstract int OnRefreshUserDataDelegate();

    public abstract int OnViewCreatedDelegate(String strAppID, String strWindowInfo);

    public abstract int OnViewAboutToDestroyDelegate(String strAppID, String strWindowInfo);
}
