/*
 * Marker annotation for classes, with no members, kept at runtime so reflection can detect it.
 */
package com.norrozo.easy.cache.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisCacheObject {
    
}
