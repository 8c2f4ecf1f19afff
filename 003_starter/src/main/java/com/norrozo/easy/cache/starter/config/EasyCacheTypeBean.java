/*
 * Scans the classpath under the package in jsq.easy.cache.scan for classes annotated
 * RedisCacheObject, and stores each one's RedisCacheInput fields, made accessible, in a static
 * map. The scan runs inside setEnvironment, which Spring calls while initialising this
 * EnvironmentAware bean. Any failure during the scan stops startup with an EasyCacheException.
 * Other code reads the result through getObjectFieldMap.
 */
package com.norrozo.easy.cache.starter.config;

import com.norrozo.easy.cache.core.annotation.RedisCacheInput;
import com.norrozo.easy.cache.core.annotation.RedisCacheObject;
import com.norrozo.easy.cache.core.error.EasyCacheException;
import com.norrozo.easy.cache.core.util.EasyCacheReflectUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class EasyCacheTypeBean implements EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(EasyCacheTypeBean.class);
    private static final ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
    private static final String RESOURCE_PATTERN = "/**/*.class";

    /**
     * Static and unsynchronized, keyed by fully qualified class name, and shared by every
     * instance. It is filled during setEnvironment; EasyCacheUtilImpl adds classes outside the
     * scan when it first meets them.
     */
    private static final Map<String, Set<Field>> objectFieldMap = new HashMap<>();

    @Override
    public void setEnvironment(Environment environment) {
        // Reads the raw environment property directly rather than going through
        // EasyCacheProperties. When the property is missing or empty, the scan and the closing log
        // are both skipped.
        String packageScan = environment.getProperty("jsq.easy.cache.scan");
        if (!StringUtils.hasLength(packageScan)) {
            return;
        }
        try {
            String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX +
                    ClassUtils.convertClassNameToResourcePath(packageScan) + RESOURCE_PATTERN;
            Resource[] resources = resourcePatternResolver.getResources(pattern);
            MetadataReaderFactory factory = new CachingMetadataReaderFactory(resourcePatternResolver);
            for (Resource resource : resources) {
                MetadataReader reader = factory.getMetadataReader(resource);
                String classname = reader.getClassMetadata().getClassName();
                // Class.forName loads and initialises every scanned class, including those without
                // the annotation.
                Class<?> clazz = Class.forName(classname);
                RedisCacheObject redisCacheObject = clazz.getAnnotation(RedisCacheObject.class);
                // getAnnotation finds an annotation on a superclass only when the annotation type
                // is marked @Inherited.
                if (redisCacheObject != null) {
                    Set<Field> fieldSet = new HashSet<>();
                    List<Field> fields = EasyCacheReflectUtil.getFields(clazz);
                    for (Field field : fields) {
                        if (field.isAnnotationPresent(RedisCacheInput.class)) {
                            // Made accessible here so that later reflective reads work on private
                            // fields.
                            ReflectionUtils.makeAccessible(field);
                            fieldSet.add(field);
                        }
                    }
                    // An annotated class with no annotated fields still gets an entry with an
                    // empty set. Nested classes are keyed by binary name, such as "Outer$Inner".
                    objectFieldMap.put(clazz.getName(), fieldSet);
                }
            }
        } catch (Exception e) {
            log.error("【easy-cache】 初始化异常", e);
            throw new EasyCacheException("获取缓存配置文件异常");
        }
        log.info("【easy-cache】 scan package:{}", objectFieldMap);
    }

    /**
     * Returns the live static map, so callers' changes are visible to everyone.
     */
    public static Map<String, Set<Field>> getObjectFieldMap() {
        return objectFieldMap;
    }
}
