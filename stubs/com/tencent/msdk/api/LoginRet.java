// Stand-in for the sign-in service SDK: a login record (flag 0 means signed in).
package com.tencent.msdk.api;

import java.util.HashMap;
import java.util.Map;

public class LoginRet {
    public int flag;
    public String open_id = "";
    public int platform;
    public Map<Integer, String> tokens = new HashMap<>();

    public String getTokenByType(int type) {
        String token = tokens == null ? null : tokens.get(type);
        return token == null ? "" : token;
    }
}
