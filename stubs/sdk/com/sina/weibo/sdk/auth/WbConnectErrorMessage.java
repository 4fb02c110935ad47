// Stand-in for the Weibo SDK's WbConnectErrorMessage (not the real Weibo SDK).
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
    public final String errorMessage;

    public WbConnectErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
