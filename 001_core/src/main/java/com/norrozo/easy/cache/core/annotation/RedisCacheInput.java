/*
 * Field-level annotation kept at runtime, so reflection can read its three required strings: a
 * table name, an inputKey and an outPutKey.
 */
package com.norrozo.easy.cache.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisCacheInput {

    /**
     * 声明表名
     * @return
     */
    String table();

    /**
     * 输入字段
     * @return
     */
    String inputKey();

    /**
     * 输出字段
     * @return
     */
    String outPutKey();
    
}
