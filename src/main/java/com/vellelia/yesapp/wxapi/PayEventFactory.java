/*
 * Keeps one process-wide static list of listeners and passes each BaseResp given to trigger to
 * every registered listener, in registration order.
 */
package com.vellelia.yesapp.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

public class PayEventFactory {
    private static List<IPayEventListener> listeners = new ArrayList<>();

    public static void regListener(IPayEventListener listener) {
        // Duplicate registrations are ignored, so each listener gets each response once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    public static void unRegListener(IPayEventListener listener) {
        listeners.remove(listener);
    }

    public static void trigger(BaseResp resp) {
        for (IPayEventListener listener : listeners) {
            listener.onResp(resp);
        }
    }
}
