// Stand-in for the sign-in service SDK: the platforms a user can sign in with.
package com.tencent.msdk.consts;

public enum EPlatform {
    ePlatform_None(0),
    ePlatform_QQ(1),
    ePlatform_Weixin(2);

    private final int value;

    EPlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }
}
