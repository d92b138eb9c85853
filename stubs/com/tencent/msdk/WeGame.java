// Stand-in for the sign-in service SDK: platform ids (the same values as EPlatform's).
package com.tencent.msdk;

public class WeGame {
    public static final int QQPLATID = 1;
    public static final int WXPLATID = 2;
}
