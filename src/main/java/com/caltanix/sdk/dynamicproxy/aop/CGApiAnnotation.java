package com.caltanix.sdk.dynamicproxy.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface method that {@link AopInvocationHandler} logs on each call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CGApiAnnotation {
    String logTag();

    String moduleName();

    boolean needRumReport() default false;
}
