/*
 * Annotation that attaches a string id to a field or local variable, and is kept in class files
 * and at runtime.
 */
package com.caltanix.sdk.ViewAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ViewBindId {
    String id();
}
