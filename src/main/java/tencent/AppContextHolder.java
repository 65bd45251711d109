/*
 * Process-wide static store for the WeChat and QQ app ids and the WeChat API object. The plugin
 * writes them at registration, and the entry activities, which the system creates on their own,
 * read them back. Each value stays null until it is set.
 */
package tencent;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * 插件与微信回调 Activity 共用的 AppId 与微信 API
 */
public class AppContextHolder {

    private static String wxAppId;
    private static IWXAPI wxApi;
    private static String qqAppId;

    public static String getWxAppId() {
        return wxAppId;
    }

    public static void setWxAppId(String appId) {
        wxAppId = appId;
    }

    public static IWXAPI getWxApi() {
        return wxApi;
    }

    public static void setWxApi(IWXAPI api) {
        wxApi = api;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static void setQqAppId(String appId) {
        qqAppId = appId;
    }
}
