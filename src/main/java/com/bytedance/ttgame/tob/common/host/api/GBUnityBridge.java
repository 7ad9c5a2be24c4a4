/*
 * Resolves a class by name, picks one of its public methods whose parameters accept the given
 * arguments, gets the matching service instance from ServiceManager and invokes the method on it
 * reflectively, returning the result. callServiceMethod drives this sequence and turns each
 * failure into a UnityCallException with a numeric code. findMethodWithAssignableParam does the
 * overload matching. The public method arrays are cached per class in a shared concurrent map, so
 * getMethods runs once per class. Both methods first ask PatchProxy for a replacement result and
 * return it directly when one exists.
 */
package com.bytedance.ttgame.tob.common.host.api;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class GBUnityBridge {
    private static final String TAG = "GBUnityBridge";
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Shared across threads, so it is a concurrent map; two threads that miss at once each call
     * getMethods and put an equivalent array, and the later put simply wins.
     */
    private static ConcurrentHashMap<Class, Method[]> classMethodMap =
            new ConcurrentHashMap<Class, Method[]>();

    /**
     * Codes thrown: 991 class not found, 996 null params, 992 no matching method, 993 no
     * registered service, 995 reflective invocation failure (an exception thrown inside the target
     * method arrives wrapped as InvocationTargetException), 994 security failure during lookup,
     * 990 anything else. Callers pass an empty array, not null, for a no-argument method.
     */
    public static Object callServiceMethod(String className, String methodName, Object[] params) {
        // hot-fix redirect: a patched implementation takes over when present
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{className, methodName, params}, null,
                changeQuickRedirect, true, "bd8f21499858617ef95f8d3309da7288");
        if (proxyResult != null) {
            return proxyResult.result;
        }
        try {
            Class clazz;
            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new UnityCallException(991, "ClassNotFound, className:" + className + " message:" + e.toString(), e);
            }
            if (clazz == null) {
                throw new UnityCallException(991, "ClassNotFound, className:" + className + " message:" + "class is null");
            }
            ALogger.d(TAG, "unityCall getClass success: " + clazz.getName());

            // Checked before the method lookup because findMethodWithAssignableParam reads
            // params.length.
            if (params == null) {
                throw new UnityCallException(996, "Params can not be null");
            }

            Method method = findMethodWithAssignableParam(clazz, methodName, params);
            if (method == null) {
                throw new UnityCallException(992, "MethodNotFound: className:" + className + " methodName: " + methodName);
            }
            ALogger.d(TAG, "unityCall getMethod success: " + method.getName());

            // The method is resolved before the service, so a wrong methodName reports 992 even
            // when no service is registered for the class.
            IService service = ServiceManager.getService(clazz);
            if (service == null) {
                throw new UnityCallException(993, "ServiceNotFound: serviceName: " + className);
            }
            ALogger.d(TAG, "unityCall getService success: " + service.toString());
            try {
                // Boxed arguments that matched primitive parameters are unboxed by Method.invoke.
                Object result = method.invoke(service, params);
                ALogger.d(TAG, "unityCall invoke success, result: " + result);
                return result;
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new UnityCallException(995, e.getMessage(), e);
            }
        } catch (UnityCallException e) {
            ALogger.e(TAG, "unity call Exception: ", e);
            throw e;
        } catch (Throwable e) {
            ALogger.e(TAG, "unity call Exception: ", e);
            throw new UnityCallException(990, e.getMessage(), e);
        }
    }

    /**
     * Returns the first public method in getMethods order (inherited ones included) with this name
     * and argument count whose every parameter accepts its argument. If several overloads match,
     * the winner depends on that order, which Java leaves unspecified. Example: args {5, null}
     * give types {Integer, null}, matching foo(int, String) but not foo(long, String) or foo(int,
     * int), because there is no widening and null never fills a primitive.
     */
    private static Method findMethodWithAssignableParam(Class<?> clazz, String methodName, Object[] params) {
        // hot-fix redirect: a patched implementation takes over when present
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{clazz, methodName, params}, null,
                changeQuickRedirect, true, "067c57a2017438d2d799d9b4d991b6f6");
        if (proxyResult != null) {
            return (Method) proxyResult.result;
        }
        int paramLength = params.length;
        Class[] paramsType = new Class[paramLength];
        for (int i = 0; i < params.length; i++) {
            // A null argument has no runtime class, so its type is left null and matched by the
            // looser rule below.
            if (params[i] == null) {
                paramsType[i] = null;
            } else {
                paramsType[i] = params[i].getClass();
            }
            ALogger.d(TAG, "unity call getParam [" + i + "] param: " + params[i] + "paramsType: " + paramsType[i]);
        }

        Method[] allMethods = classMethodMap.get(clazz);
        if (allMethods == null) {
            try {
                allMethods = clazz.getMethods();
                classMethodMap.put(clazz, allMethods);
            } catch (SecurityException e) {
                ALogger.e(TAG, "unity call SecurityException ", e);
                throw new UnityCallException(994, e.getMessage(), e);
            }
        }
        if (allMethods == null) {
            return null;
        }
        for (Method method : allMethods) {
            if (!method.getName().equals(methodName)) {
                continue;
            }

            Class<?>[] types = method.getParameterTypes();
            if (types.length != paramLength) {
                continue;
            }

            boolean isMatchParams = true;
            for (int i = 0; i < types.length; i++) {
                // A null argument fits any reference parameter but no primitive one.
                if (paramsType[i] == null) {
                    // params null then can not check the type
                    if (!types[i].isPrimitive()) {
                        // params is not primitive, will use null
                        continue;
                    }
                } else {
                    if (types[i].isAssignableFrom(paramsType[i])) {
                        // param type is assignableFrom call params
                        continue;
                    }
                    // An exact wrapper is accepted for its own primitive only: Integer fits int,
                    // but Short does not fit int.
                    if (types[i].isPrimitive()) {
                        // types is primitive
                        if ((types[i] == int.class && paramsType[i] == Integer.class)
                                || (types[i] == long.class && paramsType[i] == Long.class)
                                || (types[i] == boolean.class && paramsType[i] == Boolean.class)
                                || (types[i] == char.class && paramsType[i] == Character.class)
                                || (types[i] == short.class && paramsType[i] == Short.class)
                                || (types[i] == float.class && paramsType[i] == Float.class)
                                || (types[i] == double.class && paramsType[i] == Double.class)
                                || (types[i] == byte.class && paramsType[i] == Byte.class)) {
                            continue;
                        }
                    }
                }
                // Reached when nothing above continued the loop; one such parameter is enough to
                // reject this method.
                isMatchParams = false;
            }

            if (isMatchParams) {
                return method;
            }
        }
        return null;
    }
}
