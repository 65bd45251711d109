// Stand-in for the QQ Open SDK's session token (no registry here serves the SDK): what Tencent.getQQToken() returns.
package com.tencent.tauth;

public class QQToken {
    private final String appId;
    private final String openId;

    QQToken(String appId, String openId) {
        this.appId = appId;
        this.openId = openId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }
}
