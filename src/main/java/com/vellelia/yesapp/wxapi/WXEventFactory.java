/*
 * Holds a static list of WeChat response listeners and passes each BaseResp to every registered
 * one, in registration order. Registering a listener already present by equals adds nothing, and
 * removing an absent one has no effect.
 */
package com.vellelia.yesapp.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信事件工厂类
 */

public class WXEventFactory {
    private static List<IWXEventListener> listeners = new ArrayList<>();
    public static void regListener(IWXEventListener listener){
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public static void unRegListener(IWXEventListener listener){
        listeners.remove(listener);
    }

    public static void trigger(BaseResp baseResp){
        // A copy, so that a listener may unregister itself from onResp.
        for(IWXEventListener listener:new ArrayList<>(listeners)){
            listener.onResp(baseResp);
        }
    }
}
