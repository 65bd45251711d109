// Stand-in for the QQ Open SDK's IUiListener (no registry here serves the SDK): how QQ's answers reach the app.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
