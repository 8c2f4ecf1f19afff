/*
 * Keeps the context Spring hands it in a static field, so code outside the container can look
 * beans up by type or by name through the static getBean methods.
 */
package com.norrozo.easy.cache.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the ApplicationContext, so the static getInstance methods can reach the easy-cache beans.
 */
public class EasyCacheSpringUtil implements ApplicationContextAware {

    /**
     * Shared by every caller and null until Spring calls setApplicationContext, so a getBean call
     * before then throws a NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        EasyCacheSpringUtil.applicationContext = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
