/*
 * Contract through which a WeChat SDK response reaches a subscribed listener.
 */
package com.vellelia.yesapp.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 用于订阅微信相关事件
 */
public interface IWXEventListener {
    void onResp(BaseResp baseResp);
}
