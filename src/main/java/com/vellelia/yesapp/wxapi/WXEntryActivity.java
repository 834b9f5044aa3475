/*
 * Receives WeChat's callback intent and lets the SDK parse it. Any response arrives in onResp,
 * which forwards it to the WXEventFactory listeners; the activity then finishes at once because it
 * has no screen of its own.
 */
package com.vellelia.yesapp.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this activity back with its answers; each one goes to the WXEventFactory
 * listeners.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent dispatches to onReq or onResp on this same handler, so forwarding happens
        // before finish.
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        WXEventFactory.trigger(baseResp);
    }
}
