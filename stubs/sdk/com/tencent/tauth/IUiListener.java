// Stand-in for the QQ SDK's IUiListener (not the real QQ SDK).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
