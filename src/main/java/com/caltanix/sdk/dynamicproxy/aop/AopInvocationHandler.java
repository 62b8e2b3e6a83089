/*
 * Wraps an object in a JDK dynamic proxy that implements every interface of the object's class and
 * superclasses. Each call through the proxy is forwarded to the wrapped object, and calls to
 * interface methods carrying CGApiAnnotation first emit a debug log entry, marked for RUM when
 * needRumReport is set. Callers must cast the proxy to one of those interfaces, never to the
 * concrete class.
 */
package com.caltanix.sdk.dynamicproxy.aop;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Dynamic proxy in front of a presenter: every interface call goes to the target; calls to methods
 * marked with {@link CGApiAnnotation} are logged (and reported to RUM when the annotation asks).
 */
public class AopInvocationHandler implements InvocationHandler {

    private final Object target;

    private AopInvocationHandler(Object target) {
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Object target) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        // Superclasses are walked as well, since getInterfaces returns only the interfaces a class
        // declares directly; the LinkedHashSet drops repeats while keeping order.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), new AopInvocationHandler(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // method is the interface method, so only an annotation placed on the interface
        // declaration counts, not one on the implementing class.
        CGApiAnnotation annotation = method.getAnnotation(CGApiAnnotation.class);
        if (annotation != null) {
            // args is null for no-argument methods, and Arrays.toString then prints "null".
            CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(annotation.logTag(), annotation.moduleName())
                    .logLevel(CGLog.LogLevel.d)
                    .methodName(method.getName())
                    .logs(String.format("call %s, args:%s", method.getName(), Arrays.toString(args)));
            if (annotation.needRumReport()) {
                builder.logType(CGLog.LogType.rum);
            }
            LogUtil.terminal(builder.build());
        }
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
