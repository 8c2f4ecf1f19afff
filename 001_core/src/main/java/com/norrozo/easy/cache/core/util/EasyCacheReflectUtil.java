/*
 * Reflection helpers for reading and writing fields by name across a class hierarchy. Field
 * lookups go through EasyCacheTable first, and a field found by scanning is made accessible and
 * stored there for later calls.
 */
package com.norrozo.easy.cache.core.util;

import com.google.common.collect.Lists;
import com.norrozo.easy.cache.core.domain.EasyCacheTable;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class EasyCacheReflectUtil {

    /**
     * A cache hit skips the hierarchy scan entirely, and a name that is never found is not cached,
     * so each such call scans again.
     */
    public static Field getField(Class<?> beanClass, String name) throws SecurityException {
        if (EasyCacheTable.contains(beanClass,name)) {
            return EasyCacheTable.get(beanClass,name);
        }
        List<Field> fields = getFields(beanClass);
        // Subclass fields come before superclass fields in the list, so a shadowing field wins; if
        // class B extends A and both declare id, B's id is returned.
        Optional<Field> first = fields.stream().filter(e -> e.getName().equals(name)).findFirst();
        first.ifPresent(field -> {
            field.setAccessible(true);
            EasyCacheTable.put(beanClass,name,field);
        });
        return first.orElse(null);
    }

    public static Object getFieldValue(Object obj,Field field) {
        if (null == field) {
            return null;
        }
        // 传入Class时按静态字段读取
        if(obj instanceof Class) {
            // A null target makes Field.get read the static value.
            obj = null;
        }
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects declared fields of all visibilities from beanClass up through each superclass to
     * Object, with the most specific class first.
     */
    public static List<Field> getFields(Class<?> beanClass){
        List<Field> allFields = Lists.newArrayList();
        Class<?> searchType = beanClass;
        while (searchType != null){
            Field[] declaredFields = searchType.getDeclaredFields();
            if (CollectionUtils.isEmpty(allFields)){
                allFields = Lists.newArrayList(declaredFields);
            }else {
                allFields.addAll(Lists.newArrayList(declaredFields));
            }
            searchType = searchType.getSuperclass();
        }
        return allFields;
    }

    public static Object getFieldValue(Object object,String fieldName){
        if (null != object && StringUtils.hasLength(fieldName)) {
            // If a Class is passed, the field is looked up on that class and read as static;
            // otherwise it is looked up on the object's runtime class.
            return getFieldValue(object,getField(object instanceof Class ? (Class<?>) object : object.getClass(),fieldName));
        }
        return null;
    }

    public static void setFieldValue(Object obj,Field field,Object value){
        try {
            // Passing a Class writes the static field, which mirrors the read path above.
            field.set(obj instanceof Class ?null:obj,value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("反射赋值异常");
        }
    }
}
