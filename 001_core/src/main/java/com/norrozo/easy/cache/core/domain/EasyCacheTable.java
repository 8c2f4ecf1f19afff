/*
 * Process-wide cache of reflected Field objects, looked up first by class and then by field name.
 */
package com.norrozo.easy.cache.core.domain;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

public class EasyCacheTable {


    /**
     * Both levels are ConcurrentHashMaps, and the map is static, so every caller shares the same
     * entries.
     */
    private static final Map<Class<?>, Map<String, Field>> classFieldName = new ConcurrentHashMap<>();

    public static boolean contains(Class<?> clazz,String fieldName){
        // This is true only when the class has a row and that row holds the name.
        return classFieldName.containsKey(clazz)&&classFieldName.get(clazz).containsKey(fieldName);
    }

    public static Field get(Class<?> beanClass,String name){
        // Call contains first, because an unknown class makes the outer lookup return null and
        // this line then throws.
        return classFieldName.get(beanClass).get(name);
    }

    public static void put(Class<?> beanClass,String name,Field field){
        // A missing or empty row is replaced with a new map that is seeded with this entry.
        if (CollectionUtils.isEmpty(classFieldName.get(beanClass))){
            Map<String, Field> row = new ConcurrentHashMap<>();
            row.put(name,field);
            classFieldName.put(beanClass,row);
        }
        classFieldName.get(beanClass).put(name,field);
    }
}
