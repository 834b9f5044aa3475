/*
 * Checks the static listener registries fed by the WeChat entry activities. Registering one
 * listener twice still gets it called once, listeners run in registration order, and an
 * unregistered listener misses every later response.
 */
package com.vellelia.yesapp.wxapi;

import static org.junit.Assert.assertEquals;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WXEventFactoryTest {
    /**
     * JUnit builds a new instance for each test, so this list always starts empty.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void listenersAreCalledOnceEachInOrderUntilRemoved() {
        IWXEventListener first = resp -> calls.add("first " + resp.errCode);
        IWXEventListener second = resp -> calls.add("second " + resp.errCode);
        WXEventFactory.regListener(first);
        WXEventFactory.regListener(second);
        // A duplicate registration; the expected list shows first called only once per trigger.
        WXEventFactory.regListener(first);

        WXEventFactory.trigger(response(0));
        WXEventFactory.unRegListener(first);
        WXEventFactory.trigger(response(-2));
        WXEventFactory.unRegListener(second);
        // Both listeners are gone by now, so this -1 response reaches no one.
        WXEventFactory.trigger(response(-1));

        assertEquals(Arrays.asList("first 0", "second 0", "second -2"), calls);
    }

    @Test
    public void payListenersAreCalledOnceEachUntilRemoved() {
        IPayEventListener listener = resp -> calls.add("pay " + resp.errCode);
        PayEventFactory.regListener(listener);
        PayEventFactory.regListener(listener);

        PayEventFactory.trigger(response(0));
        PayEventFactory.unRegListener(listener);
        PayEventFactory.trigger(response(-1));

        assertEquals(Arrays.asList("pay 0"), calls);
    }

    private static BaseResp response(int errCode) {
        // PayResp is a BaseResp subtype, so both factories accept it.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }
}
