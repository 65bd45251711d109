// Stand-in for the QQ Open SDK's UnionInfo (no registry here serves the SDK): it stands in for QQ's sign-in
// server and answers, without any network, a union id derived from the token's app id and open id.
package com.tencent.connect;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.QQToken;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(IUiListener listener) {
        if (token.getOpenId() == null) {
            listener.onError(new UiError(-1, "no open id: not logged in", null));
            return;
        }
        String seed = token.getAppId() + "/" + token.getOpenId();
        String unionId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        listener.onComplete(new JSONObject(Collections.singletonMap("unionid", unionId)));
    }
}
