package com.bytedance.ttgame.tob.framework.service.common;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game SDK's service framework (not served): services by the type they are asked
 * for. The game SDK registers them; here the host does, with registerService.
 */
public class ServiceManager {

    private static final Map<Class<?>, IService> SERVICES = new ConcurrentHashMap<>();

    public static <T extends IService> void registerService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static IService getService(Class<?> type) {
        return SERVICES.get(type);
    }
}
