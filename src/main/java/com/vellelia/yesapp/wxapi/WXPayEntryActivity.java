/*
 * Extends the entry activity, so payment callbacks get the same parse-and-finish handling.
 */
package com.vellelia.yesapp.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat calls this activity back with its payment answers; each one goes to the PayEventFactory
 * listeners, then to the WXEventFactory ones.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp baseResp) {
        // Pay listeners run before the general ones, so a pay listener always sees each response
        // first.
        PayEventFactory.trigger(baseResp);
        super.onResp(baseResp);
    }
}
