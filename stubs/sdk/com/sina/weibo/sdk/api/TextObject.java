// Stand-in for the Weibo SDK's TextObject (not the real Weibo SDK).
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
