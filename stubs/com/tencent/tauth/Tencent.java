// Stand-in for the QQ Open SDK's Tencent (no registry here serves the SDK; it drives the QQ app and QQ's
// sign-in service): starts QQ for a result, turns QQ's answer into the listener's call and keeps the session.
// Only the members TencentPlugin calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** The extra of QQ's result intent that holds its JSON answer. */
    public static final String KEY_RESPONSE = "key_response";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private static boolean permissionGranted;

    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        // A new instance on every call; the SDK reuses its instance for the same app id.
        return new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        startQq(activity, "login", REQUEST_LOGIN, new Intent().putExtra("scope", scope));
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        startQq(activity, "shareToQQ", REQUEST_QQ_SHARE, new Intent().putExtras(params));
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        startQq(activity, "shareToQzone", REQUEST_QZONE_SHARE, new Intent().putExtras(params));
    }

    private void startQq(Activity activity, String action, int requestCode, Intent intent) {
        intent.setAction(action).setPackage(QQ_PACKAGE).putExtra("appid", appId);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Hands QQ's answer to a login or a share to the listener. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        JSONObject answer;
        try {
            answer = new JSONObject(response == null ? "" : response);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "unreadable answer from QQ", response));
            return true;
        }
        listener.onComplete(answer);
        return true;
    }

    /** expiresIn: seconds from now; one that is not a number leaves the session expired. */
    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        try {
            expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        } catch (NumberFormatException e) {
            expiresAt = 0;
        }
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public QQToken getQQToken() {
        return new QQToken(appId, openId);
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAt = 0;
    }
}
