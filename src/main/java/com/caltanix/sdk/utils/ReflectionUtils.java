package com.caltanix.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
    private static final String TAG = "ReflectionUtils";

    /**
     * Calls a public static method; null when the class or the method is absent or the call fails.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = Class.forName(className).getMethod(methodName, parameterTypes);
            return method.invoke(null, args);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("invokeStaticMethod %s.%s failed: %s", className, methodName, e));
            return null;
        }
    }

    /**
     * Calls a static method whatever its visibility.
     */
    public static Object invokePrivateStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = Class.forName(className).getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    public static Object invokeInstanceMethod(Object instance, String methodName, Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = instance.getClass().getMethod(methodName, parameterTypes);
        return method.invoke(instance, args);
    }

    /**
     * Calls a method of the singleton that the class's static getInstance() gives;
     * null when the class or the method is absent or the call fails.
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.getMethod("getInstance").invoke(null);
            return clazz.getMethod(methodName, parameterTypes).invoke(instance, args);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("invokeInstanceMethod %s.%s failed: %s", className, methodName, e));
            return null;
        }
    }
}
