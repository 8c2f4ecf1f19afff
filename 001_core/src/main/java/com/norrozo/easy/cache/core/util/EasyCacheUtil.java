/*
 * Declares initialization for a list with an element class, or for one object.
 */
package com.norrozo.easy.cache.core.util;

import java.util.List;

public interface EasyCacheUtil {

    <T> void init(List<?> collection,Class<T> clazz);

    void init(Object targetData);
}
