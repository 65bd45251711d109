/*
 * Forwards payment results: onResp is replaced so only a PayResp is sent on, as a broadcast whose
 * action is this class's name, carrying the error code, error text, transaction and open id. Any
 * other response is dropped, and onReq is inherited unchanged.
 */
package com.info_valley.plugin.tencent_plugin.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * 微信支付回调：支付结果以广播转给 TencentPlugin
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            sendToPlugin(new Intent(WXPayEntryActivity.class.getName())
                    .putExtra("errCode", resp.errCode)
                    .putExtra("errStr", resp.errStr)
                    .putExtra("transaction", resp.transaction)
                    .putExtra("openId", resp.openId));
        }
    }
}
