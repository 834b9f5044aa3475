/*
 * Callback contract for receiving a BaseResp response from the SDK.
 */
package com.vellelia.yesapp.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IPayEventListener {
    void onResp(BaseResp resp);
}
