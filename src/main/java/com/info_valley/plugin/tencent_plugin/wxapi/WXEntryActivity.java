/*
 * Receives WeChat's callbacks by handing each incoming intent to the SDK's handleIntent, which
 * calls back onReq or onResp. Each recognised callback becomes a broadcast limited to this app's
 * package, with an action built from this class's name plus a suffix, so the plugin can pick up
 * login codes, share results and web-page launch requests. The activity finishes as soon as each
 * intent is handled, whether it arrives at creation or later as a new intent.
 */
package com.info_valley.plugin.tencent_plugin.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import tencent.AppContextHolder;

/**
 * 微信回调：授权、分享的结果与网页拉起 App 的请求，以广播转给 TencentPlugin
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Taken from WXEntryActivity.class itself, so subclasses that use it still get this base name.
     */
    private static final String ACTION = WXEntryActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest callback when the instance is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Registration must already have stored the API in AppContextHolder; this call is made on
        // whatever getWxApi returns.
        AppContextHolder.getWxApi().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        if (req instanceof ShowMessageFromWX.Req) {
            String extInfo = ((ShowMessageFromWX.Req) req).message.messageExt;
            // The web page's extra info goes out under "EXTINFO"; it may be null if the message
            // carries none.
            sendToPlugin(new Intent(ACTION + ".JUMPAPPMESSAGE").putExtra("EXTINFO", extInfo));
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            sendToPlugin(new Intent(ACTION + ".Authorization").putExtra("code", ((SendAuth.Resp) resp).code));
        } else if (resp instanceof SendMessageToWX.Resp) {
            // Only the error code goes out; any other response type is dropped.
            sendToPlugin(new Intent(ACTION + ".Shared").putExtra("errCode", resp.errCode));
        }
    }

    /**
     * 广播只发给本应用
     */
    protected void sendToPlugin(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
