// Stand-in for the sign-in service SDK: keeps one login record. Nobody is signed in until WGLogin;
// a login makes up an open id and fresh tokens, it reaches no server.
package com.tencent.msdk.api;

import com.tencent.msdk.consts.EPlatform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds one static login record that WGLogin fills and WGLogout clears; a null or None platform
 * reuses the last one, which keeps its open id while tokens renew.
 */
public final class WGPlatform {
    // "not logged in" flag of the record while nobody is signed in
    private static final int FLAG_NOT_LOGGED_IN = 1001;

    /** The current login record; tests may change its flag (e.g. 5001 for an expired token). */
    public static final LoginRet record = signedOut(new LoginRet());

    private static EPlatform lastPlatform;
    private static String lastOpenId;

    private WGPlatform() {
    }

    public static void WGGetLoginRecord(LoginRet ret) {
        ret.flag = record.flag;
        ret.open_id = record.open_id;
        ret.platform = record.platform;
        ret.tokens = record.tokens == null ? new HashMap<>() : new HashMap<>(record.tokens);
    }

    public static String WGGetPf(String gameCustomInfo) {
        String pf = "desktop_m_qq-" + record.platform + "-android";
        if (gameCustomInfo != null && !gameCustomInfo.isEmpty()) {
            pf += "-" + gameCustomInfo;
        }
        return pf;
    }

    /**
     * Derived locally: lowercase hex SHA-1 of the open id, 40 characters, empty when signed out.
     */
    public static String WGGetPfKey() {
        if (record.open_id == null || record.open_id.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(record.open_id.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static void WGLogin(EPlatform platform) {
        if (platform == null || platform == EPlatform.ePlatform_None) {
            platform = lastPlatform;
        }
        if (platform == null || platform == EPlatform.ePlatform_None) {
            signedOut(record);
            return;
        }
        if (platform != lastPlatform || lastOpenId == null) {
            lastOpenId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        lastPlatform = platform;
        record.flag = 0;
        record.open_id = lastOpenId;
        record.platform = platform.val();
        record.tokens = new HashMap<>();
        if (platform == EPlatform.ePlatform_QQ) {
            record.tokens.put(1, freshToken());
            record.tokens.put(2, freshToken());
        } else if (platform == EPlatform.ePlatform_Weixin) {
            record.tokens.put(3, freshToken());
        }
    }

    public static void WGLogout() {
        signedOut(record);
    }

    private static LoginRet signedOut(LoginRet ret) {
        ret.flag = FLAG_NOT_LOGGED_IN;
        ret.open_id = "";
        ret.platform = 0;
        ret.tokens = new HashMap<>();
        return ret;
    }

    private static String freshToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
