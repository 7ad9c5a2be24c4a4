/*
 * Checks GBUnityBridge.callServiceMethod against a service registered in ServiceManager. A call
 * names the interface by its class name and the method by its name, and passes the arguments as an
 * Object array. Success returns the method's result, and every failure throws UnityCallException
 * with a code for its kind.
 */
package com.bytedance.ttgame.tob.common.host.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GBUnityBridgeTest {

    /**
     * Mixes primitive int and long parameters, an Object parameter and a throwing method, so both
     * argument matching and the failure paths are covered.
     */
    public interface ScoreService extends IService {
        long add(int points, long total);

        String describe(Object player, String title);

        void fail();
    }

    /**
     * Never registered, so calls to it must fail with 993.
     */
    public interface UnregisteredService extends IService {
        void ping();
    }

    private static final ScoreService SCORES = new ScoreService() {
        @Override
        public long add(int points, long total) {
            return points + total;
        }

        @Override
        public String describe(Object player, String title) {
            return player + " " + title;
        }

        @Override
        public void fail() {
            throw new IllegalStateException("broken");
        }
    };

    @Test
    public void callsTheRegisteredServiceWithBoxedNumbersAndNulls() {
        ServiceManager.registerService(ScoreService.class, SCORES);
        // The arguments arrive boxed as Integer 5 and Long 7 and must match int and long; 5 + 7
        // comes back as a boxed 12L.
        assertEquals(12L, GBUnityBridge.callServiceMethod(ScoreService.class.getName(), "add", new Object[]{5, 7L}));
        // A null is accepted for a reference parameter, and string concatenation renders it as
        // "null".
        assertEquals("null hero", GBUnityBridge.callServiceMethod(ScoreService.class.getName(), "describe", new Object[]{null, "hero"}));
    }

    @Test
    public void failuresCarryTheirCodes() {
        ServiceManager.registerService(ScoreService.class, SCORES);
        String scores = ScoreService.class.getName();
        assertCode(991, "no.such.Service", "add", new Object[0]);
        assertCode(996, scores, "add", null);
        // A String where an int is expected, or a null for a primitive, finds no matching method,
        // so the result is 992 rather than a conversion.
        assertCode(992, scores, "add", new Object[]{"5", 7L});
        assertCode(992, scores, "add", new Object[]{null, 7L});
        assertCode(993, UnregisteredService.class.getName(), "ping", new Object[0]);
        // The method's own exception comes back wrapped, with code 995.
        assertCode(995, scores, "fail", new Object[0]);
    }

    private static void assertCode(int code, String className, String method, Object[] params) {
        try {
            GBUnityBridge.callServiceMethod(className, method, params);
            // fail throws AssertionError, which is not a UnityCallException, so the catch below
            // does not swallow it.
            fail("expected " + code);
        } catch (UnityCallException e) {
            assertEquals(code, e.getCode());
        }
    }
}
